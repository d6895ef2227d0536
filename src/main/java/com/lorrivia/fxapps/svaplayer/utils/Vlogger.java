package com.lorrivia.fxapps.svaplayer.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Vlogger {
	/**
	 * A single thread keeps log records in submission order without blocking callers. It is a
	 * daemon, so that it never keeps the JVM alive.
	 */
	private static ExecutorService _executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	});
	
	public static void log(final Class clazz, final Level level, final String msg, final Throwable thrown) {
		_executor.submit(new Runnable() {
			public void run() {
				// The text logged is the throwable's own message.
				Logger.getLogger(clazz.getName()).log(level, thrown.getMessage(), thrown);
			}
		});
	}
	
	public static void log(final Class clazz, final Level level, final String err) {
		_executor.submit(new Runnable() {
			public void run() {
				Logger.getLogger(clazz.getName()).log(level, err);
			}
		});
	}
}
