/*
 * Recomputes the builder skin's zoom limits; SkinRefreshScheduler queues it through
 * Platform.runLater, so it runs on the JavaFX application thread.
 */
package impl.com.renrerex.playback.view;

class SkinRefreshRunner implements Runnable {
	final SkinRefreshScheduler refresh;

	SkinRefreshRunner(final SkinRefreshScheduler refresh) {
		this.refresh = refresh;
	}
	
	@Override
	public void run() {
		refresh.skin.updateZoomLimits();
	}
}
