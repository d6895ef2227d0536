/*
 * Shows a text overlay item as one Label that mirrors the item's text, font, colours, alignment,
 * border, background and padding, and lets the user move and resize the item with the mouse. Plain
 * properties are bound; border, background and padding are rebuilt by invalidation listeners. On
 * mouse move, the pointer's position relative to a margin along each edge picks a resize or move
 * cursor, and that cursor then acts as the drag mode. A press records the scene position and shows
 * guide lines, each drag turns the scene delta into item units and updates the item's position and
 * size, and a release hides the guide lines.
 */
package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.TextItem;
import com.renrerex.pb.view.OverlayView;
import com.renrerex.pb.view.TextItemOverlayView;

import java.util.function.Consumer;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.paint.Color;

public class TextItemOverlayViewSkin extends SkinBase<TextItemOverlayView> {
	/**
	 * Width in pixels of the band along each label edge where the pointer picks a resize cursor
	 * instead of move.
	 */
	private final static int resizeMargin = 10;

	private final Label label;
	
	/**
	 * Scene coordinates that the next drag delta is measured from; set on press and reset after
	 * each drag step.
	 */
	private double dragStartX;
	private double dragStartY;
		
	public TextItemOverlayViewSkin(TextItemOverlayView control) {
		super(control);
		
		TextItem item = control.getItem();
		
		label = new Label();
		label.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		label.setMinSize(40, 20);
		// The label's preferred size follows the control's size, so the label fills the item's
		// area.
		label.prefWidthProperty().bind(control.widthProperty());
		label.prefHeightProperty().bind(control.heightProperty());
		label.setWrapText(true);
		
		// LEFT and RIGHT keep vertical centring at that side; any other alignment maps to
		// Pos.CENTER.
		label.alignmentProperty().bind(Bindings.createObjectBinding(() -> {
			switch(item.getTextAlignment()) {
			case LEFT:
				return Pos.CENTER_LEFT;
				
			case RIGHT:
				return Pos.CENTER_RIGHT;
				
			default:
				return Pos.CENTER;
			}
		}, item.textAlignmentProperty()));

		// Registered on the skin: weak, so the item does not keep a discarded view, and removed when the skin is disposed.
		final Consumer<Observable> updateBorderListener = ob -> updateBorder();
		registerInvalidationListener(item.borderColorProperty(), updateBorderListener);
		registerInvalidationListener(item.borderWidthProperty(), updateBorderListener);
		registerInvalidationListener(item.enableBorderColorProperty(), updateBorderListener);

		final Consumer<Observable> updateBackgroundListener = ob -> updateBackground();
		registerInvalidationListener(item.enableBackgroundColorProperty(), updateBackgroundListener);
		registerInvalidationListener(item.backgroundColorProperty(), updateBackgroundListener);
		registerInvalidationListener(item.backgroundRadiusProperty(), updateBackgroundListener);
		
		registerInvalidationListener(item.paddingProperty(), ob -> updatePadding());
		
		// These run once here because invalidation listeners fire only on later changes.
		updateBackground();
		updateBorder();
		updatePadding();
		
		// For example, with w=200, h=100 and a margin of 10: x=5, y=50 gives W_RESIZE; x=100, y=5
		// gives N_RESIZE; x=195, y=95 gives SE_RESIZE.
		label.addEventHandler(MouseEvent.MOUSE_MOVED, e -> {
			final double w = label.getWidth();
			final double h = label.getHeight();
			final double x = e.getX();
			final double y = e.getY();

			// left edge
			if(x < resizeMargin) {
				if(y < resizeMargin) {
					label.setCursor(Cursor.NW_RESIZE);
					return;
				}
			
				if(y < h - resizeMargin) {
					label.setCursor(Cursor.W_RESIZE);
					return;
				}
				
				label.setCursor(Cursor.SW_RESIZE);
				return;
			}
			
			// Along the top edge between the corner zones, only a y inside the margin gives
			// N_RESIZE; other points fall through.
			if(x > resizeMargin && x < w - resizeMargin) {
				if(y < resizeMargin) {
					label.setCursor(Cursor.N_RESIZE);
					return;
				}
			}
			
			// The right-edge zone mirrors the left one: corners at the top and bottom, E_RESIZE in
			// between.
			if(x > w - resizeMargin && x < w) {
				if(y < resizeMargin) {
					label.setCursor(Cursor.NE_RESIZE);
					return;
				}
			
				if(y < h - resizeMargin) {
					label.setCursor(Cursor.E_RESIZE);
					return;
				}
				
				label.setCursor(Cursor.SE_RESIZE);
				return;
			}

			if(x > resizeMargin && x < w - resizeMargin) {
				if(y > h - resizeMargin && y < h) {
					label.setCursor(Cursor.S_RESIZE);
					return;
				}
			}

			
			// Any point not matched above, such as x=100, y=50 on a 200 by 100 label, means move.
			label.setCursor(Cursor.MOVE);
		});

		label.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			// The press position anchors the first drag delta.
			dragStartX = e.getSceneX();
			dragStartY = e.getSceneY();
			
			control.getOverlayView().setShowGuideLines(true);
		});

		label.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
			control.getOverlayView().setShowGuideLines(false);
		});
		
		label.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			final OverlayView parent = control.getOverlayView();
			// The scene-pixel delta is divided by the overlay's scale factor to get item units;
			// for example, 30 px at scale 2 gives 15.
			final double dx = (e.getSceneX() - dragStartX) / parent.getScaleFactor();
			final double dy = (e.getSceneY() - dragStartY) / parent.getScaleFactor();
			final double overlayCenterX = parent.getWidth() / 2;
			final double overlayCenterY = parent.getHeight() / 2;

			double newX = item.getX() + dx;
			double newY = item.getY() + dy;

			boolean snappedToCenterX = false, snappedToCenterY = false;
			// Centre snapping applies only to plain moves; holding Shift or the shortcut key turns
			// it off.
			if(label.getCursor() == Cursor.MOVE && !e.isShiftDown() && !e.isShortcutDown()) {
				final double topLeftOffset = label.getWidth() / 2;
				// For example, overlay width 800 gives centre 400; with a label width of 200 and
				// newX 305, the label's centre sits at 405, which is within 20, so newX snaps to
				// 300.
				if(Math.abs(overlayCenterX - (newX + topLeftOffset)) < 20) {
					newX = overlayCenterX - topLeftOffset;
					snappedToCenterX = true;
				}
				
				final double topTopOffset = label.getHeight() / 2;
				if(Math.abs(overlayCenterY - (newY + topTopOffset)) < 20) {
					newY = overlayCenterY - topTopOffset;
					snappedToCenterY = true;
				}
			}
			
			// Modes that move the left or top edge shift the position by the delta and shrink the
			// size by the same amount, so the opposite edge stays put.
			if(label.getCursor() == Cursor.W_RESIZE) {
				item.setX(newX);
				item.setWidth(item.getWidth() - dx);
			}
			
			if(label.getCursor() == Cursor.E_RESIZE) {
				item.setWidth(item.getWidth() + dx);
				dragStartX = e.getX();
			}

			if(label.getCursor() == Cursor.S_RESIZE) {
				item.setHeight(item.getHeight() + dy);
			}

			if(label.getCursor() == Cursor.N_RESIZE) {
				item.setY(newY);
				item.setHeight(item.getHeight() - dy);
			}
			
			if(label.getCursor() == Cursor.MOVE) {
				// Moves are clamped only on the right and bottom; for example, overlay width 800
				// and item width 300 keep X at most 500.
				item.setX(Math.min(newX, parent.getWidth() - item.getWidth()));
				item.setY(Math.min(newY, parent.getHeight() - item.getHeight()));
			}
			
			if(label.getCursor() == Cursor.NW_RESIZE) {
				item.setX(newX);
				item.setY(newY);
				item.setHeight(item.getHeight() - dy);
				item.setWidth(item.getWidth() - dx);
			}

			if(label.getCursor() == Cursor.SW_RESIZE) {
				item.setX(newX);
				item.setHeight(item.getHeight() + dy);
				item.setWidth(item.getWidth() - dx);
			}

			if(label.getCursor() == Cursor.NE_RESIZE) {
				item.setY(newY);
				item.setHeight(item.getHeight() - dy);
				item.setWidth(item.getWidth() + dx);
			}

			if(label.getCursor() == Cursor.SE_RESIZE) {
				item.setHeight(item.getHeight() + dy);
				item.setWidth(item.getWidth() + dx);
			}
					
			// Whatever the mode, width and height end at no less than 10.
			item.setWidth(Math.max(10, item.getWidth()));
			item.setHeight(Math.max(10, item.getHeight()));
			
			// While snapped, the start point is kept, so the next delta is measured from the older
			// point and grows until the item leaves the 20-unit window.
			if(!snappedToCenterX) dragStartX = e.getSceneX();
			if(!snappedToCenterY) dragStartY = e.getSceneY();
			
		});
		
		getChildren().addAll(label);
				
		// These are one-way bindings, so the label follows the item and its own properties cannot
		// be set directly.
		label.fontProperty().bind(item.fontProperty());
		label.textFillProperty().bind(item.textColorProperty());
		label.textAlignmentProperty().bind(item.textAlignmentProperty());
		label.textProperty().bind(item.textProperty());
	}
	
	/**
	 * Builds a new fill each time: the item's colour with its corner radius when enabled,
	 * otherwise a transparent fill with square corners.
	 */
	private void updateBackground() {
		final TextItem item = getSkinnable().getItem();
		final BackgroundFill fill;
		if(item.isEnableBackgroundColor()) {
			fill = new BackgroundFill(item.getBackgroundColor(), new CornerRadii(item.getBackgroundRadius()), Insets.EMPTY);
		} else {
			fill = new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY);
		}
		
		final Background background = new Background(fill);
		label.setBackground(background);
	}
	
	/**
	 * When the item's border is off, null removes any border; when on, a solid square-cornered
	 * stroke of the item's colour and width is drawn on all sides.
	 */
	private void updateBorder() {
		final TextItem item = getSkinnable().getItem();
		Border border = null;
		if(item.isEnableBorderColor()) {
			border = new Border(new BorderStroke(item.getBorderColor(), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(item.getBorderWidth())));
		}
		label.setBorder(border);
	}
	
	private void updatePadding() {
		final TextItem item = getSkinnable().getItem();
		// The single padding value is applied to all four sides.
		label.setPadding(new Insets(item.getPadding()));
	}
}
