package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.view.PresentationBuilder;

import javafx.scene.paint.Color;

/** A video clip on the main track; a clip whose file is missing is shown red. */
class VideoItemView extends ItemView {

	VideoItemView(SingleTrackView view, VideoItem item, PresentationBuilder presentationBuilder) {
		super(view, item, presentationBuilder, item.exists() ? Color.STEELBLUE : Color.FIREBRICK);
	}
}
