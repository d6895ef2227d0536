package com.lorrivia.fxapps.svaplayer.coachfx;

import javafx.scene.control.Button;
import javafx.util.Duration;

/**
 * Handed to the native player's constructor at creation, so the player holds it for its whole
 * lifetime.
 */
public interface SvaPlayerController {
	public Button getPlayButton();
	public boolean isInDiagramishPause();
	public long getImmediateSeekTo();
	public void setImmediateSeekTo(long newImmediateSeekTo);
	
	public boolean isAtEndOfMedia();
	public void setAtEndOfMedia(boolean atEndOfMedia);
	
	public void updateValues();

	public boolean isMoving();
	
	void tick();

	public Duration getRealPositionDontListenToAnythingElse();

	public void playerIsReady();

	public void setMessage(String message);

	public Integer getFixedTrackHeight();

	public Integer getFixedTrackWidth();

	public void setPlaying(boolean b);
}
