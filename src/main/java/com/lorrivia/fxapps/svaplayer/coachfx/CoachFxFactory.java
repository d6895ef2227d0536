/*
 * Loads optional components by reflection, so the program runs without them. getCoachFx builds one
 * CoachFxI around the GameWindowImpl singleton and starts a thread that warms it up ten seconds
 * later. createNativePlayer builds a new SomePlayerForSva on each call. Any failure to load or
 * construct is swallowed, and the caller gets null.
 */
package com.lorrivia.fxapps.svaplayer.coachfx;

import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;

public class CoachFxFactory {

	private static CoachFxI INSTANCE;
	
	/**
	 * Read on each createNativePlayer call and passed as the native player's first constructor
	 * argument.
	 */
	public static String VLC_FOLDER;

	public static boolean hasCoachFx() {
		return getCoachFx() != null;
	}

	/**
	 * A failed load leaves INSTANCE null, so every later call tries the reflection again.
	 * hasCoachFx goes through here too, so it also starts the load.
	 */
	public static synchronized CoachFxI getCoachFx() {
		if (INSTANCE == null) {
			try {
				final CoachFxI ret = (CoachFxI) Class.forName("com.renrerex.pb.sva.CoachFxConnForSva")
						.getConstructor(GameWindowI.class).newInstance(GameWindowImpl.getInstance());
				// The warm-up runs on its own thread so the caller, who holds the class lock, is
				// not held up by it; the 10000 ms sleep delays it further.
				new Thread("CoachFxLoader") {
					@Override
					public void run() {
						InterProcessVeryCleanUtils.tryToSleep(10000);
						ret.warmUpOnThisThread();
					}
				}.start();
				INSTANCE = ret;
			} catch (Throwable t) {
				// The stack trace is printed only when the host check passes; otherwise the
				// failure is silent and null is returned.
				if (InterProcessVeryCleanUtils.isVladsComputer()) {
					t.printStackTrace();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Nothing is cached, so each call makes a fresh player; it shares the class lock with
	 * getCoachFx.
	 */
	public static synchronized SomePlayerForSva createNativePlayer(String video, SvaPlayerController ctrl, boolean playMomentToShowPicture) {
		
		try {
			return (SomePlayerForSva) Class.forName("com.renrerex.pb.sva.NativeSvaPlayer")
				.getConstructor(String.class, String.class, SvaPlayerController.class, boolean.class).newInstance(VLC_FOLDER, video, ctrl, playMomentToShowPicture);
		} catch (Throwable t) {
			if (InterProcessVeryCleanUtils.isVladsComputer()) {
				t.printStackTrace();
			}
		}
		
		return null;
	}
	
}
