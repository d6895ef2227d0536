/*
 * Shows a colour item as a box painted in the item's own colour, repainted whenever that colour
 * changes.
 */
package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.ColorItem;
import com.renrerex.pb.view.PresentationBuilder;

import javafx.geometry.Insets;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;

/** A plain colour: the box takes the item's colour. */
class ColorItemView extends ItemView {

	ColorItemView(SingleTrackView view, ColorItem item, PresentationBuilder presentationBuilder) {
		super(view, item, presentationBuilder, item.getColor());
		// The binding replaces the fixed background ItemView set and keeps the same 3-pixel
		// corners.
		backgroundProperty().bind(javafx.beans.binding.Bindings.createObjectBinding(
				() -> new Background(new BackgroundFill(item.getColor(), new CornerRadii(3), Insets.EMPTY)),
				item.colorProperty()));
	}
}
