/*
 * Keeps one lock file per user in a chosen directory to tell whether another instance is running.
 * lock() deletes a leftover file or, when that deletion fails, reports the directory as taken;
 * otherwise it creates the file and keeps a writer open on it until unlock(). A shutdown hook
 * registered in the static block calls unlock(), which closes the writer and deletes the file.
 */
package com.lorrivia.fxapps.svaplayer.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ApplicationLock {
	private final static String LOCK_NAME = System.getProperty("user.name") + ".lock.lck";
	private static FileWriter lock_;
	private static File lockFile_;
	private static File workingDir_;
	
    static {
    	try {
    	    Runtime.getRuntime().addShutdownHook(new Thread() {                                    
    	        @Override                                                                       
    	        public void run() {
    	        	ApplicationLock.unlock();
    	        }                                                                               
    	    });                                                                                 
    	} catch (Exception e) { 
    		e.printStackTrace();
    	}                                    	
    }
	
	public static boolean isLocked(File workingDir) {
		final File lock = new File(workingDir, LOCK_NAME);
		// A file that exists but can be deleted counts as stale and is removed here, so this check
		// also clears a leftover lock.
		return lock.exists() && !lock.delete();
	}
	
	public static synchronized boolean lock(File workingDir) {
		return lock(workingDir, LOCK_NAME);
	}
	
	public static synchronized boolean lock(File workingDir, String lockName) {
		// Relocking the same directory first releases this process's own lock, so its own open
		// file is not taken for another instance.
		if(workingDir_ != null && workingDir_.getAbsolutePath().equals(workingDir.getAbsolutePath())) {
			ApplicationLock.unlock();
		}
		try {
			lockFile_ = new File(workingDir, lockName);
			workingDir_ = workingDir;
			if(lockFile_.exists()) {
				System.err.println("Lock exists!");
				
				if(!lockFile_.delete()) {
					System.err.println("An instance of this application is already running.");
					return false;
				} else {						
					System.err.println("Lock deleted!  The system did not exit normally last time.");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		try {
			lock_ = new FileWriter(lockFile_);
			lock_.write("7");
			return true;
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static void unlock() {
		if(lock_ != null) {
			try {
				lock_.close();
			} catch(Exception ignored) { 
				ignored.printStackTrace();
			}
		}
		if(lockFile_ != null) {
			try {
				lockFile_.delete();
			} catch(Exception ignored) { 
				ignored.printStackTrace();
			}
		}
		lock_ = null;
		lockFile_ = null;
	}

}
