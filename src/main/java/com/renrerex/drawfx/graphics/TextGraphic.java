package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.command.Command;
import com.renrerex.drawfx.model.Preset;
import com.renrerex.drawfx.toolbars.PresetView;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;

public class TextGraphic extends Graphic<TextGraphic, Preset.TextPreset> implements Defaults.TextDefaults {
	private final javafx.scene.control.TextArea editArea = new javafx.scene.control.TextArea();
	private final javafx.scene.shape.Path outline = new javafx.scene.shape.Path();

	// text properties
	private final ObjectProperty<TextAlignment> textAlignment = new SimpleObjectProperty<>(this, decodeString(28511, -4038));
	private final StringProperty text = new SimpleStringProperty(this, decodeString(28505, 9323), "");
	private final ObjectProperty<Font> font = new SimpleObjectProperty<>(this, decodeString(28488, 574));
	private final SimpleObjectProperty<Color> textColor = new SimpleObjectProperty<>(this, decodeString(28504, -31555));

	// arrow, position and size of outline
	private final BooleanProperty showArrow = new SimpleBooleanProperty(this, decodeString(28491, 16829), true);
	private final javafx.beans.property.DoubleProperty arrowX = new SimpleDoubleProperty(this, decodeString(28506, -11902), Double.MIN_VALUE);
	private final javafx.beans.property.DoubleProperty arrowY = new SimpleDoubleProperty(this, decodeString(28493, -9879), Double.MIN_VALUE);
	private final javafx.beans.property.DoubleProperty boxX = new SimpleDoubleProperty(this, "");
	private final javafx.beans.property.DoubleProperty boxY = new SimpleDoubleProperty(this, "");
	private final javafx.beans.property.DoubleProperty width = new TextMinValueProperty(this, this, decodeString(28485, 6288), 220.0);
	private final javafx.beans.property.DoubleProperty height = new TextMinSizeProperty(this, this, decodeString(28487, -20873), 80.0);

	// animation properties
	private final DoubleProperty animatedOpacity = new SimpleDoubleProperty(this, decodeString(28508, -11900));
	private final DoubleProperty animatedScaleX = new SimpleDoubleProperty(this, decodeString(28483, -1460));
	private final DoubleProperty animatedScaleY = new SimpleDoubleProperty(this, decodeString(28486, -3473));

	private static final String[] encodedStrings;
	private static final String[] decodedStrings;

