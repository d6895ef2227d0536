/*
 * Stops playback, but only if this task still belongs to the current playback generation. A task
 * whose stored generation no longer matches the shared counter does nothing. When playback is on,
 * it sets the stop flag and queues a call that marks the timeline editor as not playing.
 */
package impl.com.renrerex.playback.view;

import com.renrerex.pb.view.TimelineEditor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;

class PlaybackStopTask implements Runnable {
	final long generation;
	final AtomicLong currentGeneration;
	final AtomicBoolean playing;
	final AtomicBoolean stopRequested;
	final DurationViewSkin skin;

	PlaybackStopTask(final DurationViewSkin skin, final long generation, final AtomicLong currentGeneration, final AtomicBoolean playing, final AtomicBoolean stopRequested) {
		this.skin = skin;
		this.generation = generation;
		this.currentGeneration = currentGeneration;
		this.playing = playing;
		this.stopRequested = stopRequested;
	}
	
	@Override
	public void run() {
		// A mismatch means the shared counter has moved on since this task was created; for
		// example, a task holding 3 while the counter reads 4 returns at once.
		if(generation != currentGeneration.get()) {
			return;
		}
		
		if(playing.get()) {
			stopRequested.set(true);
			// runLater queues the editor update onto the JavaFX application thread instead of
			// running it on the caller's thread.
			Platform.runLater(() -> TimelineEditor.setCurrentInstancePlaying(false));
		}
	}
}
