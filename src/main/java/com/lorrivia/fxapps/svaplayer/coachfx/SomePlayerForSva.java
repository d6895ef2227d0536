/*
 * A playback contract that lets callers drive a video player without knowing its backend. Times
 * are given as JavaFX Duration and state as MediaPlayer.Status, whatever the implementation is.
 * CoachFxFactory creates the native kind by reflection, and isFx and isSupported report the kind
 * and capability of each instance.
 */
package com.lorrivia.fxapps.svaplayer.coachfx;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

public interface SomePlayerForSva {
	void setVolume(double d);
	
	void playButtonPressed();
	
	void play();
	
	void pause();
	
	MediaPlayer.Status getStatus();
	
	void seek(Duration toDuration);
	
	double getVolume();
	
	Duration getTotalDuration();
	
	Duration getCurrentTime(boolean dontTimeShift);
	
	boolean isMediaRealized();
	
	Duration getDuration();
	
	void prepare();

	Node getMediaComponent();
	
	void setOnStopped(Runnable r);

	void setOnEndOfMedia(Runnable r);

	void stop();
	
	void relocate(Pane to, Runnable thenDo);
	
	Rectangle getMediaBounds(Pane and);

	void setRate(double rate);

	void dispose();
	
	boolean isSupported();
	
	boolean isFx();
}
