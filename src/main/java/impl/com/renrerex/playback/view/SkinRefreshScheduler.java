/*
 * Defers a zoom-limit refresh of its skin to the JavaFX application thread by queuing a
 * SkinRefreshRunner.
 */
package impl.com.renrerex.playback.view;

import javafx.application.Platform;

class SkinRefreshScheduler implements Runnable {
	final PresentationBuilderSkin skin;

	SkinRefreshScheduler(final PresentationBuilderSkin skin) {
		this.skin = skin;
	}
	
	@Override
	public void run() {
		Platform.runLater(new SkinRefreshRunner(this));
	}
}
