/*
 * Holds what every drawn graphic shares: start time and showing duration on the editor's timeline,
 * animation in and out flags, selection and editing state, drag handles and observable style
 * properties. Subclasses build child shapes and hand them to the register, apply and bind helpers,
 * which between them bind each shape's fill, stroke, width, dashes, opacity and shadow to these
 * properties. For playback, the editor timeline calls addToTimeline, which adds key frames that
 * hide and show the graphic, and addFadeToTimeline can add opacity fades. A listener on the
 * animation status shows the graphic fully again once stopped, and registerUndoable hands the
 * shared properties to the editor's undo and redo.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset;
import com.renrerex.drawfx.toolbars.PresetView;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableNumberValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.paint.Color;
import javafx.scene.shape.Path;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineJoin;
import javafx.util.Duration;

/**
 * Base of every drawn graphic: its timing on the editor's timeline, selection, handles and style.
 * The style applies to the child shapes; the group's own opacity, scale and visibility are left to
 * the subclasses and handlers.
 */
public abstract class Graphic<G extends Graphic<G, P>, P extends Preset<G>> extends Group {

    public enum Type {
        TEXT, BEAM, LINE, CURVED_LINE, PEN_LINE, LINKED_CIRCLES, RECTANGLE, OVAL, POLYGON
    }

    /**
     * Shared by every graphic since it is static: setFlag stores it and getStopMarker returns it.
     */
    private static String stopMarker;

    private final Editor editor;
    private final Type type;

    /**
     * The timeline last passed to addToTimeline, open to subclasses; it stays set after the editor
     * timeline drops its own reference.
     */
    protected Timeline playbackTimeline;

    /**
     * Start of the graphic on the editor's timeline; together with showingDuration it fixes when
     * the graphic disappears.
     */
    private final ObjectProperty<Duration> time = new SimpleObjectProperty<>(this, "time", Duration.ZERO);
    /**
     * Five seconds by default; added to time it gives getAnimateOutEndTime.
     */
    private final ObjectProperty<Duration> showingDuration = new SimpleObjectProperty<>(this, "showingDuration", Duration.seconds(5));
    private final BooleanProperty animateIn = new SimpleBooleanProperty(this, "animateIn");
    private final BooleanProperty animateOut = new SimpleBooleanProperty(this, "animateOut");
    private final ObjectProperty<Duration> animateInDuration = new SimpleObjectProperty<>(this, "animateInDuration", Duration.seconds(0.5));
    private final ObjectProperty<Duration> animateOutDuration = new SimpleObjectProperty<>(this, "animateOutDuration", Duration.seconds(0.5));

    /**
     * Separate from the editor timeline's own status. Handles hide while it is not stopped, and
     * the listener in the constructor shows the graphic again when it returns to stopped.
     */
    private final ObjectProperty<EditorTimeline.AnimationStatus> animationStatus =
            new SimpleObjectProperty<>(this, "animationStatus", EditorTimeline.AnimationStatus.STOPPED);
    /**
     * True while seeking or playing; handles bind to its negation so they hide during playback.
     */
    private final BooleanBinding playingOrSeeking = animationStatus.isNotEqualTo(EditorTimeline.AnimationStatus.STOPPED);

    private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected");
    /**
     * Handles are on by default, so they appear as soon as the graphic is selected.
     */
    private final BooleanProperty showHandles = new SimpleBooleanProperty(this, "showHandles", true);
    private final BooleanProperty editing = new SimpleBooleanProperty(this, "editing");
    /**
     * A plain field, so nothing is notified when it changes.
     */
    private boolean complete = true;

