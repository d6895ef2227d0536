/*
 * Hooks that a player implementation calls back into its controlling view. They cover the play
 * button, a pending seek position, the end-of-media flag, tick and update calls, status messages,
 * a fixed track size and a screenshot shown over the video. CoachFxFactory passes one to the
 * native player's constructor.
 */
package com.lorrivia.fxapps.svaplayer.coachfx;

import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.util.Duration;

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

	/** Shows the picture in place of the video; null shows the player's own picture again. */
	public void setScreenShot(Image screenShot);
}
