package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.model.ImageItem;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.view.ItemPopOver;
import com.renrerex.pb.view.PresentationBuilder;
import com.renrerex.pb.view.messages.Messages;

import java.time.Duration;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * An item on its track: a box from its start to its end with its name; the kinds add what they show.
 * The track view lays it out and handles the mouse.
 */
public abstract class ItemView extends Region {

	final Item item;
	final SingleTrackView view;
	final PresentationBuilder presentationBuilder;
	final Label label = new Label();

	private final InvalidationListener relayout;

	ItemView(SingleTrackView view, Item item, PresentationBuilder presentationBuilder, Color color) {
		this.view = view;
		this.item = item;
		this.presentationBuilder = presentationBuilder;
		setBackground(new Background(new BackgroundFill(color, new CornerRadii(3), Insets.EMPTY)));
		label.textProperty().bind(item.nameProperty());
		label.setTextFill(Color.WHITE);
		label.setPadding(new Insets(2, 4, 2, 4));
		label.setMouseTransparent(true);
		getChildren().add(label);
		relayout = o -> {
			view.requestLayout();
			view.tracksView.getTimelineEditor().refreshCurrentItems();
		};
		item.startTimeProperty().addListener(new WeakInvalidationListener(relayout));
		item.endTimeProperty().addListener(new WeakInvalidationListener(relayout));
		view.helper.showSelectionOf(this);
	}

	public Item getItem() {
		return item;
	}

	/** Whether the item is a drawfx animation (it can't be resized from its left edge). */
	public boolean isDirk() {
		return item instanceof ImageItem && ((ImageItem) item).isDirk();
	}

	/** The item's menu: edit, draw on it, delete. {@code x} is where the menu was asked for on the track. */
	public void showContextMenu(double x, double screenX, double screenY) {
		ContextMenu menu = new ContextMenu();
		MenuItem edit = new MenuItem(Messages.getString("Edit"));
		edit.setOnAction(e -> ItemPopOver.initAndShow(item, this));
		menu.getItems().add(edit);
		if (!(item instanceof AudioItem)) {
			Duration time = view.durationView.calculateTimeForLocation(x);
			MenuItem draw = new MenuItem(Messages.getString("Drawing"));
			draw.setOnAction(e -> view.createOrEditDrawingAt(time, true));
			menu.getItems().add(draw);
		}
		MenuItem delete = new MenuItem(Messages.getString("Delete"));
		delete.setOnAction(e -> {
			presentationBuilder.getSelectedItems().remove(item);
			item.getTrack().getItems().remove(item);
		});
		menu.getItems().add(delete);
		menu.show(view.getScene().getWindow(), screenX, screenY);
	}

	@Override
	protected void layoutChildren() {
		label.resizeRelocate(0, 0, getWidth(), Math.min(getHeight(), label.prefHeight(getWidth())));
	}
}