    private final ObjectProperty<Color> fill = new SimpleObjectProperty<>(this, "fill", Defaults.GraphicDefaults.defaultFillColor);
    private final ObjectProperty<Color> stroke = new SimpleObjectProperty<>(this, "stroke", Defaults.GraphicDefaults.defaultStrokeColor);
    private final DoubleProperty strokeWidth = new SimpleDoubleProperty(this, "strokeWidth", Defaults.GraphicDefaults.defaultStrokeWidth);
    /**
     * In percent; registerNode turns it into a 0 to 1 opacity.
     */
    private final IntegerProperty nodeOpacity = new SimpleIntegerProperty(this, "nodeOpacity", 100);
    private final ObjectProperty<Color> shadowColor = new SimpleObjectProperty<>(this, "shadowColor", Defaults.GraphicDefaults.defaultShadowColor);
    private final DoubleProperty shadowOffsetX = new SimpleDoubleProperty(this, "shadowOffsetX", -2);
    private final DoubleProperty shadowOffsetY = new SimpleDoubleProperty(this, "shadowOffsetY", 3);
    private final BooleanProperty showShadow = new SimpleBooleanProperty(this, "showShadow", true);
    private final BooleanProperty showGradient = new SimpleBooleanProperty(this, "showGradient", true);
    /**
     * Dash lengths copied into every shape styled by applyShapeStyle; updateStrokeDashes refills
     * it.
     */
    private final ObservableList<Double> nodeStrokeDashes = FXCollections.observableArrayList();

    // a drop shadow following the shadow properties, null while shadows are off
    private final ObjectBinding<Effect> shadowEffect;

    /**
     * Runs before any subclass constructor body, so shadowEffect and the listeners exist by the
     * time subclasses style their shapes.
     */
    protected Graphic(Editor editor, Type type) {
        this.editor = editor;
        this.type = type;

        Observable scale = editor.getGraphicsArea().graphicScaleProperty();
        // Rebuilt whenever a shadow property changes. Radius 0 leaves the shadow unblurred and
        // spread 1 makes it a solid copy, shifted by the shadow offsets.
        shadowEffect = Bindings.createObjectBinding(() -> {
            if (!isShowShadow()) {
                return null;
            }
            DropShadow shadow = new DropShadow(0, getShadowOffsetX(), getShadowOffsetY(), getShadowColor());
            shadow.setSpread(1);
            return shadow;
        }, showShadow, shadowColor, shadowOffsetX, shadowOffsetY);

        // Dash lengths are recomputed when the stroke width or the area's scale changes, so dashed
        // styles can stay in proportion to the drawn line.
        InvalidationListener dashes = o -> updateStrokeDashes();
        strokeWidth.addListener(dashes);
        // Held weakly so the graphics area's scale property does not keep this graphic reachable;
        // strokeWidth, owned by the graphic, keeps the listener alive.
        scale.addListener(new WeakInvalidationListener(dashes));

        // the timeline may have hidden or faded the graphic; show it again once stopped
        animationStatus.addListener(o -> {
            if (!isPlayingOrSeeking()) {
                // Hiding key frames may have left visible false at the stopped time, so it is set
                // back here.
                setVisible(true);
                // A bound opacity cannot be set and setting it would throw, so graphics that bind
                // their opacity keep it as bound.
                if (!opacityProperty().isBound()) {
                    setOpacity(1);
                }
            }
        });
    }

    public Editor getEditor() {
        return editor;
    }

    public Type getType() {
        return type;
    }

    /*
     * Timing
     */

    public Duration getTime() {
        return time.get();
    }

    public ObjectProperty<Duration> timeProperty() {
        return time;
    }

    public void setTime(Duration time) {
        this.time.set(time);
    }

    public Duration getShowingDuration() {
        return showingDuration.get();
    }

    public ObjectProperty<Duration> showingDurationProperty() {
        return showingDuration;
    }

    public void setShowingDuration(Duration showingDuration) {
        this.showingDuration.set(showingDuration);
    }

    public boolean isAnimateIn() {
        return animateIn.get();
    }

    public BooleanProperty animateInProperty() {
        return animateIn;
    }

    public void setAnimateIn(boolean animateIn) {
        this.animateIn.set(animateIn);
    }

    public boolean isAnimateOut() {
        return animateOut.get();
    }

