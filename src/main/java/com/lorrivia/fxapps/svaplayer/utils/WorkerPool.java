package com.lorrivia.fxapps.svaplayer.utils;

import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

public class WorkerPool {
	
	/**
	 * Capacity 200. add throws IllegalStateException when the queue is full.
	 */
	private static final ArrayBlockingQueue<Runnable> RUNNABLES = new ArrayBlockingQueue<Runnable>(200);
	
	private static final ArrayList<Worker> WORKERS 			= new ArrayList<Worker>();
	
	private static int CRIES;
	
	static {
		final Thread t = new Thread() {
			public void run() {
				// Every minute, drops workers stuck on one task for more than 10 s from the count.
				// They keep running, and this makes room for new workers.
				while(true) {
					InterProcessVeryCleanUtils.tryToSleep(60 * 1000L);						
					
					synchronized(WORKERS) {  
						for(Worker worker : WORKERS.toArray(new Worker[0])) {
							if(!worker.isAliveAndKicking()) {
								WORKERS.remove(worker);
							}
						}
					}
				}
			};
		};
		// Daemon, as the workers are, so that it never keeps the JVM alive.
		t.setDaemon(true);
		t.start();
	}
	
	// Synchronized, so that pushes made at the same time never start more than 10 workers.
	public static synchronized void push(final Runnable r) {
		RUNNABLES.add(r);
		
		// A new worker is started while the task still waits (one worker runs the player's endless
		// loop, so a lone task would wait for the next push), up to 10 in total.
		if(RUNNABLES.size() > 0 || WORKERS.isEmpty()) {
			
			final int s = WORKERS.size();
			
			if(s < 10) {
				final Worker worker = new Worker();
				
				synchronized(WORKERS) {
					WORKERS.add(worker);
				}
				
				worker.start();
					
			} else {
				// Logged when the count of workers reaches a new high, so once at the limit of 10.
				if(CRIES < s && CRIES < 50) {
					CRIES = s;
					
					Vlogger.log(WorkerPool.class, Level.SEVERE, "worker limit " + s + " reached, " + RUNNABLES.size() + " tasks waiting");
				}
			}
			
		}
	}
	
	private static class Worker extends Thread {
		private long _startedLastRun = 0;
		private Worker() {
			// Daemon, so idle workers never keep the JVM alive.
			setDaemon(true);
		}
		public void run() {
			while(true) {
				try {
					final Runnable r = RUNNABLES.take();
					_startedLastRun = System.currentTimeMillis();
					r.run();
				} catch(Exception ex) {
					Vlogger.log(Worker.class, Level.SEVERE, "error", ex);
				} finally {
					// 0 means idle, which isAliveAndKicking treats as healthy.
					_startedLastRun = 0; 
				}
			}
		};
		
		private boolean isAliveAndKicking() {
			return _startedLastRun == 0 || _startedLastRun > System.currentTimeMillis() - 10 * 1000;
		}
	}

}
