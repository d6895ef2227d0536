/*
 * Shows a drawing item as a dark orange box with its name; all behaviour comes from ItemView.
 */
package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.DrawingItem;
import com.renrerex.pb.view.PresentationBuilder;

import javafx.scene.paint.Color;

/** A drawing on an overlay track. */
class DrawingItemView extends ItemView {

	DrawingItemView(SingleTrackView view, DrawingItem item, PresentationBuilder presentationBuilder) {
		super(view, item, presentationBuilder, Color.DARKORANGE);
	}
}