    public BooleanProperty animateOutProperty() {
        return animateOut;
    }

    public void setAnimateOut(boolean animateOut) {
        this.animateOut.set(animateOut);
    }

    public Duration getAnimateInDuration() {
        return animateInDuration.get();
    }

    public ObjectProperty<Duration> animateInDurationProperty() {
        return animateInDuration;
    }

    public void setAnimateInDuration(Duration animateInDuration) {
        this.animateInDuration.set(animateInDuration);
    }

    public Duration getAnimateOutDuration() {
        return animateOutDuration.get();
    }

    public ObjectProperty<Duration> animateOutDurationProperty() {
        return animateOutDuration;
    }

    public void setAnimateOutDuration(Duration animateOutDuration) {
        this.animateOutDuration.set(animateOutDuration);
    }

    /**
     * When the graphic appears; the animation in starts here.
     */
    public Duration getAnimateInStartTime() {
        return getTime();
    }

    /**
     * When the animation in ends; the start time when the graphic does not animate in.
     */
    public Duration getAnimateInEndTime() {
        // Example: time 2 s with a 0.5 s animation in gives 2.5 s.
        return isAnimateIn() ? getTime().add(getAnimateInDuration()) : getTime();
    }

    /**
     * When the animation out starts; the end time when the graphic does not animate out.
     */
    public Duration getAnimateOutStartTime() {
        // Example: time 2 s and showing duration 5 s end at 7 s; with a 0.5 s animation out, the
        // animation out starts at 6.5 s.
        return isAnimateOut() ? getAnimateOutEndTime().subtract(getAnimateOutDuration()) : getAnimateOutEndTime();
    }

    /**
     * When the graphic disappears.
     */
    public Duration getAnimateOutEndTime() {
        return getTime().add(getShowingDuration());
    }

    /*
     * Animation
     */

    public ObjectProperty<EditorTimeline.AnimationStatus> animationStatusProperty() {
        return animationStatus;
    }

    public BooleanExpression playingOrSeekingProperty() {
        return playingOrSeeking;
    }

    public boolean isPlayingOrSeeking() {
        return playingOrSeeking.get();
    }

    /**
     * Adds the key frames that show the graphic from its time for its showing duration.
     */
    public void addToTimeline(Timeline timeline) {
        playbackTimeline = timeline;
        // At time zero no hiding frame is added, so the graphic is visible from the start.
        if (getTime().greaterThan(Duration.ZERO)) {
            timeline.getKeyFrames().add(new KeyFrame(Duration.ZERO, new KeyValue(visibleProperty(), false)));
        }
        timeline.getKeyFrames().add(new KeyFrame(getTime(), new KeyValue(visibleProperty(), true)));
        Duration end = getAnimateOutEndTime();
        // A graphic that ends at or after the drawing's duration gets no hiding frame and stays
        // visible to the end. With a 10 s drawing and an end of 7 s, it hides at 7 s.
        if (end.lessThan(editor.getEditorTimeline().getDuration())) {
            timeline.getKeyFrames().add(new KeyFrame(end, new KeyValue(visibleProperty(), false)));
        }
    }

    /**
     * Adds key frames that fade the graphic in and out, for graphics without an animation of their
     * own.
     */
    void addFadeToTimeline(Timeline timeline) {
        // Opacity runs 0, 1, 1, 0 at the in start, in end, out start and out end; a flag that is
        // off makes its ramp zero length with both values 1. With time 2 s, both animations 0.5 s
        // and 5 s showing, it fades in from 2 s to 2.5 s and out from 6.5 s to 7 s.
        timeline.getKeyFrames().addAll(
                new KeyFrame(getAnimateInStartTime(), new KeyValue(opacityProperty(), isAnimateIn() ? 0 : 1)),
                new KeyFrame(getAnimateInEndTime(), new KeyValue(opacityProperty(), 1)),
                new KeyFrame(getAnimateOutStartTime(), new KeyValue(opacityProperty(), 1)),
                new KeyFrame(getAnimateOutEndTime(), new KeyValue(opacityProperty(), isAnimateOut() ? 0 : 1)));
    }

