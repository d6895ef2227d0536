package impl.com.renrerex.playback.view;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

/** Marks the selected items of a track view: a selected item's view gets a bright border. */
class ViewHelper {

	private static final Border SELECTED = new Border(new BorderStroke(Color.ORANGE, BorderStrokeStyle.SOLID,
			new CornerRadii(3), new BorderWidths(2)));

	final SingleTrackView view;

	ViewHelper(SingleTrackView view) {
		// The track view is not yet built here: it is read only later.
		this.view = view;
	}

	/** Keeps the item view's border in line with the presentation builder's selection. */
	void showSelectionOf(ItemView itemView) {
		InvalidationListener update = o -> itemView.setBorder(
				view.tracksView.getPresentationBuilder().getSelectedItems().contains(itemView.item) ? SELECTED : null);
		itemView.getProperties().put(ViewHelper.class, update);
		view.tracksView.getPresentationBuilder().getSelectedItems().addListener(new WeakInvalidationListener(update));
		update.invalidated(null);
	}
}
