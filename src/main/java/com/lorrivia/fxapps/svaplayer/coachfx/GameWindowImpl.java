/*
 * A lazily built singleton that CoachFxFactory hands to the coach component's constructor. Each
 * method forwards straight to XPSConnection.INSTANCE; only delete adds a check of its own.
 */
package com.lorrivia.fxapps.svaplayer.coachfx;

import com.lorrivia.fxapps.svaplayer.xps.XPSConnection;

import javafx.scene.image.Image;

public class GameWindowImpl implements GameWindowI {

	private static GameWindowI INSTANCE;
	
	/**
	 * Synchronized so that two first calls on different threads still build only one instance.
	 */
	public synchronized static GameWindowI getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GameWindowImpl();
		}
		return INSTANCE;
	}
	
	public String getPrefs() {
		return XPSConnection.INSTANCE.getDirksPreferences();
	}

	public void dirkClosed(long forVideoCookie) {
		XPSConnection.INSTANCE.dirkClosed(forVideoCookie);
	}

	public void setPrefs(String prefs) {
		XPSConnection.INSTANCE.saveDirksPreferences(prefs);
	}

	/**
	 * The boxed id is passed through unchanged, null included.
	 */
	public void saveAnimation(String svapCode, long durationSec, Long id, long posMs) {
		XPSConnection.INSTANCE.saveDirk(svapCode, durationSec, id, posMs);
	}

	public void delete(Long id) {
		// A null id is dropped here, so XPSConnection never receives a delete without an id.
		if (id != null) {
			XPSConnection.INSTANCE.deleteDirk(id);
		}
	}

	public void ifTheUserPressesPlayThenPlayMe(Long id, String svapCode, Image videoSnapshot, long ms) {
		XPSConnection.INSTANCE.ifTheUserPressesPlayThenPlayMe(id, svapCode, videoSnapshot, ms);
	}
	
}