    /*
     * State
     */

    public boolean isSelected() {
        return selected.get();
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public boolean isShowHandles() {
        return showHandles.get();
    }

    public BooleanProperty showHandlesProperty() {
        return showHandles;
    }

    public void setShowHandles(boolean showHandles) {
        this.showHandles.set(showHandles);
    }

    public BooleanProperty editingProperty() {
        return editing;
    }

    public boolean isEditing() {
        return editing.get();
    }

    public void startEdit() {
        editing.set(true);
    }

    public void commitEdit() {
        editing.set(false);
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /*
     * Style
     */

    public Color getFill() {
        return fill.get();
    }

    public ObjectProperty<Color> fillProperty() {
        return fill;
    }

    public void setFill(Color fill) {
        this.fill.set(fill);
    }

    public Color getStroke() {
        return stroke.get();
    }

    public ObjectProperty<Color> strokeProperty() {
        return stroke;
    }

    public void setStroke(Color stroke) {
        this.stroke.set(stroke);
    }

    public Double getStrokeWidth() {
        return strokeWidth.get();
    }

    public DoubleProperty strokeWidthProperty() {
        return strokeWidth;
    }

    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth.set(strokeWidth);
    }

    /**
     * The opacity of the drawn shapes in percent, 0 to 100.
     */
    public int getNodeOpacity() {
        return nodeOpacity.get();
    }

    public IntegerProperty nodeOpacityProperty() {
        return nodeOpacity;
    }

    public void setNodeOpacity(int nodeOpacity) {
        this.nodeOpacity.set(nodeOpacity);
    }

    public Color getShadowColor() {
        return shadowColor.get();
    }

    public ObjectProperty<Color> shadowColorProperty() {
        return shadowColor;
    }

    public void setShadowColor(Color shadowColor) {
        this.shadowColor.set(shadowColor);
    }

    public double getShadowOffsetX() {
        return shadowOffsetX.get();
    }

    public DoubleProperty shadowOffsetXProperty() {
        return shadowOffsetX;
    }

    public void setShadowOffsetX(double shadowOffsetX) {
        this.shadowOffsetX.set(shadowOffsetX);
    }

    public double getShadowOffsetY() {
        return shadowOffsetY.get();
    }

    public DoubleProperty shadowOffsetYProperty() {
        return shadowOffsetY;
    }

    public void setShadowOffsetY(double shadowOffsetY) {
        this.shadowOffsetY.set(shadowOffsetY);
    }

    public boolean isShowShadow() {
        return showShadow.get();
    }

    public BooleanProperty showShadowProperty() {
        return showShadow;
    }

    public void setShowShadow(boolean showShadow) {
        this.showShadow.set(showShadow);
    }

    public boolean isShowGradient() {
        return showGradient.get();
    }

    public BooleanProperty showGradientProperty() {
        return showGradient;
    }

    public void setShowGradient(boolean showGradient) {
        this.showGradient.set(showGradient);
    }

    public ObservableList<Double> getNodeStrokeDashes() {
        return nodeStrokeDashes;
    }

    /**
     * Sets the stroke dashes for the current style; solid by default.
     */
    protected void updateStrokeDashes() {
        nodeStrokeDashes.clear();
    }

    public void refreshGraphic() {
        // Here refreshing only recomputes the dashes; overrides can redraw more.
        updateStrokeDashes();
    }

    /*
     * Node helpers
     */

    /**
     * Lets the node follow the graphic's opacity.
     */
    protected void registerNode(Node node) {
        // Example: a node opacity of 40 gives the node 0.4. Once bound, the node's opacity can no
        // longer be set directly.
        node.opacityProperty().bind(nodeOpacity.divide(100.0));
    }

    /**
     * Registers a shape styled by the subclass itself: opacity and shadow.
     */
    protected void registerShapeNode(Shape shape) {
        // Unlike applyShapeStyle, colours, width and dashes are left to the caller, but the shadow
        // effect is bound.
        applyEffects(shape);
        bindShadow(shape);
    }

    /**
     * Fills and strokes the shape in the graphic's colours unless the subclass has bound them
     * already, with the graphic's stroke width, dashes and opacity.
     */
    protected void applyShapeStyle(Shape shape) {
        // Bindings made before this call are kept. A subclass can bind a derived fill first, as
        // BeamGraphic's ellipse does with its gradient, and still get the rest of the style.
        if (!shape.fillProperty().isBound()) {
            shape.fillProperty().bind(fill);
        }
        if (!shape.strokeProperty().isBound()) {
            shape.strokeProperty().bind(stroke);
        }
        if (!shape.strokeWidthProperty().isBound()) {
            bindOutlineWidth(shape);
        }
        // The shape's dash array follows every later change to nodeStrokeDashes.
        Bindings.bindContent(shape.getStrokeDashArray(), nodeStrokeDashes);
        // Only opacity is bound here; the shadow comes from bindShadow or registerShapeNode.
        applyEffects(shape);
    }

    /**
     * Styles a line path: unfilled, stroked with the graphic's width and opacity.
     */
    protected void applyPathStyle(Path path) {
        // A null fill keeps the open path from being filled between its ends.
        path.setFill(null);
        // Round joins keep sharp corners of the path from drawing long spikes.
        path.setStrokeLineJoin(StrokeLineJoin.ROUND);
        bindOutlineWidth(path);
        applyEffects(path);
    }

    protected void applyEffects(Shape shape) {
        registerNode(shape);
    }

    /**
     * Binds the stroke width to the graphic's stroke width times the factor, scaled to the area.
     */
    protected void bindLineWidth(Shape shape, double factor) {
        // Example: stroke width 2, factor 1.5 and area scale 2 give 6; a change to the width or
        // the scale updates it.
        shape.strokeWidthProperty().bind(Bindings.createDoubleBinding(
                () -> getStrokeWidth() * factor * editor.getGraphicsArea().getGraphicScale(),
                strokeWidth, editor.getGraphicsArea().graphicScaleProperty()));
    }

    protected void bindOutlineWidth(Shape shape) {
        bindLineWidth(shape, 1);
    }

    void bindShadow(Node node) {
        // From here on the node's effect follows shadowEffect and is null while shadows are off.
        node.effectProperty().bind(shadowEffect);
    }

    /*
     * Handles
     */

    protected DragHandle createDragHandle(ObservableNumberValue x, ObservableNumberValue y, DragHandle.Modifier modifier) {
        // The three overloads fill in NONE as the position and PRIMARY as the type where these are
        // not given.
        return createResizeHandle(x, y, modifier, DragHandle.DragHandlePosition.NONE, DragHandle.DragHandleType.PRIMARY);
    }

    protected DragHandle createDragHandle(ObservableNumberValue x, ObservableNumberValue y, DragHandle.Modifier modifier,
            DragHandle.DragHandleType type) {
        return createResizeHandle(x, y, modifier, DragHandle.DragHandlePosition.NONE, type);
    }

    protected DragHandle createDragHandle(ObservableNumberValue x, ObservableNumberValue y, DragHandle.Modifier modifier,
            DragHandle.DragHandlePosition position) {
        return createResizeHandle(x, y, modifier, position, DragHandle.DragHandleType.PRIMARY);
    }

    /**
     * Creates a handle at x, y and adds it to the graphic; dragging it calls the modifier.
     */
    protected DragHandle createResizeHandle(ObservableNumberValue x, ObservableNumberValue y, DragHandle.Modifier modifier,
            DragHandle.DragHandlePosition position, DragHandle.DragHandleType type) {
        DragHandle handle = new DragHandle(this, x, y, modifier, position, type);
        // Handles show only while the graphic is selected, handles are switched on and the
        // timeline is stopped.
        handle.visibleProperty().bind(selected.and(showHandles).and(playingOrSeeking.not()));
        // As a child of this group, the handle draws above the shapes added before it.
        getChildren().add(handle);
        return handle;
    }

    /**
     * Creates a handle that moves the target node.
     */
    protected DragHandle createMoveHandle(ObservableNumberValue x, ObservableNumberValue y, DragHandle.Modifier modifier,
            Node target) {
        DragHandle handle = createDragHandle(x, y, modifier);
        handle.setCursor(javafx.scene.Cursor.MOVE);
        return handle;
    }

    /*
     * Editing
     */

    public ContextMenu getMenu() {
        // A new, empty menu on each call.
        return new ContextMenu();
    }

    protected abstract ObservableList<P> getPresets();

    protected abstract PresetView createPresetView(int index, P preset);

    /**
     * The views of the presets of this kind of graphic, for the tool bars.
     */
    public List<PresetView> createPresetViews() {
        List<PresetView> views = new ArrayList<>();
        ObservableList<P> presets = getPresets();
        // Each view gets its preset's position in the list along with the preset.
        for (int i = 0; i < presets.size(); i++) {
            views.add(createPresetView(i, presets.get(i)));
        }
        return views;
    }

    public abstract Graphic duplicate();

    /**
     * Moves the graphic by deltaX, deltaY inside an area of the given size.
     */
    public abstract void move(double deltaX, double deltaY, double areaWidth, double areaHeight);

    /**
     * Copies timing and style to the other graphic.
     */
    public void copyPropertiesTo(Graphic other) {
        // Geometry, dashes, selection and subclass properties are not copied; the duplicate
        // methods set geometry and their own properties after this call.
        other.setTime(getTime());
        other.setShowingDuration(getShowingDuration());
        other.setAnimateIn(isAnimateIn());
        other.setAnimateInDuration(getAnimateInDuration());
        other.setAnimateOut(isAnimateOut());
        other.setAnimateOutDuration(getAnimateOutDuration());
        other.setFill(getFill());
        other.setStroke(getStroke());
        other.setStrokeWidth(getStrokeWidth());
        other.setNodeOpacity(getNodeOpacity());
        other.setShadowColor(getShadowColor());
        other.setShadowOffsetX(getShadowOffsetX());
        other.setShadowOffsetY(getShadowOffsetY());
        other.setShowShadow(isShowShadow());
        other.setShowGradient(isShowGradient());
    }

    public void copySettingsTo(Graphic other) {
        // Copies the same set as copyPropertiesTo here.
        copyPropertiesTo(other);
    }

    /**
     * Registers the common properties with the editor's undo and redo.
     */
    protected void registerUndoable() {
        // Selection, handle display, editing and completeness are not registered here.
        editor.registerPropertyForUndoRedo(time);
        editor.registerPropertyForUndoRedo(showingDuration);
        editor.registerPropertyForUndoRedo(animateIn);
        editor.registerPropertyForUndoRedo(animateInDuration);
        editor.registerPropertyForUndoRedo(animateOut);
        editor.registerPropertyForUndoRedo(animateOutDuration);
        editor.registerPropertyForUndoRedo(fill);
        editor.registerPropertyForUndoRedo(stroke);
        editor.registerPropertyForUndoRedo(strokeWidth);
        editor.registerPropertyForUndoRedo(nodeOpacity);
        editor.registerPropertyForUndoRedo(shadowColor);
        editor.registerPropertyForUndoRedo(shadowOffsetX);
        editor.registerPropertyForUndoRedo(shadowOffsetY);
        editor.registerPropertyForUndoRedo(showShadow);
        editor.registerPropertyForUndoRedo(showGradient);
    }

    protected void registerUndoProperties() {
        // Same as registerUndoable; overrides of registerUndoable also run through it.
        registerUndoable();
    }

    public static String getStopMarker() {
        return stopMarker;
    }

    public static void setFlag(String marker) {
        // Replaces the marker for all graphics at once.
        stopMarker = marker;
    }
}
