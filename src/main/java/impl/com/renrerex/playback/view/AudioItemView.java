package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.view.PresentationBuilder;

import javafx.scene.paint.Color;

/** A voice comment on an audio track. */
class AudioItemView extends ItemView {

	AudioItemView(SingleTrackView view, AudioItem item, PresentationBuilder presentationBuilder) {
		super(view, item, presentationBuilder, Color.SEAGREEN);
	}
}
