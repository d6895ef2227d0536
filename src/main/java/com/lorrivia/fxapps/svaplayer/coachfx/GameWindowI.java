/*
 * Callbacks through which the coach component reaches its host: reading and writing preference
 * text, saving or deleting an animation by id, a closing notice, and queueing play.
 */
package com.lorrivia.fxapps.svaplayer.coachfx;

import javafx.scene.image.Image;

public interface GameWindowI {
	public String getPrefs();
	public void setPrefs(String prefs);
	public void saveAnimation(String svap, long durationSec, Long id, long posMs);
	public void delete(Long id);
	public void dirkClosed(long forVideoCookie);
	public void ifTheUserPressesPlayThenPlayMe(Long id, String svapCode, Image videoSnapshot, long ms);
}
