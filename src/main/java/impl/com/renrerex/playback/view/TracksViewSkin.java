/*
 * Builds one SingleTrackView row per track of the skinnable's presentation, stacked in a VBox, and
 * draws a red vertical line over them at the editor's current time. A change of presentation
 * rebuilds every row, while a change of current time, start time or scale only requests layout,
 * and layoutChildren then places the line.
 */
package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.Track;
import com.renrerex.pb.view.DurationView;
import com.renrerex.pb.view.TimelineEditor;
import com.renrerex.pb.view.TracksView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/** One SingleTrackView per track of the presentation, and the time cursor drawn across them. */
public class TracksViewSkin extends SkinBase<TracksView> {

	private final VBox rows = new VBox(2);
	private final Line cursor = new Line();
	/**
	 * Insertion order keeps the map in the presentation's track order; each rebuild empties and
	 * refills it.
	 */
	private final Map<Track, SingleTrackView> views = new LinkedHashMap<>();

	public TracksViewSkin(TracksView view) {
		super(view);
		cursor.setStroke(Color.RED);
		// Unmanaged, so the default layout leaves it alone and only layoutChildren positions it;
		// mouse transparency lets clicks reach the rows below.
		cursor.setManaged(false);
		cursor.setMouseTransparent(true);
		getChildren().addAll(rows, cursor);
		TimelineEditor editor = view.getTimelineEditor();
		editor.presentationProperty().addListener(o -> rebuild());
		DurationView durationView = editor.getDurationView();
		// Only layout is requested, not a rebuild, so the rows stay and the next layout pass moves
		// the line.
		InvalidationListener moveCursor = o -> getSkinnable().requestLayout();
		editor.currentTimeProperty().addListener(moveCursor);
		durationView.startTimeProperty().addListener(moveCursor);
		durationView.millisPerPixelProperty().addListener(moveCursor);
		// Builds rows for the presentation present at creation, since the listener fires only on
		// later changes.
		rebuild();
	}

	private void rebuild() {
		views.clear();
		rows.getChildren().clear();
		Presentation presentation = getSkinnable().getPresentation();
		// Old rows are already gone here, so a null presentation leaves the skin with no rows.
		if (presentation == null) {
			return;
		}
		for (Track track : presentation.getTracks()) {
			SingleTrackView trackView = new SingleTrackView(this, track);
			trackView.setBackground(new Background(new BackgroundFill(
					track == presentation.getMainTrack() ? Color.gray(0.3) : Color.gray(0.25), null, null)));
			views.put(track, trackView);
			rows.getChildren().add(trackView);
		}
	}

	public SingleTrackView getTrackView(Track track) {
		// Null for a track not in the current presentation, including one dropped by a rebuild.
		return views.get(track);
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		super.layoutChildren(x, y, w, h);
		TimelineEditor editor = getSkinnable().getTimelineEditor();
		// The location is relative to the content area, so x is added: x 5 and location 120 put
		// the line at 125.
		double cx = x + editor.getDurationView().calculateLocationForTime(editor.getCurrentTime());
		cursor.setStartX(cx);
		cursor.setEndX(cx);
		cursor.setStartY(y);
		cursor.setEndY(y + h);
		// A time outside the visible span lands outside [x, x + w] and hides the line instead of
		// drawing it beside the rows.
		cursor.setVisible(cx >= x && cx <= x + w);
	}
}
