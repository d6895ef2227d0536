package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.TextItem;
import com.renrerex.pb.view.PresentationBuilder;

import javafx.scene.paint.Color;

/** A text on an overlay track: the box shows the text itself. */
class TextItemView extends ItemView {

	TextItemView(SingleTrackView view, TextItem item, PresentationBuilder presentationBuilder) {
		super(view, item, presentationBuilder, Color.DARKSLATEBLUE);
		label.textProperty().bind(item.textProperty());
	}
}
