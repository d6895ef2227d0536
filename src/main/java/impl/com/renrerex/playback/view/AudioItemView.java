package impl.com.renrerex.playback.view;

import com.renrerex.pb.media.LowPassFilter;
import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.view.PresentationBuilder;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;

/** A voice comment on an audio track: the box shows the waveform of what it plays. */
class AudioItemView extends ItemView {

	private final Polyline waveform = new Polyline();
	private final InvalidationListener redraw = o -> requestLayout();

	AudioItemView(SingleTrackView view, AudioItem item, PresentationBuilder presentationBuilder) {
		super(view, item, presentationBuilder, Color.SEAGREEN);
		waveform.setStroke(Color.WHITE);
		waveform.setMouseTransparent(true);
		getChildren().add(0, waveform);
		item.dataProperty().addListener(new WeakInvalidationListener(redraw));
		view.durationView.millisPerPixelProperty().addListener(new WeakInvalidationListener(redraw));
	}

	/** A point a pixel: the loudness (0 to 127, one a 10 ms) the audio has there; it plays from its start on. */
	@Override
	protected void layoutChildren() {
		byte[] data = ((AudioItem) item).getData();
		double millisPerPixel = view.durationView.getMillisPerPixel();
		waveform.getPoints().clear();
		for (int x = 0; data != null && x <= getWidth() && x * millisPerPixel / LowPassFilter.MILLIS_PER_VALUE < data.length; x++) {
			waveform.getPoints().addAll((double) x, getHeight() * (1 - data[(int) (x * millisPerPixel / LowPassFilter.MILLIS_PER_VALUE)] / 127.0));
		}
		super.layoutChildren();
	}
}
