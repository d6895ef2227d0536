/*
 * Static helpers for the JavaFX player: preloading AWT classes, nudging the pointer with a Robot,
 * bringing a stage forward by briefly showing an owned always-on-top window, random 64-bit ids and
 * debounced callbacks. callmeOnce stores a fresh random id per invoker, and a single-thread timer
 * later runs the task only if that id is still current.
 */
package com.lorrivia.fxapps.svaplayer.utils;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class SvaPlayerUtils {
	public static void doAwtClassLoading() {
		Runnable r = new Runnable() {			
			public void run() {
				try {
					new Point();
					new Rectangle();
					Class robotClass = Robot.class;
					MouseInfo.getPointerInfo();
				} catch(Throwable ignored) {}
			}
		};
		// Runs on the FX application thread; any failure while touching the classes is ignored.
		Platform.runLater(r);
	}

	public static void shakeMouse() {
		new Thread() {
			public void run() {
				try {
					final Robot r = new Robot();
					final PointerInfo pi = MouseInfo.getPointerInfo();
					if(pi == null) {
						return;
					}
					final Point p = pi.getLocation();
					// Moves one pixel toward the origin, or away from it at an edge; e.g. a
					// pointer at (0, 200) goes to (1, 199) and then back.
					final int newX = p.x == 0 ? 1 : p.x - 1;  
					final int newY = p.y == 0 ? 1 : p.y - 1;
					r.mouseMove(newX, newY);
					r.mouseMove(p.x, p.y);								
				} catch(Exception e) {
					Vlogger.log(SvaPlayerUtils.class, Level.WARNING, "shakeMouse", e);
				}
			};
		}.start();
	}
	
	private static HashMap<Integer, Stage> DLGS = new HashMap<Integer, Stage>();
	
	private static long LAST_ROBOT_CLICK;
		
	private static void hackToFront2021(final Stage stage) {
		Platform.runLater(new Runnable() {
			public void run() {
				// DLGS is read and written here on the FX thread, so one helper window per stage
				// hash is created once and then reused.
				final Integer key = stage.hashCode();
				Stage dlg = DLGS.get(key);
				if(dlg == null) {
					dlg = new Stage();
					dlg.setX(5000d);
					dlg.initOwner(stage);
					dlg.initModality(Modality.NONE);
					dlg.setAlwaysOnTop(true);
					DLGS.put(key, dlg);			
				}
				dlg.show();
				final Stage fd = dlg;
				Platform.runLater(new Runnable() {					
					public void run() {
						// Hiding is queued as a later FX task so the window is shown before it is
						// hidden.
						fd.hide();
					}
				});
			}
		});
	}
	
	public static void robotizeActiveWhenShown(final Stage stage, final int retries) {
		System.err.println("hack 2021");
		hackToFront2021(stage);
	}
	
	public static void robotizeActive(final Stage w) {
		robotizeActiveWhenShown(w, 50);
	}
	
	public static boolean wasRobotClicking() {
		// True within 150 ms before or after LAST_ROBOT_CLICK, as the absolute difference is
		// taken.
		return Math.abs(LAST_ROBOT_CLICK - System.currentTimeMillis()) < 150;
	}
		
	private final static SecureRandom SR = new SecureRandom();
	
	public static long create64BitLongGuid() {
		return SR.nextLong();
	}

	
	public final static ScheduledExecutorService COMMON_TIMER = Executors.newSingleThreadScheduledExecutor();
	public final static ExecutorService COMMON_EXE = Executors.newCachedThreadPool();
	private final static ConcurrentHashMap<Long, Long> INVOS = new ConcurrentHashMap<Long, Long>();
	
	/**
	 * Tidy way to call always on identified object, with optional thread engagings
	 * 
	 * @param invokerId
	 * @param ms
	 * @param edt
	 * @param runMe
	 */

	public static void callmeOnce(final long invokerId, final long ms, final boolean edt, final Runnable runMe)  {
		/*
		 * Register unique request for execution, just once
		 */
		
		final long myInvo = create64BitLongGuid();		
		// A later call with the same invokerId replaces this id, so only the last call within the
		// delay runs; e.g. calls at 0 and 30 ms with ms = 100 run once, at 130 ms, while the check
		// at 100 ms finds the newer id.
		INVOS.put(invokerId, myInvo);
		
		/*
		 * Wait and check for own request
		 */
		
		COMMON_TIMER.schedule(new Runnable() {
			public void run() {
				// Removes the entry only while it is still this request's, in one step, so a newer
				// request stored meanwhile is kept and runs later.
				if(INVOS.remove(invokerId, myInvo)) {
					if(edt) {
						Platform.runLater(runMe);
					} else {
						COMMON_EXE.submit(runMe);
					}
				}
			}
		}, ms, TimeUnit.MILLISECONDS);
	}

	
}
