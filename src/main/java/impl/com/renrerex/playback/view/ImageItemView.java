/*
 * Shows an image item as a box with a thumbnail behind the name label. The thumbnail is sized
 * again on every layout, and a change of image file or size mode requests one.
 */
package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.ImageItem;
import com.renrerex.pb.view.PresentationBuilder;

import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/** A picture (or a drawfx animation): the box shows the picture, sized as the item says. */
class ImageItemView extends ItemView {

	private final ImageView thumbnail = new ImageView();

	ImageItemView(SingleTrackView view, ImageItem item, PresentationBuilder presentationBuilder) {
		super(view, item, presentationBuilder, Color.DIMGRAY);
		thumbnail.setMouseTransparent(true);
		getChildren().add(0, thumbnail);
		item.imageFileProperty().addListener(o -> requestLayout());
		item.imageSizeProperty().addListener(o -> requestLayout());
	}

	@Override
	protected void layoutChildren() {
		ImageItem imageItem = (ImageItem) item;
		Image image = imageItem.getImage();
		thumbnail.setImage(image);
		double h = getHeight();
		// The thumbnail is at most 16:9 of the box height; for a box 40 high it is at most about
		// 71 wide.
		double w = Math.min(getWidth(), h * 16 / 9);
		// Clearing the viewport keeps a crop left over from zoom mode out of the other modes.
		thumbnail.setViewport(null);
		thumbnail.setFitWidth(w);
		thumbnail.setFitHeight(h);
		// Any value other than 1 or 3 falls through to fit.
		switch (ImageSizeKeyMap.imageSizeOrdinals[imageItem.getImageSize().ordinal()]) {
		case 1: // stretch
			thumbnail.setPreserveRatio(false);
			break;
		case 3: // zoom: the middle of the picture, cut to the box
			thumbnail.setPreserveRatio(false);
			if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
				// The larger scale makes the picture cover the box. For a 1000×500 image in a
				// 71×40 box, the scale is 0.08 and the viewport is 887.5×500, starting at x 56.25.
				double scale = Math.max(w / image.getWidth(), h / image.getHeight());
				double vw = w / scale, vh = h / scale;
				thumbnail.setViewport(new Rectangle2D((image.getWidth() - vw) / 2, (image.getHeight() - vh) / 2, vw, vh));
			}
			break;
		case 2: // fit
		default:
			thumbnail.setPreserveRatio(true);
			break;
		}
		thumbnail.relocate(0, 0);
		super.layoutChildren();
	}
}
