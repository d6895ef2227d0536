/*
 * Handles an action by closing a gap of the stored duration in the view's track, with the call
 * wrapped in an anchoring helper built from the tracks view's presentation.
 */
package impl.com.renrerex.playback.view;

import com.renrerex.pb.util.AnchoringUtility;

import java.time.Duration;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CloseGapHandler implements EventHandler<ActionEvent> {
	final Duration duration;
	final SingleTrackView view;
	
	CloseGapHandler(final SingleTrackView view, final Duration duration) {
		this.view = view;
		this.duration = duration;
	}
	
	@Override
	public void handle(final ActionEvent evt) {
		final AnchoringUtility anchoring = new AnchoringUtility(view.tracksView.getPresentation());
		// The finally block calls releaseAnchor even when closeGap throws.
		try {
			view.track.closeGap(duration);
		} finally {
			anchoring.releaseAnchor();
		}
	}
}
