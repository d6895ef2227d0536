/*
 * Runs invoke() on a WorkerPool thread and waits at most the constructor's millis, then returns
 * whatever result the holder has, or null if none was stored or an exception occurred.
 */
package com.lorrivia.fxapps.svaplayer.utils;

public abstract class OperationWaiter<T> {
	private long _created;
	private long _millis;
	
	public OperationWaiter(final long millis) {
		_created = System.currentTimeMillis();
		_millis = millis;
	}

	final Object[] resultHolder = new Object[1];
	
	public synchronized T getWhatOtherHadAskedFor() {
		return (T) resultHolder[0];
	}
	
	public synchronized T invokeInThread() {
		try {
			// The holder's monitor stays held until wait() releases it, so the worker's notifyAll
			// cannot come before the wait starts.
			synchronized(resultHolder) {
				final Runnable t = new Runnable() {
					public void run() {
						resultHolder[0] = invoke();					
						synchronized(resultHolder) {
							resultHolder.notifyAll();
						}
					}
				};
				WorkerPool.push(t);
				resultHolder.wait(_millis);
			} 
			return (T) resultHolder[0];
		} catch(Exception e) {
			e.printStackTrace();
		} 			
		return null;
	}

	public abstract T invoke();

	public boolean isOld() {
		return _created + _millis < System.currentTimeMillis();
	}
}