	public TextGraphic(Editor editor) {
		super(editor, Type.TEXT);
		getStyleClass().add(decodeString(28484, -9370));

		setAnimateIn(true);
		setAnimateOut(false);
		setAnimateInDuration(Duration.seconds(0.5));

		editArea.setWrapText(true);
		editArea.setVisible(false);
		editArea.setManaged(false);
		editArea.setSkin(new javafx.scene.control.skin.TextAreaSkin(editArea));

		setFill(defaultTextBackgroundColor);
		setStroke(defaultTextStrokeColor);
		setStrokeWidth(2.0);
		setTextColor(defaultTextColor);
		setFont(defaultTextFont);
		setTextAlignment(defaultTextAlignment);
		setShowArrow(true);

		var fontStyledWithScale = Bindings.createObjectBinding(() -> {
			var baseFont = getFont();
			var fontWeight = baseFont.getStyle().toLowerCase().contains(decodeString(28480, -12331)) ?
					FontWeight.BOLD :
					FontWeight.NORMAL;
			var fontPosture = baseFont.getStyle().toLowerCase().contains(decodeString(28482, -26665)) ?
					FontPosture.ITALIC :
					FontPosture.REGULAR;
			var fontSize = baseFont.getSize() * editor.getGraphicsArea().getGraphicScale();

			return Font.font(
							baseFont.getFamily(),
							fontWeight,
							fontPosture,
							fontSize
			);
		}, editor.getGraphicsArea().graphicScaleProperty(), fontProperty());

		var textNode = new javafx.scene.text.Text();
		textNode.getStyleClass().add(decodeString(28484, -9370));
		textNode.textProperty().bind(Bindings.createStringBinding(() -> {
			if (StringUtils.isBlank(getText()))
				return decodeString(28509, 12460);
			return getText();
		}, textProperty()));
		textNode.fillProperty().bind(textColor);
		textNode.setTextOrigin(VPos.TOP);
		textNode.textAlignmentProperty().bind(textAlignmentProperty());
		textNode.fontProperty().bind(fontStyledWithScale);
		textNode.setStrokeWidth(0.0);
		var textFlow = new TextFlow(textNode);
		textFlow.getStyleClass().add(decodeString(28481, 826));
		textFlow.textAlignmentProperty().bind(textAlignmentProperty());
		textFlow.setMinHeight(0.0);
		textFlow.setMaxHeight(Double.NEGATIVE_INFINITY);

		var clipRect = new javafx.scene.shape.Rectangle();
		clipRect.widthProperty().bind(widthProperty());
		clipRect.heightProperty().bind(heightProperty());
		textFlow.setClip(clipRect);

		editingProperty().addListener(observable -> {
			if (isEditing()) {
				Platform.runLater(() -> {
					editArea.requestFocus();
					editArea.toFront();
					editArea.positionCaret(editArea.getText().length());
				});
			} else {
				// when we exit an edit action, trim any blanks
				setText(getText().trim());
			}
		});
		editArea.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode().equals(javafx.scene.input.KeyCode.ESCAPE))
				scheduleCommit();
		});
		editArea.textProperty().bindBidirectional(textProperty());
		editArea.visibleProperty().bind(editingProperty());
		editArea.managedProperty().bind(editingProperty());

		editArea.layoutXProperty().bind(xProperty());
		editArea.layoutYProperty().bind(yProperty());
		editArea.fontProperty().bind(fontStyledWithScale);
		editArea.styleProperty().bind(Bindings.createStringBinding(() -> {
			var color = getTextColor();
			var red = (int) (color.getRed() * 255);
			var green = (int) (color.getGreen() * 255);
			var blue = (int) (color.getBlue() * 255);
			return decodeString(28495, -14741) + red + "" + green + "" + blue + decodeString(28489, -6451);
		}, textColorProperty()));
		editArea.prefWidthProperty().bind(widthProperty());
		editArea.prefHeightProperty().bind(heightProperty());
		editArea.focusedProperty().addListener(observable -> {
			if (!editArea.isFocused())
				scheduleCommit();
		});

		var stackPane = new StackPane(textFlow);
		stackPane.getStyleClass().add(decodeString(28492, -6064));
		stackPane.visibleProperty().bind(editingProperty().not());
		stackPane.managedProperty().bind(editingProperty().not());
		stackPane.layoutXProperty().bind(xProperty());
		stackPane.layoutYProperty().bind(yProperty());
		stackPane.prefWidthProperty().bind(widthProperty());
		stackPane.prefHeightProperty().bind(heightProperty());
		StackPane.setAlignment(textFlow, Pos.CENTER);

		outline.getStyleClass().add(decodeString(28494, 12402));
		outline.fillProperty().bind(fillProperty());
		outline.strokeProperty().bind(strokeProperty());

		var adjustedStrokeWidth = Bindings.createDoubleBinding(() -> {
			return getStrokeWidth() * editor.getGraphicsArea().getGraphicScale();
		}, strokeWidthProperty(), editor.getGraphicsArea().graphicScaleProperty());
		outline.strokeWidthProperty().bind(adjustedStrokeWidth);
		// bind outline stroke dashes property to base (this) stroke dashes property
		javafx.beans.binding.Bindings.bindContentBidirectional(outline.getStrokeDashArray(), getNodeStrokeDashes());

		registerShapeNode(outline);
		getChildren().addAll(outline, stackPane, editArea);

		installDragHandlers();

		// if any of the position or size properties change, the outline of the
		// text box needs to be redrawn
		var positionSizeChanged = (InvalidationListener) observable -> updateOutline();
		xProperty().addListener(positionSizeChanged);
		yProperty().addListener(positionSizeChanged);
		widthProperty().addListener(positionSizeChanged);
		heightProperty().addListener(positionSizeChanged);
		arrowXProperty().addListener(positionSizeChanged);
		arrowYProperty().addListener(positionSizeChanged);
		showArrowProperty().addListener(positionSizeChanged);

		// also when scale change
		editor.getGraphicsArea().graphicScaleProperty().addListener(new WeakInvalidationListener(positionSizeChanged));

		scaleXProperty().bind(Bindings.createDoubleBinding(() -> isPlayingOrSeeking() ? getAnimatedScaleX() : 1.0, animatedScaleXProperty(), playingOrSeekingProperty()));
		scaleYProperty().bind(Bindings.createDoubleBinding(() -> isPlayingOrSeeking() ? getAnimatedScaleY() : 1.0, animatedScaleYProperty(), playingOrSeekingProperty()));
		opacityProperty().bind(Bindings.createDoubleBinding(() -> isPlayingOrSeeking() ? getAnimatedOpacity() : 1.0, animatedOpacityProperty(), playingOrSeekingProperty()));

		registerUndoProperties();

		updateAlignmentStyle();
		textAlignmentProperty().addListener(observable -> updateAlignmentStyle());

		if (!Command.checkFlag())
			Graphic.setFlag("");
	}

	private void updateAlignmentStyle() {
		pseudoClassStateChanged(pseudoClass(decodeString(28490, 331)), getTextAlignment().equals(TextAlignment.LEFT));
		pseudoClassStateChanged(pseudoClass(decodeString(28510, -22141)), getTextAlignment().equals(TextAlignment.CENTER));
		pseudoClassStateChanged(pseudoClass(decodeString(28507, -10550)), getTextAlignment().equals(TextAlignment.RIGHT));
	}

	// no pseudo-class for an empty name, which PseudoClass refuses
	private static PseudoClass pseudoClass(String name) {
		return name.isEmpty() ? null : PseudoClass.getPseudoClass(name);
	}

	private void scheduleCommit() {
		Platform.runLater(() -> {
			runCommitEdit();
		});
	}

	private void runCommitEdit() {
		commitEdit();
	}

	@Override protected javafx.collections.ObservableList<Preset.TextPreset> getPresets() {
		return getEditor().getUserPreferences().getTextPresets();
	}

	@Override protected PresetView.TextPresetView createPresetView(int index, Preset.TextPreset preset) {
		return new PresetView.TextPresetView(index, preset);
	}

	@Override protected void registerUndoProperties() {
		super.registerUndoProperties();
		var editor = getEditor();
		editor.registerPropertyForUndoRedo(textProperty());
		editor.registerPropertyForUndoRedo(fontProperty());
		editor.registerPropertyForUndoRedo(textColorProperty());
		editor.registerPropertyForUndoRedo(textAlignmentProperty());
		editor.registerPropertyForUndoRedo(xProperty());
		editor.registerPropertyForUndoRedo(yProperty());
		editor.registerPropertyForUndoRedo(widthProperty());
		editor.registerPropertyForUndoRedo(heightProperty());
	}

	@Override protected void layoutChildren() {
		super.layoutChildren();
		if (getArrowX() == Double.MIN_VALUE) {
			// by default, point the arrow below the middle of the text box
			setArrowX(getX() + getWidth() / 2);
			setArrowY(getY() + getHeight() + 20);
		}
	}

	private void updateOutline() {
		outline.getElements().clear();

		// now draw using lineTo/closePath
		outline.getElements().add(new MoveTo(getX(), getY()));
		javafx.geometry.Side side = null;
		if (isShowArrow()) {
			if (getArrowY() < getY()) {
				side = javafx.geometry.Side.TOP;
			} else if (getArrowY() > (getY() + getHeight())) {
				side = javafx.geometry.Side.BOTTOM;
			} else if (getArrowX() < getX()) {
				side = javafx.geometry.Side.LEFT;
			} else if (getArrowX() > (getX() + getWidth())) {
				side = Side.RIGHT;
			}
		}
		var x1 = getX(); // left
		var x2 = x1 + getWidth(); // right
		var y1 = getY(); // top
		var y2 = y1 + getHeight(); // bottom

		final double graphicScale = getEditor().getGraphicsArea().getGraphicScale();
		if (side != null) {
			switch (side) {
				case TOP -> {
					addTopArrow(x1, y1, x2, y2, 15 * graphicScale);
				}
				case BOTTOM -> {
					addBottomArrow(x1, y1, x2, y2, 15 * graphicScale);
				}
				case LEFT -> {
					addLeftArrow(x1, y1, x2, y2, 5 * graphicScale);
				}
				case RIGHT -> {
					addRightArrow(x1, y1, x2, y2, 5 * graphicScale);
				}
			}
		} else {
			addRectangle(x1, y1, x2, y2);
		}
	}

	private void addRectangle(double x1, double y1, double x2, double y2) {
		lineTo(x2, y1);
		lineTo(x2, y2);
		lineTo(x1, y2);
		lineTo(x1, y1);
		closePath();
	}

	private void addBottomArrow(double x1, double y1, double x2, double y2, double size) {
		double midX = x1 + (getWidth() / 2);
		lineTo(x2, y1);
		lineTo(x2, y2);
		lineTo(midX + size, y2);
		lineTo(getArrowX(), getArrowY());
		lineTo(midX - size, y2);
		lineTo(x1, y2);
		lineTo(x1, y1);
		closePath();
	}

	private void addTopArrow(double x1, double y1, double x2, double y2, double size) {
		double midX = x1 + (getWidth() / 2);
		lineTo(midX - size, y1);
		lineTo(getArrowX(), getArrowY());
		lineTo(midX + size, y1);
		lineTo(x2, y1);
		lineTo(x2, y2);
		lineTo(x1, y2);
		lineTo(x1, y1);
		closePath();
	}

	private void addLeftArrow(double x1, double y1, double x2, double y2, double size) {
		double midY = y1 + (getHeight() / 2);
		lineTo(x2, y1);
		lineTo(x2, y2);
		lineTo(x1, y2);
		lineTo(x1, midY + size);
		lineTo(getArrowX(), getArrowY());
		lineTo(x1, midY - size);
		lineTo(x1, y1);
		closePath();
	}

	private void addRightArrow(double x1, double y1, double x2, double y2, double size) {
		double midY = y1 + (getHeight() / 2);
		lineTo(x2, y1);
		lineTo(x2, midY - size);
		lineTo(getArrowX(), getArrowY());
		lineTo(x2, midY + size);
		lineTo(x2, y2);
		lineTo(x1, y2);
		lineTo(x1, y1);
		closePath();
	}

	private void lineTo(double x, double y) {
		outline.getElements().add(new LineTo(x, y));
	}

	private void closePath() {
		outline.getElements().add(new ClosePath());
	}

	public TextAlignment getTextAlignment() {
		return textAlignment.get();
	}

	public ObjectProperty<TextAlignment> textAlignmentProperty() {
		return textAlignment;
	}

	public void setTextAlignment(TextAlignment textAlignment) {
		this.textAlignment.set(textAlignment);
	}

	public String getText() {
		return text.get();
	}

	public StringProperty textProperty() {
		return text;
	}

	public void setText(String text) {
		this.text.set(text);
	}

	public Font getFont() {
		return font.get();
	}

	public ObjectProperty<Font> fontProperty() {
		return font;
	}

	public void setFont(Font font) {
		this.font.set(font);
	}

	public Color getTextColor() {
		return textColor.get();
	}

	public ObjectProperty<Color> textColorProperty() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor.set(textColor);
	}

	protected void installDragHandlers() {
		var top = new javafx.beans.property.ReadOnlyDoubleWrapper();
		var bottom = new javafx.beans.property.ReadOnlyDoubleWrapper();
		var bottom2 = new javafx.beans.property.ReadOnlyDoubleWrapper();
		top.bind(boxY);
		bottom.bind(boxY.add(heightProperty()));
		bottom2.bind(boxY.add(heightProperty()));
		var right = new javafx.beans.property.ReadOnlyDoubleWrapper();
		var right2 = new javafx.beans.property.ReadOnlyDoubleWrapper();
		var left = new javafx.beans.property.ReadOnlyDoubleWrapper();
		right.bind(boxX.add(widthProperty()));
		right2.bind(boxX.add(widthProperty()));
		left.bind(boxX);

		// drag handle to move the upper-left corner of the box
		var ulHandle = createDragHandle(boxX, boxY, (x, y, event) -> keepArrowRelative(() -> {
			setX(getX() + x);
			setY(getY() + y);
			setWidth(getWidth() - x);
			setHeight(getHeight() - y);
		}));

		// drag handle to move the upper-right corner of the box
		var urHandle = createDragHandle(right, top, (x, y, event) -> keepArrowRelative(() -> {
			setWidth(getWidth() + x);
			setY(getY() + y);
			setHeight(getHeight() - y);
		}), DragHandle.DragHandlePosition.UPPER_RIGHT);

		// drag handle to move the lower-right corner of the box
		var lrHandle = createDragHandle(right2, bottom, (x, y, event) -> keepArrowRelative(() -> {
			setWidth(getWidth() + x);
			setHeight(getHeight() + y);
		}));

		// drag handle to move the lower-left corner of the box
		var llHandle = createDragHandle(left, bottom2, (x, y, event) -> keepArrowRelative(() -> {
			setX(getX() + x);
			setWidth(getWidth() - x);
			setHeight(getHeight() + y);
		}));

		// drag handle to move the arrow
		var arrowHandle = createDragHandle(arrowX, arrowY, (x, y, event) -> {
			setArrowX(getArrowX() + x);
			setArrowY(getArrowY() + y);
		}, DragHandle.DragHandleType.PRIMARY);
		// finally, bind visible value for the arrow handle
		arrowHandle.visibleProperty().bind(
			showArrowProperty()
				.and(
					selectedProperty()
						.and(animationStatusProperty().isEqualTo(EditorTimeline.AnimationStatus.STOPPED))
						.and(showHandlesProperty())
				)
		);

		ulHandle.setCursor(Cursor.NW_RESIZE);
		urHandle.setCursor(Cursor.NE_RESIZE);
		lrHandle.setCursor(Cursor.SE_RESIZE);
		llHandle.setCursor(Cursor.SW_RESIZE);

		ulHandle.toFront();
		urHandle.toFront();
		lrHandle.toFront();
		llHandle.toFront();
		arrowHandle.toFront();
	}

	private void keepArrowRelative(Runnable runnable) {
		// the runnable modifies the bounds (position or size) of the text box. if the arrow
		// was inside the old bounds, it is moved to the same relative position inside the
		// new bounds; an arrow outside the old bounds is left where it is.

		var arrow = new javafx.geometry.Point2D(getArrowX(), getArrowY());

		var oldBounds = new javafx.scene.shape.Rectangle(getX(), getY(), getWidth(), getHeight());
		runnable.run();

		if (oldBounds.contains(arrow)) {
			var newBounds = new javafx.scene.shape.Rectangle(getX(), getY(), getWidth(), getHeight());
			// percentage distance from 0 to 1
			var arrowRelativeXPercentage = (getArrowX() - oldBounds.getX()) / oldBounds.getWidth();
			var arrowRelativeYPercentage = (getArrowY() - oldBounds.getY()) / oldBounds.getHeight();

			// set arrow to relative X/Y position inside the new text box
			setArrowX(newBounds.getX() + (arrowRelativeXPercentage * newBounds.getWidth()));
			setArrowY(newBounds.getY() + (arrowRelativeYPercentage * newBounds.getHeight()));
		}
	}

	public boolean isShowArrow() {
		return showArrow.get();
	}

	public javafx.beans.property.BooleanProperty showArrowProperty() {
		return showArrow;
	}

	public void setShowArrow(boolean showArrow) {
		this.showArrow.set(showArrow);
	}

	public double getArrowX() {
		return arrowX.get();
	}

	public javafx.beans.property.DoubleProperty arrowXProperty() {
		return arrowX;
	}

	public void setArrowX(double arrowX) {
		this.arrowX.set(arrowX);
	}

	public double getArrowY() {
		return arrowY.get();
	}

	public javafx.beans.property.DoubleProperty arrowYProperty() {
		return arrowY;
	}

	public void setArrowY(double y) {
		arrowY.set(y);
	}

	public javafx.beans.property.DoubleProperty xProperty() {
		return boxX;
	}

	public double getX() {
		return boxX.get();
	}

	public void setX(double x) {
		boxX.set(x);
	}

	public double getY() {
		return boxY.get();
	}

	public javafx.beans.property.DoubleProperty yProperty() {
		return boxY;
	}

	public void setY(double y) {
		boxY.set(y);
	}

	public double getWidth() {
		return width.get();
	}

	public javafx.beans.property.DoubleProperty widthProperty() {
		return width;
	}

	public void setWidth(double width) {
		this.width.set(width);
	}

	public double getHeight() {
		return height.get();
	}

	public javafx.beans.property.DoubleProperty heightProperty() {
		return height;
	}

	public void setHeight(double height) {
		this.height.set(height);
	}

	@Override
	public void move(double deltaX, double deltaY, double areaWidth, double areaHeight) {
		setX(getX() + deltaX);
		setY(getY() + deltaY);
		setArrowX(getArrowX() + deltaX);
		setArrowY(getArrowY() + deltaY);
	}

	@Override
	public Graphic duplicate() {
		var graphic = new TextGraphic(getEditor());
		copyPropertiesTo(graphic);
		graphic.setText(getText());
		graphic.setTextAlignment(getTextAlignment());
		graphic.setTextColor(getTextColor());
		graphic.setFont(getFont());
		graphic.setX(getX() + 20);
		graphic.setY(getY() + 20);
		graphic.setArrowX(getArrowX() + 20);
		graphic.setArrowY(getArrowY() + 20);
		graphic.setWidth(getWidth());
		graphic.setHeight(getHeight());
		graphic.setShowArrow(isShowArrow());
		return graphic;
	}

	public double getAnimatedOpacity() {
		return animatedOpacity.get();
	}

	public DoubleProperty animatedOpacityProperty() {
		return animatedOpacity;
	}

	public void setAnimatedOpacity(double animatedOpacity) {
		this.animatedOpacity.set(animatedOpacity);
	}

	public double getAnimatedScaleX() {
		return animatedScaleX.get();
	}

	public DoubleProperty animatedScaleXProperty() {
		return animatedScaleX;
	}

	public void setAnimatedScaleX(double animatedScaleX) {
		this.animatedScaleX.set(animatedScaleX);
	}

	public double getAnimatedScaleY() {
		return animatedScaleY.get();
	}

	public DoubleProperty animatedScaleYProperty() {
		return animatedScaleY;
	}

	public void setAnimatedScaleY(double animatedScaleY) {
		this.animatedScaleY.set(animatedScaleY);
	}

	@Override public void addToTimeline(Timeline timeline) {
		super.addToTimeline(timeline);
		setAnimatedScaleX(0.0f);
		setAnimatedScaleY(0.0f);
		setAnimatedOpacity(0.0f);
		KeyValue opacityZero = new KeyValue(animatedOpacityProperty(), isAnimateIn() ? 0 : 1);
		KeyValue opacityFinished = new KeyValue(animatedOpacityProperty(), 1);
		KeyValue opacityFinished2 = new KeyValue(animatedOpacityProperty(), 1);
		KeyValue opacityZeroOut = new KeyValue(animatedOpacityProperty(), isAnimateOut() ? 0 : 1);
		KeyValue scaleXZero = new KeyValue(animatedScaleXProperty(), isAnimateIn() ? 0 : 1);
		KeyValue scaleXFinished = new KeyValue(animatedScaleXProperty(), 1);
		KeyValue scaleXFinished2 = new KeyValue(animatedScaleXProperty(), 1);
		KeyValue scaleXZeroOut = new KeyValue(animatedScaleXProperty(), isAnimateOut() ? 0 : 1);
		KeyValue scaleYZero = new KeyValue(animatedScaleYProperty(), isAnimateIn() ? 0 : 1);
		KeyValue scaleYFinished = new KeyValue(animatedScaleYProperty(), 1);
		KeyValue scaleYFinished2 = new KeyValue(animatedScaleYProperty(), 1);
		KeyValue scaleYZeroOut = new KeyValue(animatedScaleYProperty(), isAnimateOut() ? 0 : 1);

		KeyFrame frameZero = new KeyFrame(getAnimateInStartTime(), scaleXZero, scaleYZero, opacityZero);
		KeyFrame frameFinished = new KeyFrame(getAnimateInEndTime(), scaleXFinished, scaleYFinished, opacityFinished);
		KeyFrame frameFinished2 = new KeyFrame(getAnimateOutStartTime(), scaleXFinished2, scaleYFinished2, opacityFinished2);
		KeyFrame frameZeroOut = new KeyFrame(getAnimateOutEndTime(), scaleXZeroOut, scaleYZeroOut, opacityZeroOut);
		timeline.getKeyFrames().addAll(frameZero, frameFinished, frameFinished2, frameZeroOut);
	}

	private static String decodeString(int id, int key) {
		int index = (id ^ 0x6f4c) & 0xffff;
		if (encodedStrings[index] == null)
			return "";
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			int seed;
			switch (chars[0] & 0xff) {
				case 0:
					seed = 248;
					break;
				case 1:
					seed = 205;
					break;
				case 2:
					seed = 73;
					break;
				case 3:
					seed = 139;
					break;
				case 4:
					seed = 21;
					break;
				case 5:
					seed = 5;
					break;
				case 6:
					seed = 220;
					break;
				case 7:
					seed = 191;
					break;
				case 8:
					seed = 189;
					break;
				case 9:
					seed = 88;
					break;
				case 10:
					seed = 137;
					break;
				case 11:
					seed = 218;
					break;
				case 12:
					seed = 223;
					break;
				case 13:
					seed = 168;
					break;
				case 14:
					seed = 62;
					break;
				case 15:
					seed = 163;
					break;
				case 16:
					seed = 42;
					break;
				case 17:
					seed = 34;
					break;
				case 18:
					seed = 117;
					break;
				case 19:
					seed = 48;
					break;
				case 20:
					seed = 245;
					break;
				case 21:
					seed = 160;
					break;
				case 22:
					seed = 89;
					break;
				case 23:
					seed = 90;
					break;
				case 24:
					seed = 83;
					break;
				case 25:
					seed = 252;
					break;
				case 26:
					seed = 153;
					break;
				case 27:
					seed = 38;
					break;
				case 28:
					seed = 71;
					break;
				case 29:
					seed = 155;
					break;
				case 30:
					seed = 76;
					break;
				case 31:
					seed = 7;
					break;
				case 32:
					seed = 4;
					break;
				case 33:
					seed = 99;
					break;
				case 34:
					seed = 228;
					break;
				case 35:
					seed = 195;
					break;
				case 36:
					seed = 192;
					break;
				case 37:
					seed = 209;
					break;
				case 38:
					seed = 240;
					break;
				case 39:
					seed = 176;
					break;
				case 40:
					seed = 112;
					break;
				case 41:
					seed = 215;
					break;
				case 42:
					seed = 95;
					break;
				case 43:
					seed = 164;
					break;
				case 44:
					seed = 70;
					break;
				case 45:
					seed = 166;
					break;
				case 46:
					seed = 31;
					break;
				case 47:
					seed = 30;
					break;
				case 48:
					seed = 80;
					break;
				case 49:
					seed = 221;
					break;
				case 50:
					seed = 128;
					break;
				case 51:
					seed = 77;
					break;
				case 52:
					seed = 246;
					break;
				case 53:
					seed = 115;
					break;
				case 54:
					seed = 194;
					break;
				case 55:
					seed = 46;
					break;
				case 56:
					seed = 161;
					break;
				case 57:
					seed = 39;
					break;
				case 58:
					seed = 253;
					break;
				case 59:
					seed = 22;
					break;
				case 60:
					seed = 86;
					break;
				case 61:
					seed = 129;
					break;
				case 62:
					seed = 3;
					break;
				case 63:
					seed = 18;
					break;
				case 64:
					seed = 23;
					break;
				case 65:
					seed = 64;
					break;
				case 66:
					seed = 151;
					break;
				case 67:
					seed = 61;
					break;
				case 68:
					seed = 201;
					break;
				case 69:
					seed = 52;
					break;
				case 70:
					seed = 37;
					break;
				case 71:
					seed = 1;
					break;
				case 72:
					seed = 241;
					break;
				case 73:
					seed = 50;
					break;
				case 74:
					seed = 116;
					break;
				case 75:
					seed = 154;
					break;
				case 76:
					seed = 121;
					break;
				case 77:
					seed = 122;
					break;
				case 78:
					seed = 118;
					break;
				case 79:
					seed = 102;
					break;
				case 80:
					seed = 75;
					break;
				case 81:
					seed = 197;
					break;
				case 82:
					seed = 66;
					break;
				case 83:
					seed = 206;
					break;
				case 84:
					seed = 124;
					break;
				case 85:
					seed = 186;
					break;
				case 86:
					seed = 15;
					break;
				case 87:
					seed = 67;
					break;
				case 88:
					seed = 156;
					break;
				case 89:
					seed = 199;
					break;
				case 90:
					seed = 207;
					break;
				case 91:
					seed = 171;
					break;
				case 92:
					seed = 222;
					break;
				case 93:
					seed = 152;
					break;
				case 94:
					seed = 32;
					break;
				case 95:
					seed = 138;
					break;
				case 96:
					seed = 126;
					break;
				case 97:
					seed = 19;
					break;
				case 98:
					seed = 57;
					break;
				case 99:
					seed = 198;
					break;
				case 100:
					seed = 13;
					break;
				case 101:
					seed = 106;
					break;
				case 102:
					seed = 69;
					break;
				case 103:
					seed = 249;
					break;
				case 104:
					seed = 158;
					break;
				case 105:
					seed = 79;
					break;
				case 106:
					seed = 65;
					break;
				case 107:
					seed = 190;
					break;
				case 108:
					seed = 94;
					break;
				case 109:
					seed = 82;
					break;
				case 110:
					seed = 16;
					break;
				case 111:
					seed = 213;
					break;
				case 112:
					seed = 254;
					break;
				case 113:
					seed = 54;
					break;
				case 114:
					seed = 236;
					break;
				case 115:
					seed = 237;
					break;
				case 116:
					seed = 91;
					break;
				case 117:
					seed = 29;
					break;
				case 118:
					seed = 184;
					break;
				case 119:
					seed = 55;
					break;
				case 120:
					seed = 183;
					break;
				case 121:
					seed = 165;
					break;
				case 122:
					seed = 229;
					break;
				case 123:
					seed = 255;
					break;
				case 124:
					seed = 145;
					break;
				case 125:
					seed = 0;
					break;
				case 126:
					seed = 100;
					break;
				case 127:
					seed = 27;
					break;
				case 128:
					seed = 232;
					break;
				case 129:
					seed = 242;
					break;
				case 130:
					seed = 35;
					break;
				case 131:
					seed = 210;
					break;
				case 132:
					seed = 59;
					break;
				case 133:
					seed = 51;
					break;
				case 134:
					seed = 40;
					break;
				case 135:
					seed = 17;
					break;
				case 136:
					seed = 103;
					break;
				case 137:
					seed = 47;
					break;
				case 138:
					seed = 133;
					break;
				case 139:
					seed = 81;
					break;
				case 140:
					seed = 114;
					break;
				case 141:
					seed = 202;
					break;
				case 142:
					seed = 45;
					break;
				case 143:
					seed = 36;
					break;
				case 144:
					seed = 169;
					break;
				case 145:
					seed = 26;
					break;
				case 146:
					seed = 93;
					break;
				case 147:
					seed = 175;
					break;
				case 148:
					seed = 110;
					break;
				case 149:
					seed = 167;
					break;
				case 150:
					seed = 144;
					break;
				case 151:
					seed = 217;
					break;
				case 152:
					seed = 149;
					break;
				case 153:
					seed = 135;
					break;
				case 154:
					seed = 172;
					break;
				case 155:
					seed = 140;
					break;
				case 156:
					seed = 231;
					break;
				case 157:
					seed = 239;
					break;
				case 158:
					seed = 131;
					break;
				case 159:
					seed = 130;
					break;
				case 160:
					seed = 187;
					break;
				case 161:
					seed = 203;
					break;
				case 162:
					seed = 226;
					break;
				case 163:
					seed = 127;
					break;
				case 164:
					seed = 43;
					break;
				case 165:
					seed = 113;
					break;
				case 166:
					seed = 251;
					break;
				case 167:
					seed = 214;
					break;
				case 168:
					seed = 6;
					break;
				case 169:
					seed = 142;
					break;
				case 170:
					seed = 111;
					break;
				case 171:
					seed = 235;
					break;
				case 172:
					seed = 101;
					break;
				case 173:
					seed = 136;
					break;
				case 174:
					seed = 208;
					break;
				case 175:
					seed = 14;
					break;
				case 176:
					seed = 204;
					break;
				case 177:
					seed = 107;
					break;
				case 178:
					seed = 181;
					break;
				case 179:
					seed = 85;
					break;
				case 180:
					seed = 104;
					break;
				case 181:
					seed = 74;
					break;
				case 182:
					seed = 92;
					break;
				case 183:
					seed = 108;
					break;
				case 184:
					seed = 12;
					break;
				case 185:
					seed = 238;
					break;
				case 186:
					seed = 143;
					break;
				case 187:
					seed = 180;
					break;
				case 188:
					seed = 109;
					break;
				case 189:
					seed = 147;
					break;
				case 190:
					seed = 49;
					break;
				case 191:
					seed = 132;
					break;
				case 192:
					seed = 173;
					break;
				case 193:
					seed = 123;
					break;
				case 194:
					seed = 157;
					break;
				case 195:
					seed = 177;
					break;
				case 196:
					seed = 211;
					break;
				case 197:
					seed = 159;
					break;
				case 198:
					seed = 98;
					break;
				case 199:
					seed = 233;
					break;
				case 200:
					seed = 41;
					break;
				case 201:
					seed = 250;
					break;
				case 202:
					seed = 224;
					break;
				case 203:
					seed = 141;
					break;
				case 204:
					seed = 174;
					break;
				case 205:
					seed = 96;
					break;
				case 206:
					seed = 200;
					break;
				case 207:
					seed = 185;
					break;
				case 208:
					seed = 134;
					break;
				case 209:
					seed = 44;
					break;
				case 210:
					seed = 212;
					break;
				case 211:
					seed = 28;
					break;
				case 212:
					seed = 125;
					break;
				case 213:
					seed = 188;
					break;
				case 214:
					seed = 247;
					break;
				case 215:
					seed = 227;
					break;
				case 216:
					seed = 234;
					break;
				case 217:
					seed = 87;
					break;
				case 218:
					seed = 2;
					break;
				case 219:
					seed = 20;
					break;
				case 220:
					seed = 219;
					break;
				case 221:
					seed = 193;
					break;
				case 222:
					seed = 216;
					break;
				case 223:
					seed = 9;
					break;
				case 224:
					seed = 120;
					break;
				case 225:
					seed = 243;
					break;
				case 226:
					seed = 24;
					break;
				case 227:
					seed = 33;
					break;
				case 228:
					seed = 84;
					break;
				case 229:
					seed = 162;
					break;
				case 230:
					seed = 97;
					break;
				case 231:
					seed = 60;
					break;
				case 232:
					seed = 244;
					break;
				case 233:
					seed = 25;
					break;
				case 234:
					seed = 178;
					break;
				case 235:
					seed = 105;
					break;
				case 236:
					seed = 68;
					break;
				case 237:
					seed = 230;
					break;
				case 238:
					seed = 182;
					break;
				case 239:
					seed = 56;
					break;
				case 240:
					seed = 170;
					break;
				case 241:
					seed = 225;
					break;
				case 242:
					seed = 78;
					break;
				case 243:
					seed = 72;
					break;
				case 244:
					seed = 196;
					break;
				case 245:
					seed = 11;
					break;
				case 246:
					seed = 119;
					break;
				case 247:
					seed = 10;
					break;
				case 248:
					seed = 179;
					break;
				case 249:
					seed = 58;
					break;
				case 250:
					seed = 150;
					break;
				case 251:
					seed = 146;
					break;
				case 252:
					seed = 63;
					break;
				case 253:
					seed = 53;
					break;
				case 254:
					seed = 8;
					break;
				default:
					seed = 148;
					break;
			}
			int evenKey = (key & 0xff) - seed;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((key & 0xffff) >>> 8) - seed;
			if (oddKey < 0) {
				oddKey += 256;
			}
			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] = (char) (chars[i] ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
				} else {
					chars[i] = (char) (chars[i] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
				}
			}
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}

	static {
		String[] strings = new String[24];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char partLength = '\u0011';
		int position = -1;
		outer:
		while (true) {
			if (dataLength == 0) {
				encodedStrings = strings;
				decodedStrings = new String[24];
				break;
			}
			int key = 29;
			position++;
			String part = data.substring(position, position + partLength);
			int mode = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int i = 0;
				do {
					int salt;
					switch (i % 7) {
						case 0:
							salt = 106;
							break;
						case 1:
							salt = 94;
							break;
						case 2:
							salt = 117;
							break;
						case 3:
							salt = 39;
							break;
						case 4:
							salt = 34;
							break;
						case 5:
							salt = 14;
							break;
						default:
							salt = 40;
							break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ salt));
					i++;
				} while (chars.length > i);
				String decoded = new String(chars).intern();
				switch (mode) {
					case 0:
						strings[count++] = decoded;
						if ((position += partLength) < dataLength) {
							partLength = data.charAt(position);
							break;
						}
						encodedStrings = strings;
						decodedStrings = new String[24];
						break outer;
					default:
						strings[count++] = decoded;
						if ((position += partLength) < dataLength) {
							partLength = data.charAt(position);
							continue outer;
						}
						data = "";
						dataLength = "".length();
						partLength = '\u0006';
						position = -1;
						break;
				}
				key = 67;
				position++;
				part = data.substring(position, position + partLength);
				mode = 0;
			}
		}
	}
}
