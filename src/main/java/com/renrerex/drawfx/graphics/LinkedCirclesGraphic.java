/*
 * Draws a polyline through the graphic's points with an ellipse around each point, plus
 * drop-shadow copies of both, and animates them on the editor timeline. The points come from the
 * base class. A list listener keeps one CircleGroup per point in circles, at the same index, and
 * rebuilds the line after every change. updateClip then cuts each ellipse's area out of the line
 * so the line stops at the circle edges. path and shadowPath show the whole line; animatedPath and
 * animatedShadowPath show a growing prefix of an interpolated copy, pathElements, whose length is
 * animationCounter. addToTimeline either fades the whole node (ALL_AT_ONCE) or scales the circles
 * in turn while the line grows (ONE_BY_ONE).
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults.LinkedCirclesDefaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.Messages;
import com.renrerex.drawfx.model.Preset.LinkedCirclesPreset;
import com.renrerex.drawfx.model.UserPreferences;
import com.renrerex.drawfx.toolbars.PresetView.LinkedCirclesPresetView;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.paint.Color;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

public class LinkedCirclesGraphic extends MultiLineGraphicBase<LinkedCirclesGraphic, LinkedCirclesPreset> implements
        LinkedCirclesDefaults {

    /**
     * The full connecting line, stroked in the fill colour; shown in ALL_AT_ONCE mode or whenever
     * the editor is neither playing nor seeking.
     */
    private final Path path;
    /**
     * Copy of path's elements, offset by the shadow offsets and stroked in the shadow colour; it
     * is hidden and shown under the same conditions as path, and also needs showShadow.
     */
    private final Path shadowPath;
    /**
     * Holds the first animationCounter elements of pathElements, so the line appears to grow
     * during ONE_BY_ONE playback; it is visible exactly when path is not.
     */
    private final Path animatedPath;
    private final Path animatedShadowPath;
    /**
     * One shared listener instance, so it can be removed and added again without duplicates; it is
     * registered on every circle's radii and on the timeline's current time, and it rebuilds all
     * four clips.
     */
    private final InvalidationListener clipUpdateListener = observable -> updateClip();
    /**
     * Interpolated copy of path's elements, filled by interpolatePath; animationCounter selects
     * how many of them the animated paths show.
     */
    private final ObservableList<PathElement> pathElements = FXCollections.observableArrayList();
    /**
     * One CircleGroup per point, kept at the same index as getPoints(); many loops index both
     * lists together, so the two must stay the same length and order.
     */
    private List<CircleGroup> circles = new ArrayList<>();
    /**
     * New radii read from preferences are multiplied by this, and radii written back to
     * preferences are divided by it, so the stored size does not depend on the scale. Changing it
     * does not resize existing circles.
     */
    private double backgroundScale = 1.0;
    /**
     * Drives the node's opacity, but only while playing or seeking in ALL_AT_ONCE mode; see the
     * opacity binding in the constructor.
     */
    private final DoubleProperty animatedOpacity = new SimpleDoubleProperty(this, decodeString(-4845, 22693));
    /**
     * ONE_BY_ONE keyframes can leave the ellipses scaled when the timeline stops. This listener
     * restores scale 1 on all three ellipses of every circle, because updateClip reads the current
     * scale when it sizes each hole in the line.
     */
    private final InvalidationListener timelineStatusListener = observable -> {
        if (playbackTimeline.getStatus().equals(Animation.Status.STOPPED)) {
            circles.forEach(circle -> {
                circle.mainEllipse.setScaleX(1.0);
                circle.mainEllipse.setScaleY(1.0);
                circle.gradientEllipse.setScaleX(1.0);
                circle.gradientEllipse.setScaleY(1.0);
                circle.shadowEllipse.setScaleX(1.0);
                circle.shadowEllipse.setScaleY(1.0);
            });
            // Need to then reset the clip after animations are complete
            updateClip();
        }
    };
    /**
     * Scale-in window of the last ellipse passed to addEllipseKeyFrames. Each call overwrites it,
     * so after a full ONE_BY_ONE build it belongs to the last point's shadow ellipse.
     */
    Duration animationStart;
    Duration animationEnd;
    /**
     * Number of pathElements shown by the animated paths. The timeline interpolates it from 0 up
     * to the element count, and addAnimationCounterListener copies that prefix on every change.
     */
    private final IntegerProperty animationCounter = new SimpleIntegerProperty();
    /**
     * Chooses which addToTimeline branch runs, and feeds the visibility and opacity bindings set
     * up in the constructor.
     */
    public final ObjectProperty<AnimationType> animationType = new SimpleObjectProperty<>(this,
            decodeString(-4848, 1884), AnimationType.ONE_BY_ONE);
    /**
     * Raw entries produced by the static block; decodeString reads them by index.
     */
    private static final String[] ENCODED_STRINGS;
    /**
     * Cache with the same size and index as ENCODED_STRINGS; decodeString decodes each slot at
     * most once.
     */
    private static final String[] DECODED_STRINGS;

    // Unpacks the masked string table used by decodeString
    static {
        // Cuts the packed text into chunks. The first chunk is 15 characters long, and each later
        // chunk's length is read from the character just after the previous chunk.
        String[] strings = new String[5];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 15;
        int position = -1;
        // Each character is XORed with this key combined with a salt; the salt cycles by position
        // through the seven cases below.
        int key = 60;
        boolean lastPart = false;
        while (packedLength > 0) {
            // Starting at -1, this step puts the first chunk at index 0; on later passes it steps
            // past the length character read at the end of the previous pass.
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int j = 0;
            do {
                int salt;
                switch (j % 7) {
                    case 0:
                        salt = 33;
                        break;
                    case 1:
                        salt = 44;
                        break;
                    case 2:
                        salt = 24;
                        break;
                    case 3:
                        salt = 74;
                        break;
                    case 4:
                        salt = 113;
                        break;
                    case 5:
                        salt = 20;
                        break;
                    default:
                        salt = 51;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ salt));
                j++;
            } while (j < chars.length);
            // Every decoded chunk takes the next slot in order, so slot numbers follow chunk order
            // across both packed texts.
            strings[count++] = new String(chars).intern();
            // Moves past the chunk just read; if text remains, the character there gives the next
            // chunk's length.
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            // Both packed texts are used: after the first one runs out, the block switches to the
            // second with its own first length and key, and this flag ends the loop after the
            // second.
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = 13;
            position = -1;
            key = 95;
            lastPart = true;
        }
        ENCODED_STRINGS = strings;
        DECODED_STRINGS = new String[5];
    }

    /**
     * Sets the style defaults, creates the four paths with their colour, visibility, dash and
     * width bindings, and wires the point and animation listeners.
     */
    public LinkedCirclesGraphic(Editor editor) {
        super(editor, Type.LINKED_CIRCLES);
        path = new Path();
        shadowPath = new Path();
        animatedPath = new Path();
        animatedShadowPath = new Path();

        getStyleClass().add(decodeString(-4846, -19262));

        // Manually set default shadow offset values
        setShadowOffsetX(-1.0);
        setShadowOffsetY(2.0);
        // Manually override class defaults
        setLineStyle(defaultLinkedCirclesLineStyle);
        setNodeOpacity(100);
        setAnimationType(defaultLinkedCirclesAnimationType);
        setStrokeWidth(2.0);
        setFill(defaultLinkedCirclesColor);
        setShowGradient(true);
        setShowShadow(true);
        setAnimateIn(true);
        setAnimateOut(false);
        setAnimateInDuration(Duration.seconds(1.0));

        // With pickOnBounds off, clicks only hit the drawn stroke and not the path's whole
        // bounding box. BUTT caps end the stroke exactly at its end points.
        path.setPickOnBounds(false);
        path.setStrokeLineCap(StrokeLineCap.BUTT);
        path.strokeProperty().bind(fillProperty());
        // In ALL_AT_ONCE mode the static line stays visible and the whole node fades instead; in
        // ONE_BY_ONE mode it is hidden during playback so the growing animatedPath takes its
        // place.
        path.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> getAnimationType().equals(AnimationType.ALL_AT_ONCE) || !isPlayingOrSeeking(),
                animationTypeProperty(), playingOrSeekingProperty()));

        shadowPath.setPickOnBounds(false);
        shadowPath.setStrokeLineCap(StrokeLineCap.BUTT);
        shadowPath.strokeProperty().bind(shadowColorProperty());
        shadowPath.translateXProperty().bind(shadowOffsetXProperty());
        shadowPath.translateYProperty().bind(shadowOffsetYProperty());
        // The same rule as for path, but it also requires showShadow, so turning the shadow off
        // hides this path in every mode.
        shadowPath.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> getAnimationType().equals(AnimationType.ALL_AT_ONCE) && isShowShadow()
                        || !isPlayingOrSeeking() && isShowShadow(),
                animationTypeProperty(), showShadowProperty(), playingOrSeekingProperty()));

        animatedPath.setPickOnBounds(false);
        animatedPath.setStrokeLineCap(StrokeLineCap.BUTT);
        animatedPath.strokeProperty().bind(fillProperty());
        // The exact opposite of path's visibility, so exactly one of the two lines shows at any
        // time.
        animatedPath.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> !getAnimationType().equals(AnimationType.ALL_AT_ONCE) && isPlayingOrSeeking(),
                animationTypeProperty(), playingOrSeekingProperty()));

        animatedShadowPath.setPickOnBounds(false);
        animatedShadowPath.setStrokeLineCap(StrokeLineCap.BUTT);
        animatedShadowPath.strokeProperty().bind(shadowColorProperty());
        animatedShadowPath.translateXProperty().bind(shadowOffsetXProperty());
        animatedShadowPath.translateYProperty().bind(shadowOffsetYProperty());
        animatedShadowPath.visibleProperty().bind(Bindings.createBooleanBinding(
                () -> !getAnimationType().equals(AnimationType.ALL_AT_ONCE) && isPlayingOrSeeking()
                        && isShowShadow(),
                animationTypeProperty(), showShadowProperty(), playingOrSeekingProperty()));

        // All four dash arrays mirror the list that updateStrokeDashes fills, so a dash change
        // reaches every path at once.
        Bindings.bindContent(path.getStrokeDashArray(), getNodeStrokeDashes());
        Bindings.bindContent(shadowPath.getStrokeDashArray(), getNodeStrokeDashes());
        Bindings.bindContent(animatedPath.getStrokeDashArray(), getNodeStrokeDashes());
        Bindings.bindContent(animatedShadowPath.getStrokeDashArray(), getNodeStrokeDashes());

        bindLineWidth(path, 2.0);
        bindLineWidth(shadowPath, 2.0);
        bindLineWidth(animatedPath, 2.0);
        bindLineWidth(animatedShadowPath, 2.0);
        applyEffects(path);
        applyEffects(shadowPath);
        applyEffects(animatedPath);
        applyEffects(animatedShadowPath);

        // Opacity follows animatedOpacity only while playing or seeking in ALL_AT_ONCE mode, and
        // stays 1.0 otherwise. Because it is bound, code must change animatedOpacity and not call
        // setOpacity.
        opacityProperty().bind(
                Bindings.createDoubleBinding(() -> isPlayingOrSeeking()
                        && getAnimationType().equals(AnimationType.ALL_AT_ONCE) ?
                        getAnimatedOpacity() : 1.0, animatedOpacityProperty(), playingOrSeekingProperty(),
                        animationTypeProperty()));

        // Keeps circles in step with the points list. An addition builds a circle at the index
        // where the change starts, and a removal drops the circle at that index; after any change,
        // including a replacement, the line is rebuilt.
        getPoints().addListener((ListChangeListener<MyPoint2D>) c -> {
            while (c.next()) {
                if (c.wasReplaced()) {
                    // Replaced points are ignored; existing circles are changed through their handles.
                } else if (c.wasAdded()) {
                    addCircle(c.getFrom());
                } else if (c.wasRemoved()) {
                    // Just remove the one circle
                    removeCircle(c.getFrom());
                }
            }
            updatePath();
        });

        refreshGraphic();

        // Later children are drawn on top, so the static line covers its shadow and both static
        // paths cover the animated ones. Ellipses added later by addCircle are drawn above all the
        // paths.
        getChildren().addAll(
                animatedShadowPath, animatedPath, shadowPath, path
        );

        refreshGraphic();
        addAnimationCounterListener();

        var timeline = editor.getEditorTimeline();
        // When the editor timeline is not stopped and the mode is ONE_BY_ONE, this snapshots
        // path's current elements and subdivides them, giving the counter-driven animated paths
        // many small steps to reveal.
        animationStatusProperty().addListener(observable -> {
            if (!timeline.getAnimationStatus().equals(EditorTimeline.AnimationStatus.STOPPED)
                    && getAnimationType().equals(AnimationType.ONE_BY_ONE)) {
                pathElements.setAll(path.getElements());
                interpolatePath(pathElements);
            }
        });
    }

    /**
     * Reads the first circle's live radius; with no circles it returns 70, and
     * getFirstCircleRadiusY returns 25.
     */
    public double getFirstCircleRadiusX() {
        if (circles.isEmpty()) {
            return 70;
        }
        return circles.get(0).radiusX.get();
    }

    public double getFirstCircleRadiusY() {
        if (circles.isEmpty()) {
            return 25;
        }
        return circles.get(0).radiusY.get();
    }

    /**
     * Does nothing when there are no circles. Otherwise the ellipse, its handles and the clip
     * follow through their bindings to this property.
     */
    public void setFirstCircleRadiusX(double radius) {
        if (circles.isEmpty()) {
            return;
        }
        circles.get(0).radiusX.set(radius);
    }

    public void setFirstCircleRadiusY(double radius) {
        if (circles.isEmpty()) {
            return;
        }
        circles.get(0).radiusY.set(radius);
    }

    @Override
    protected void updateStrokeDashes() {
        if (getLineStyle() == LineStyle.DASHED) {
            getNodeStrokeDashes().setAll(getDashSize() * 2.0, getDashSize() * 2.0);
        } else {
            getNodeStrokeDashes().clear();
        }
    }

    /**
     * Builds fresh circles for the current points using the preference radii, then overwrites the
     * radii by index. There must be at least as many points as states, or circles.get fails; the
     * clip is rebuilt once more after all radii are set.
     */
    public void applyEllipseStatesAfterLoading(List<EllipseState> ellipseStates) {
        rebuildCircles();
        for (int i = 0; i < ellipseStates.size(); i++) {
            CircleGroup circle = circles.get(i);
            circle.radiusX.set(ellipseStates.get(i).getRadiusX());
            circle.radiusY.set(ellipseStates.get(i).getRadiusY());
        }
        updateClip();
    }

    /**
     * Returns each circle's live EllipseState object, one per point in point order, so later edits
     * to the graphic show up in the returned states.
     */
    public List<EllipseState> retrieveEllipseStatesForSaving() {
        List<EllipseState> states = new ArrayList<>();
        for (int i = 0; i < getPoints().size(); i++) {
            states.add(circles.get(i).state);
        }
        return states;
    }

    /**
     * Builds four corner resize handles for one ellipse. Each corner is bound to center plus or
     * minus radius, so the handles follow moves and resizes without any further code.
     */
    protected List<DragHandle> createDragHandles(Ellipse mainEllipse, EllipseState state) {
        // Get the bounding box of the ellipse
        ReadOnlyDoubleWrapper ellipseUpperLeftY = new ReadOnlyDoubleWrapper();
        ReadOnlyDoubleWrapper ellipseUpperRightY = new ReadOnlyDoubleWrapper();
        ReadOnlyDoubleWrapper ellipseLowerRightY = new ReadOnlyDoubleWrapper();
        ReadOnlyDoubleWrapper ellipseLowerLeftY = new ReadOnlyDoubleWrapper();

        ellipseUpperLeftY.bind(mainEllipse.centerYProperty().subtract(state.radiusY));
        ellipseUpperRightY.bind(mainEllipse.centerYProperty().subtract(state.radiusY));
        ellipseLowerRightY.bind(mainEllipse.centerYProperty().add(state.radiusY));
        ellipseLowerLeftY.bind(mainEllipse.centerYProperty().add(state.radiusY));

        ReadOnlyDoubleWrapper ellipseUpperLeftX = new ReadOnlyDoubleWrapper();
        ReadOnlyDoubleWrapper ellipseUpperRightX = new ReadOnlyDoubleWrapper();
        ReadOnlyDoubleWrapper ellipseLowerRightX = new ReadOnlyDoubleWrapper();
        ReadOnlyDoubleWrapper ellipseLowerLeftX = new ReadOnlyDoubleWrapper();

        ellipseUpperLeftX.bind(mainEllipse.centerXProperty().subtract(state.radiusX));
        ellipseUpperRightX.bind(mainEllipse.centerXProperty().add(state.radiusX));
        ellipseLowerRightX.bind(mainEllipse.centerXProperty().add(state.radiusX));
        ellipseLowerLeftX.bind(mainEllipse.centerXProperty().subtract(state.radiusX));

        UserPreferences preferences = getEditor().getUserPreferences();

        // A drag changes the radius by the full delta, and the ellipse grows around its fixed
        // center. For example, dragging this upper-left corner by deltaX -10 raises radiusX by 10.
        // Radii never go below 5.
        var dragHandleUpperLeft = createResizeHandle(ellipseUpperLeftX, ellipseUpperLeftY, (deltaX, deltaY, event) -> {
            state.radiusX.set(Math.max(5.0, state.radiusX.get() - deltaX));
            state.radiusY.set(Math.max(5.0, state.radiusY.get() - deltaY));
            // The new size, divided by backgroundScale, is stored in preferences. With radius 40
            // and scale 2 this stores 20, so the next circle at scale 2 again gets 40.
            preferences.setLinkedCirclesRadiusX(state.getRadiusX() / backgroundScale);
            preferences.setLinkedCirclesRadiusY(state.getRadiusY() / backgroundScale);
        }, DragHandle.DragHandlePosition.UPPER_LEFT, DragHandle.DragHandleType.PRIMARY);
        // Upper-right corner: moving right (positive deltaX) widens, and moving up (negative
        // deltaY) heightens.
        var dragHandleUpperRight = createResizeHandle(ellipseUpperRightX, ellipseUpperRightY, (deltaX, deltaY, event) -> {
            state.radiusX.set(Math.max(5.0, state.radiusX.get() + deltaX));
            state.radiusY.set(Math.max(5.0, state.radiusY.get() - deltaY));
            preferences.setLinkedCirclesRadiusX(state.getRadiusX() / backgroundScale);
            preferences.setLinkedCirclesRadiusY(state.getRadiusY() / backgroundScale);
        }, DragHandle.DragHandlePosition.UPPER_RIGHT, DragHandle.DragHandleType.PRIMARY);
        // Lower-right corner: positive deltas grow both radii.
        var dragHandleLowerRight = createResizeHandle(ellipseLowerRightX, ellipseLowerRightY, (deltaX, deltaY, event) -> {
            state.radiusX.set(Math.max(5.0, state.radiusX.get() + deltaX));
            state.radiusY.set(Math.max(5.0, state.radiusY.get() + deltaY));
            preferences.setLinkedCirclesRadiusX(state.getRadiusX() / backgroundScale);
            preferences.setLinkedCirclesRadiusY(state.getRadiusY() / backgroundScale);
        }, DragHandle.DragHandlePosition.LOWER_RIGHT, DragHandle.DragHandleType.PRIMARY);
        // Lower-left corner: moving left widens, and moving down heightens.
        var dragHandleLowerLeft = createResizeHandle(ellipseLowerLeftX, ellipseLowerLeftY, (deltaX, deltaY, event) -> {
            state.radiusX.set(Math.max(5.0, state.radiusX.get() - deltaX));
            state.radiusY.set(Math.max(5.0, state.radiusY.get() + deltaY));
            preferences.setLinkedCirclesRadiusX(state.getRadiusX() / backgroundScale);
            preferences.setLinkedCirclesRadiusY(state.getRadiusY() / backgroundScale);
        }, DragHandle.DragHandlePosition.LOWER_LEFT, DragHandle.DragHandleType.PRIMARY);

        dragHandleUpperLeft.setCursor(Cursor.NW_RESIZE);
        dragHandleUpperRight.setCursor(Cursor.NE_RESIZE);
        dragHandleLowerRight.setCursor(Cursor.SE_RESIZE);
        dragHandleLowerLeft.setCursor(Cursor.SW_RESIZE);

        // Raising the handles keeps them above nodes added earlier, so they can still be grabbed.
        dragHandleUpperLeft.toFront();
        dragHandleUpperRight.toFront();
        dragHandleLowerRight.toFront();
        dragHandleLowerLeft.toFront();

        // The list order is upper-left, upper-right, lower-left, lower-right. addCircle then
        // appends the move handle as the fifth entry.
        List<DragHandle> dragHandles = new ArrayList<>();
        dragHandles.add(dragHandleUpperLeft);
        dragHandles.add(dragHandleUpperRight);
        dragHandles.add(dragHandleLowerLeft);
        dragHandles.add(dragHandleLowerRight);
        return dragHandles;
    }

    /**
     * Keeps the fill's RGB and fixes alpha at 0.2, so the circle interior stays see-through while
     * its stroke uses the full fill colour.
     */
    private Color getFadedFill() {
        var fill = getFill();
        return new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 0.2);
    }

    @Override
    public ContextMenu getMenu() {
        var menu = super.getMenu();
        ObservableList<MyPoint2D> points = getPoints();
        if (points.size() < 2) {
            return menu;
        }

        var deletePointsMenu = new Menu(Messages.get(decodeString(-4841, 1795)));
        for (int i = 0; i < points.size(); i++) {
            final int index = i;
            var ellipse = circles.get(i).mainEllipse;
            // Hovering an entry pulses the matching circle. Each pass takes 500 ms and fades from
            // 1.0 to 0.01 while scaling to 2.0; the cycle count of -1 is Animation.INDEFINITE, and
            // auto-reverse plays each pass backwards.
            var fadeTransition = new FadeTransition(Duration.millis(500), ellipse);
            fadeTransition.setCycleCount(-1);
            fadeTransition.setAutoReverse(true);
            fadeTransition.setFromValue(1.0);
            fadeTransition.setToValue(0.01);
            // Add a scale transition and group it with the fade transition
            var scaleTransition = new ScaleTransition(Duration.millis(500), ellipse);
            scaleTransition.setCycleCount(-1);
            scaleTransition.setAutoReverse(true);
            scaleTransition.setFromX(1.0);
            scaleTransition.setFromY(1.0);
            scaleTransition.setToX(2.0);
            scaleTransition.setToY(2.0);
            ParallelTransition pt = new ParallelTransition(fadeTransition, scaleTransition);
            var point = points.get(i);
            var deleteLabel = new Label(Messages.get(decodeString(-4847, 20697)) + (i + 1));
            deleteLabel.hoverProperty().addListener(observable -> {
                if (deleteLabel.isHover()) {
                    // The opacity is unbound first because the fade transition has to write it,
                    // and JavaFX will not set a bound property.
                    ellipse.opacityProperty().unbind();
                    pt.play();
                } else {
                    // On leaving, the pulse stops, the scale is reset by hand, and applyEffects is
                    // run on the ellipse again.
                    pt.stop();
                    ellipse.setScaleX(1.0);
                    ellipse.setScaleY(1.0);
                    applyEffects(ellipse);
                }
            });
            var deleteOption = new CustomMenuItem(deleteLabel);
            // Removes the captured point object, not an index, so the entry still hits the right
            // point if the list changed after the menu was built; the points listener then removes
            // the circle.
            deleteOption.setOnAction(event -> {
                getPoints().remove(point);
            });
            deletePointsMenu.getItems().add(deleteOption);
        }
        menu.getItems().add(deletePointsMenu);
        return menu;
    }

    /**
     * Removes every circle's nodes and handles, then builds one circle per current point; circles
     * starts empty, so each addCircle call appends.
     */
    private void rebuildCircles() {
        circles.forEach(c -> {
            getChildren().removeAll(c.shadowEllipse, c.mainEllipse, c.gradientEllipse);
            getChildren().removeAll(c.handles);
        });
        circles.clear();
        for (int i = 0; i < getPoints().size(); i++) {
            addCircle(i);
        }
    }

    /**
     * Removes the circle's three ellipses and handles from the scene and then from the list. Later
     * circles move down by one, matching the shifted points.
     */
    private void removeCircle(int index) {
        var circle = circles.get(index);
        getChildren().removeAll(circle.shadowEllipse, circle.mainEllipse, circle.gradientEllipse);
        getChildren().removeAll(circle.handles);
        circles.remove(index);
    }

    /**
     * Affects only circles created later and radii written to preferences from then on.
     */
    public void setBackgroundScale(double scale) {
        this.backgroundScale = scale;
    }

    /**
     * Creates the three ellipses and five handles for the point at this index. Its own center
     * properties are the source of truth, and they write back into the point.
     */
    private void addCircle(int index) {
        var point = getPoints().get(index);
        DoubleProperty centerX = new SimpleDoubleProperty(point.getX());
        DoubleProperty centerY = new SimpleDoubleProperty(point.getY());
        // The point is looked up again on each change, since its index can shift after removals.
        // If it is no longer in the list (-1), nothing is written.
        centerX.addListener(observable -> {
            int pointIndex = getPoints().indexOf(point);
            if (pointIndex != -1) {
                getPoints().get(pointIndex).setX(centerX.get());
                updatePath();
            }
        });
        centerY.addListener(observable -> {
            int pointIndex = getPoints().indexOf(point);
            if (pointIndex != -1) {
                getPoints().get(pointIndex).setY(centerY.get());
                updatePath();
            }
        });

        // The preference radius is raised to at least 10 before scaling: a stored 4 at scale 1.5
        // gives max(10, 4) * 1.5 = 15.
        var state = new EllipseState();
        state.setRadiusX(Math.max(10.0, getEditor().getUserPreferences().getLinkedCirclesRadiusX()) *
                backgroundScale);
        state.setRadiusY(Math.max(10.0, getEditor().getUserPreferences().getLinkedCirclesRadiusY()) *
                backgroundScale);
        // Any radius change, from a handle or a loaded state, rebuilds the clip so the line stays
        // cut at the new edge.
        state.radiusX.addListener(clipUpdateListener);
        state.radiusY.addListener(clipUpdateListener);
        final Ellipse mainEllipse = new Ellipse();
        mainEllipse.fillProperty().bind(Bindings.createObjectBinding(this::getFadedFill, fillProperty(),
                showGradientProperty()));
        mainEllipse.strokeProperty().bind(fillProperty());
        mainEllipse.centerXProperty().bind(Bindings.createDoubleBinding(centerX::get, mainEllipse.strokeWidthProperty(),
                centerX));
        mainEllipse.centerYProperty().bind(Bindings.createDoubleBinding(centerY::get, mainEllipse.strokeWidthProperty(),
                centerY));
        mainEllipse.radiusXProperty().bind(state.radiusX);
        mainEllipse.radiusYProperty().bind(state.radiusY);

        mainEllipse.setMouseTransparent(false);
        // The gradient ellipse is drawn on top with no fill and is not mouse-transparent-free:
        // clicks pass through it to the main ellipse. It is shifted up by half the stroke width,
        // and its X radius is reduced by half the stroke width.
        final Ellipse gradientEllipse = new Ellipse();
        gradientEllipse.setFill(Color.TRANSPARENT);
        gradientEllipse.strokeProperty().bind(fillProperty());
        gradientEllipse.centerXProperty().bind(Bindings.createDoubleBinding(centerX::get,
                mainEllipse.strokeWidthProperty(), centerX));
        gradientEllipse.centerYProperty().bind(Bindings.createDoubleBinding(
                () -> centerY.get() - mainEllipse.getStrokeWidth() / 2.0,
                mainEllipse.strokeWidthProperty(), centerY));
        gradientEllipse.radiusXProperty()
                .bind(state.radiusX.subtract(mainEllipse.strokeWidthProperty().divide(2)));
        // The Y radius is reduced by half the stroke width, truncated to an int, for widths 1 to
        // 5. A width of 2.7 truncates to 2 and gives radiusY - 1.0; widths below 1 or of 6 and
        // above leave radiusY unchanged.
        gradientEllipse.radiusYProperty()
                .bind(Bindings.createDoubleBinding(() -> {
                    switch (Double.valueOf(mainEllipse.getStrokeWidth()).intValue()) {
                        case 1 -> {
                            return state.radiusY.get() - 0.5;
                        }
                        case 2 -> {
                            return state.radiusY.get() - 1.0;
                        }
                        case 3 -> {
                            return state.radiusY.get() - 1.5;
                        }
                        case 4 -> {
                            return state.radiusY.get() - 2.0;
                        }
                        case 5 -> {
                            return state.radiusY.get() - 2.5;
                        }
                        default -> {
                            return state.radiusY.get();
                        }
                    }
                }, state.radiusY, mainEllipse.strokeWidthProperty()));
        gradientEllipse.setVisible(isShowGradient());
        gradientEllipse.setMouseTransparent(true);

        // The shadow ellipse has the main ellipse's radii, is offset by the shadow offsets, and
        // takes clicks like the main ellipse.
        final Ellipse shadowEllipse = new Ellipse();
        shadowEllipse.setFill(Color.TRANSPARENT);
        shadowEllipse.strokeProperty().bind(shadowColorProperty());
        shadowEllipse.centerXProperty().bind(
                Bindings.createDoubleBinding(() -> centerX.get() + getShadowOffsetX(),
                        mainEllipse.strokeWidthProperty(), shadowOffsetXProperty(), centerX));
        shadowEllipse.centerYProperty().bind(
                Bindings.createDoubleBinding(() -> centerY.get() + getShadowOffsetY(),
                        mainEllipse.strokeWidthProperty(), shadowOffsetYProperty(), centerY));
        shadowEllipse.radiusXProperty().bind(state.radiusX);
        shadowEllipse.radiusYProperty().bind(state.radiusY);
        shadowEllipse.setVisible(isShowShadow());
        shadowEllipse.setMouseTransparent(false);

        showGradientProperty().addListener(observable -> gradientEllipse.setVisible(isShowGradient()));
        showShadowProperty().addListener(observable -> shadowEllipse.setVisible(isShowShadow()));

        bindOutlineWidth(mainEllipse);
        bindOutlineWidth(gradientEllipse);
        bindOutlineWidth(shadowEllipse);

        applyEffects(mainEllipse);
        applyEffects(gradientEllipse);
        applyEffects(shadowEllipse);

        // The order is shadow, then main, then gradient, so the gradient outline sits on top and
        // the shadow underneath.
        getChildren().addAll(shadowEllipse, mainEllipse, gradientEllipse);

        List<DragHandle> dragHandles = createDragHandles(mainEllipse, state);
        // Dragging the move handle changes centerX and centerY. Their listeners update the point
        // and rebuild the line, and the ellipse bindings move the ellipses.
        var pointDragHandle = createMoveHandle(centerX, centerY, (deltaX, deltaY, event) -> {
            centerX.set(centerX.get() + deltaX);
            centerY.set(centerY.get() + deltaY);
        }, mainEllipse);
        dragHandles.add(pointDragHandle);

        // Only the circle for the last point hands its move handle to the callback, and only if
        // one is set.
        if (index == getPoints().size() - 1 && getOnLastHandleChanged() != null) {
            getOnLastHandleChanged().accept(pointDragHandle);
        }

        var circleGroup = new CircleGroup(this);
        circleGroup.mainEllipse = mainEllipse;
        circleGroup.shadowEllipse = shadowEllipse;
        circleGroup.gradientEllipse = gradientEllipse;
        circleGroup.handles = dragHandles;
        circleGroup.state = state;
        circleGroup.centerX = centerX;
        circleGroup.centerY = centerY;
        circleGroup.radiusX = state.radiusX;
        circleGroup.radiusY = state.radiusY;

        // An index past the end appends; any other index replaces the entry already there.
        if (index >= circles.size()) {
            circles.add(circleGroup);
        } else {
            circles.set(index, circleGroup);
        }
    }


    /**
     * Rebuilds the line as MoveTo for the first point and LineTo for each later one; three points
     * give MoveTo, LineTo, LineTo. The shadow path then receives the same elements.
     */
    private void updatePath() {
        path.getElements().clear();
        ObservableList<MyPoint2D> points = getPoints();
        for (MyPoint2D point2D : points) {
            if (path.getElements().isEmpty()) {
                path.getElements().add(new MoveTo(point2D.getX(), point2D.getY()));
            } else {
                path.getElements().add(new LineTo(point2D.getX(), point2D.getY()));
            }
        }
        if (points.size() > 1) {
            // Only want to update the clip IF there are at least two points to draw a line between.
            updateClip();
        }

        shadowPath.getElements().setAll(path.getElements());
    }

    // Clips the lines so they are not drawn inside the circles
    private void updateClip() {
        // The clip starts as a black rectangle bound to this node's layout bounds. It is built
        // anew on each call.
        ReadOnlyObjectProperty<Bounds> boundsProperty = layoutBoundsProperty();
        Rectangle region = new Rectangle();
        region.setManaged(false);

        // Bind the Rectangle's properties to the Bounds properties
        region.layoutXProperty().bind(Bindings.createDoubleBinding(() ->
                boundsProperty.get().getMinX(), boundsProperty));
        region.layoutYProperty().bind(Bindings.createDoubleBinding(() ->
                boundsProperty.get().getMinY(), boundsProperty));
        region.widthProperty().bind(Bindings.createDoubleBinding(() ->
                boundsProperty.get().getWidth(), boundsProperty));
        region.heightProperty().bind(Bindings.createDoubleBinding(() ->
                boundsProperty.get().getHeight(), boundsProperty));
        region.setFill(Color.BLACK);

        // Each path gets its own clip shape, because a JavaFX node can serve as the clip of only
        // one node. Shape.subtract returns a new shape and leaves its inputs unchanged.
        Shape pathClip = region;
        Shape shadowPathClip = region;
        Shape animatedPathClip = region;
        Shape animatedShadowPathClip = region;
        for (int i = 0; i < getPoints().size(); i++) {

            // Points with no circle yet are skipped, so no hole is cut for them.
            CircleGroup circle = circles.size() > i ? circles.get(i) : null;
            if (circle != null) {
                Ellipse mainEllipse = circle.mainEllipse;
                Ellipse ellipse = new Ellipse();
                ellipse.setStrokeWidth(mainEllipse.getStrokeWidth());
                // The radii are multiplied by the current scale, so during ONE_BY_ONE scaling the
                // hole shrinks and grows with the visible circle.
                ellipse.setRadiusX(mainEllipse.getRadiusX() * mainEllipse.getScaleX());
                ellipse.setRadiusY(mainEllipse.getRadiusY() * mainEllipse.getScaleY());
                ellipse.setCenterX(mainEllipse.getCenterX());
                ellipse.setCenterY(mainEllipse.getCenterY());
                ellipse.setFill(Color.BLACK);
                // Subtract the ellipse from the rectangle
                pathClip = Shape.subtract(pathClip, ellipse);
                shadowPathClip = Shape.subtract(shadowPathClip, ellipse);
                animatedPathClip = Shape.subtract(animatedPathClip, ellipse);
                animatedShadowPathClip = Shape.subtract(animatedShadowPathClip, ellipse);
            }
        }

        // Set the modified rectangle as the clipping path
        path.setClip(pathClip);
        shadowPath.setClip(shadowPathClip);
        animatedPath.setClip(animatedPathClip);
        animatedShadowPath.setClip(animatedShadowPathClip);
    }

    @Override
    public void move(double deltaX, double deltaY, double canvasWidth, double canvasHeight) {
        for (int i = 0; i < getPoints().size(); i++) {
            var circle = circles.get(i);
            circle.centerX.set(circle.centerX.get() + deltaX);
            circle.centerY.set(circle.centerY.get() + deltaY);
        }
    }

    /*
     * Animation
     * */

    public double getAnimatedOpacity() {
        return animatedOpacity.get();
    }

    public DoubleProperty animatedOpacityProperty() {
        return animatedOpacity;
    }

    public void setAnimatedOpacity(double animatedOpacity) {
        this.animatedOpacity.set(animatedOpacity);
    }

    @Override
    public void addToTimeline(Timeline timeline) {
        super.addToTimeline(timeline);
        if (getAnimationType().equals(AnimationType.ALL_AT_ONCE)) {
            addToTimelineAllAtOnce(timeline);
        } else {
            addToTimelineOneByOne(timeline);
        }
    }

    /**
     * Uses the size pathElements has at call time. The counter goes from 0 at animate-in start to
     * the full size at animate-in end, holds, and returns to 0 at animate-out end only if
     * animate-out is on.
     */
    public void addToTimelineAllAtOnce(Timeline timeline) {
        int maxValue = pathElements.size();
        KeyValue preAnimationValue = new KeyValue(animationCounter, 0);
        KeyValue startAnimationValue = new KeyValue(animationCounter, maxValue);
        KeyValue endAnimationValue = new KeyValue(animationCounter, maxValue);
        KeyValue postAnimationValue = new KeyValue(animationCounter, isAnimateOut() ? 0 : maxValue);
        KeyFrame preShowingKF = new KeyFrame(getAnimateInStartTime(), preAnimationValue);
        KeyFrame showingKF = new KeyFrame(getAnimateInEndTime(), startAnimationValue);
        KeyFrame hidingKF = new KeyFrame(getAnimateOutStartTime(), endAnimationValue);
        KeyFrame postShowingKF = new KeyFrame(getAnimateOutEndTime(), postAnimationValue);
        timeline.getKeyFrames().addAll(preShowingKF, showingKF, hidingKF, postShowingKF);

        // VISIBILITY ANIMATION
        setAnimatedOpacity(0.0);

        KeyValue preAnimationFade = new KeyValue(animatedOpacityProperty(),
                isAnimateIn() ? 0 : 1);
        KeyValue animationVisibleFade = new KeyValue(animatedOpacityProperty(), 1);
        KeyValue postAnimationVisibleFade = new KeyValue(animatedOpacityProperty(), 1);
        KeyValue postAnimationFadeOut = new KeyValue(animatedOpacityProperty(), isAnimateOut() ? 0 : 1);

        // Create key frames
        KeyFrame preAnimationFadeKF = new KeyFrame(getAnimateInStartTime(), preAnimationFade);
        KeyFrame postAnimationFadeKF = new KeyFrame(getAnimateOutStartTime(), postAnimationVisibleFade);
        KeyFrame animationFadeKF = new KeyFrame(getAnimateOutEndTime(), postAnimationFadeOut);
        KeyFrame animationEndFadeKF = new KeyFrame(getAnimateInEndTime(), animationVisibleFade);

        // Add key frames to the timeline
        timeline.getKeyFrames().addAll(preAnimationFadeKF, animationEndFadeKF, postAnimationFadeKF, animationFadeKF);
    }

    /**
     * Adds the counter frames that grow the line, then staggered scale frames for each circle's
     * three ellipses, and re-registers the two listeners. Removing each listener before adding it
     * keeps repeated calls from stacking duplicates.
     */
    public void addToTimelineOneByOne(Timeline timeline) {
        // Iterate over each point and add keyframes to the timeline
        int points = pathElements.size();

        // The clip follows the timeline's current time, so every frame re-cuts the line to the
        // circles' current scale.
        timeline.currentTimeProperty().removeListener(clipUpdateListener);
        timeline.currentTimeProperty().addListener(clipUpdateListener);
        KeyValue preAnimationValue = new KeyValue(animationCounter, 0);
        // After interpolation each segment holds 27 elements, so 3 points give 54. Over animate-in
        // the counter rises from 0 to 54, and the line appears in small steps.
        KeyValue startAnimationValue = new KeyValue(animationCounter, points);
        KeyValue endAnimationValue = new KeyValue(animationCounter, points);
        KeyValue postAnimationValue = new KeyValue(animationCounter, isAnimateOut() ? 0 : points);
        KeyFrame preShowingKF = new KeyFrame(getAnimateInStartTime(), preAnimationValue);
        KeyFrame showingKF = new KeyFrame(getAnimateInEndTime(), startAnimationValue);
        KeyFrame hidingKF = new KeyFrame(getAnimateOutStartTime(), endAnimationValue);
        KeyFrame postShowingKF = new KeyFrame(getAnimateOutEndTime(), postAnimationValue);
        timeline.getKeyFrames().addAll(preShowingKF, showingKF, hidingKF, postShowingKF);

        int totalPoints = getPoints().size();
        for (int pointIndex = 0; pointIndex < totalPoints; pointIndex++) {
            var circle = circles.get(pointIndex);
            addEllipseKeyFrames(pointIndex, circle.mainEllipse, timeline, totalPoints);
            addEllipseKeyFrames(pointIndex, circle.gradientEllipse, timeline, totalPoints);
            addEllipseKeyFrames(pointIndex, circle.shadowEllipse, timeline, totalPoints);
        }

        timeline.statusProperty().removeListener(timelineStatusListener);
        timeline.statusProperty().addListener(timelineStatusListener);
    }

    /**
     * Point i of n starts at getTime() + i * inDuration / (n - 1) and ends at getTime() +
     * showingDuration - i * outDuration / (n - 1). For n = 3 and a 1000 ms animate-in, starts fall
     * at 0, 500 and 1000 ms.
     */
    private void addEllipseKeyFrames(int pointIndex, Ellipse ellipse, Timeline timeline, int totalPoints) {
        DoubleProperty scaleX = ellipse.scaleXProperty();
        DoubleProperty scaleY = ellipse.scaleYProperty();
        Duration start = getTime();
        Duration end = getTime().add(getShowingDuration());
        // A single point gets no stagger, which also avoids dividing by zero.
        if (totalPoints > 1) {
            start = start.add(Duration.millis(pointIndex * (getAnimateInDuration().toMillis() / (totalPoints - 1))));
            // Later points finish earlier, so hiding runs from the last point back to the first.
            end = end.subtract(
                    Duration.millis(pointIndex * (getAnimateOutDuration().toMillis() / (totalPoints - 1))));
        }

        // Define key values for scaleX
        KeyValue fromX = new KeyValue(scaleX, isAnimateIn() ? 0 : 1);
        KeyValue toX1 = new KeyValue(scaleX, 1);
        KeyValue fromX1 = new KeyValue(scaleX, 1);
        KeyValue toX = new KeyValue(scaleX, isAnimateOut() ? 0 : 1);

        // Define key values for scaleY
        KeyValue fromY = new KeyValue(scaleY, isAnimateIn() ? 0 : 1);
        KeyValue toY1 = new KeyValue(scaleY, 1);
        KeyValue fromY1 = new KeyValue(scaleY, 1);
        KeyValue toY = new KeyValue(scaleY, isAnimateOut() ? 0 : 1);

        // Define key frames for scaleX and scaleY
        long delay = 200;
        animationStart = start;
        animationEnd = start.add(Duration.millis(delay));
        // Frames at the animate-in start and animate-out end hold the initial and final scale
        // outside the staggered window.
        KeyFrame startFadeKF = new KeyFrame(getAnimateInStartTime(), fromX, fromY);
        KeyFrame startShowingKF = new KeyFrame(start, fromX, fromY);
        KeyFrame endShowingDurationKF = new KeyFrame(start.add(Duration.millis(delay)), toX1, toY1);
        KeyFrame startHidingKF = new KeyFrame(end.subtract(Duration.millis(delay)), fromX1, fromY1);
        KeyFrame startHideDurationKF = new KeyFrame(end, toX, toY);
        KeyFrame endFadeKF = new KeyFrame(getAnimateOutEndTime(), toX, toY);

        // Add key frames to the timeline
        timeline.getKeyFrames().addAll(startFadeKF, startShowingKF, endShowingDurationKF, startHidingKF,
                startHideDurationKF, endFadeKF);
    }

    public boolean isDoingFancyStuffThatMakesAnImageDifferent(Duration time) {
        // True only between animationStart and animationEnd, both included. It is false before any
        // ONE_BY_ONE build, when both are still null.
        return animationStart != null && animationEnd != null && !time.lessThan(animationStart) && !time.greaterThan(
                animationEnd);
    }

    private void addAnimationCounterListener() {
        animationCounter.addListener(observable -> {
            // Both animated paths take the first animationCounter elements; the counter must not
            // exceed pathElements.size(), or subList throws.
            animatedPath.getElements().setAll(pathElements.subList(0, animationCounter.get()));
            animatedShadowPath.getElements().setAll(pathElements.subList(0, animationCounter.get()));
        });
    }

    /**
     * Replaces the list's contents in place with a subdivided line. updatePath only produces
     * MoveTo and LineTo, and those are the only element types read here. Fewer than two elements
     * leave the list as it was.
     */
    private void interpolatePath(ObservableList<PathElement> existingPoints) {
        if (existingPoints.isEmpty()) {
            return;
        }

        // Extract points from the existing path elements
        MyPoint2D[] points = new MyPoint2D[existingPoints.size()];
        for (int i = 0; i < existingPoints.size(); i++) {
            PathElement element = existingPoints.get(i);
            if (element instanceof MoveTo) {
                MoveTo moveTo = (MoveTo) element;
                points[i] = new MyPoint2D(moveTo.getX(), moveTo.getY());
            } else if (element instanceof LineTo) {
                LineTo lineTo = (LineTo) element;
                points[i] = new MyPoint2D(lineTo.getX(), lineTo.getY());
            }
        }

        // Ensure there are at least two points to interpolate
        if (points.length < 2) {
            return;
        }

        // The original elements are cleared only after their coordinates have been copied out.
        existingPoints.clear();
        List<MyPoint2D> interpolatedPoints = new ArrayList<>();
        for (int i = 0; i < points.length - 1; i++) {
            addInterpolatedPoints(points[i], points[i + 1], interpolatedPoints);
        }

        // Add the interpolated points to the path
        for (int i = 0; i < interpolatedPoints.size(); i++) {
            MyPoint2D point = interpolatedPoints.get(i);
            if (i == 0) {
                existingPoints.add(new MoveTo(point.getX(), point.getY()));
            } else {
                existingPoints.add(new LineTo(point.getX(), point.getY()));
            }
        }
    }

    /**
     * Splits one segment into 25 equal steps. From (0,0) to (50,100) each step is (2,4), giving
     * (0,0), (2,4), up to (50,100), and then end is added once more, so each segment contributes
     * 27 points.
     */
    private void addInterpolatedPoints(MyPoint2D start, MyPoint2D end,
            List<MyPoint2D> points) {
        double steps = 25.0;
        double deltaX = (end.getX() - start.getX()) / steps;
        double deltaY = (end.getY() - start.getY()) / steps;

        // Include the starting point
        points.add(start);
        for (int i = 1; i <= steps; i++) {
            double x = start.getX() + i * deltaX;
            double y = start.getY() + i * deltaY;
            points.add(new MyPoint2D(x, y));
        }
        // Ensure the end point is included
        points.add(end);
    }

    @Override
    public Graphic duplicate() {
        LinkedCirclesGraphic linkedCircles = new LinkedCirclesGraphic(getEditor());
        linkedCircles.setAnimationType(getAnimationType());
        copySettingsTo(linkedCircles);
        linkedCircles.restoreEllipseStates(retrieveEllipseStatesForSaving());
        return linkedCircles;
    }

    /**
     * Works like applyEllipseStatesAfterLoading, but without the final clip update. The graphic
     * must already hold at least as many points as there are states.
     */
    private void restoreEllipseStates(List<EllipseState> states) {
        rebuildCircles();
        for (int i = 0; i < states.size(); i++) {
            var state = states.get(i);
            var circleGroup = circles.get(i);
            circleGroup.radiusX.set(state.getRadiusX());
            circleGroup.radiusY.set(state.getRadiusY());
        }
    }

    @Override
    protected ObservableList<LinkedCirclesPreset> getPresets() {
        return getEditor().getUserPreferences().getLinkedCirclesPresets();
    }

    @Override
    protected LinkedCirclesPresetView createPresetView(int index, LinkedCirclesPreset preset) {
        return new LinkedCirclesPresetView(index, preset);
    }

    public AnimationType getAnimationType() {
        return animationType.get();
    }

    public ObjectProperty<AnimationType> animationTypeProperty() {
        return animationType;
    }

    public void setAnimationType(AnimationType animationType) {
        this.animationType.set(animationType);
    }

    /**
     * ONE_BY_ONE scales circles in turn and grows the line; ALL_AT_ONCE fades the whole graphic.
     */
    public enum AnimationType {
        ONE_BY_ONE, ALL_AT_ONCE
    }

    /**
     * Radii shared by a circle's ellipses and handles, which bind straight to these public
     * properties; both start at 70.
     */
    public static class EllipseState {

        public DoubleProperty radiusX = new SimpleDoubleProperty(70.0);
        public DoubleProperty radiusY = new SimpleDoubleProperty(70.0);

        public EllipseState() {

        }

        /**
         * Sets both radii at construction instead of the 70 defaults.
         */
        public EllipseState(double radiusX, double radiusY) {
            this.radiusX.set(radiusX);
            this.radiusY.set(radiusY);
        }

        public double getRadiusX() {
            return radiusX.get();
        }

        public double getRadiusY() {
            return radiusY.get();
        }

        public void setRadiusX(double radiusX) {
            this.radiusX.set(radiusX);
        }

        public void setRadiusY(double radiusY) {
            this.radiusY.set(radiusY);
        }
    }

    /**
     * id, after the XOR with the fixed constant, selects the slot and must land within the
     * five-entry tables. An empty slot returns an empty string; otherwise the decoded text is
     * built once and cached.
     */
    private static String decodeString(int id, int seed) {
        int index = (id ^ 0xffffed13) & 0xffff;
        if (ENCODED_STRINGS[index] == null) {
            return "";
        }
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            int mask;
            // The low byte of the first character chooses the mask from this table, and the mask
            // is subtracted from both seed bytes.
            switch (chars[0] & 0xff) {
                case 0: mask = 138; break;
                case 1: mask = 139; break;
                case 2: mask = 235; break;
                case 3: mask = 226; break;
                case 4: mask = 33; break;
                case 5: mask = 18; break;
                case 6: mask = 132; break;
                case 7: mask = 89; break;
                case 8: mask = 167; break;
                case 9: mask = 234; break;
                case 10: mask = 97; break;
                case 11: mask = 114; break;
                case 12: mask = 217; break;
                case 13: mask = 180; break;
                case 14: mask = 176; break;
                case 15: mask = 192; break;
                case 16: mask = 175; break;
                case 17: mask = 177; break;
                case 18: mask = 50; break;
                case 19: mask = 68; break;
                case 20: mask = 61; break;
                case 21: mask = 149; break;
                case 22: mask = 160; break;
                case 23: mask = 196; break;
                case 24: mask = 218; break;
                case 25: mask = 116; break;
                case 26: mask = 158; break;
                case 27: mask = 186; break;
                case 28: mask = 87; break;
                case 29: mask = 142; break;
                case 30: mask = 250; break;
                case 31: mask = 81; break;
                case 32: mask = 168; break;
                case 33: mask = 154; break;
                case 34: mask = 157; break;
                case 35: mask = 17; break;
                case 36: mask = 117; break;
                case 37: mask = 119; break;
                case 38: mask = 105; break;
                case 39: mask = 140; break;
                case 40: mask = 65; break;
                case 41: mask = 90; break;
                case 42: mask = 124; break;
                case 43: mask = 60; break;
                case 44: mask = 179; break;
                case 45: mask = 150; break;
                case 46: mask = 174; break;
                case 47: mask = 110; break;
                case 48: mask = 62; break;
                case 49: mask = 205; break;
                case 50: mask = 201; break;
                case 51: mask = 131; break;
                case 52: mask = 106; break;
                case 53: mask = 0; break;
                case 54: mask = 20; break;
                case 55: mask = 253; break;
                case 56: mask = 130; break;
                case 57: mask = 49; break;
                case 58: mask = 213; break;
                case 59: mask = 48; break;
                case 60: mask = 38; break;
                case 61: mask = 70; break;
                case 62: mask = 75; break;
                case 63: mask = 95; break;
                case 64: mask = 252; break;
                case 65: mask = 35; break;
                case 66: mask = 221; break;
                case 67: mask = 78; break;
                case 68: mask = 1; break;
                case 69: mask = 8; break;
                case 70: mask = 229; break;
                case 71: mask = 188; break;
                case 72: mask = 248; break;
                case 73: mask = 145; break;
                case 74: mask = 193; break;
                case 75: mask = 133; break;
                case 76: mask = 47; break;
                case 77: mask = 7; break;
                case 78: mask = 190; break;
                case 79: mask = 220; break;
                case 80: mask = 173; break;
                case 81: mask = 198; break;
                case 82: mask = 56; break;
                case 83: mask = 82; break;
                case 84: mask = 39; break;
                case 85: mask = 27; break;
                case 86: mask = 69; break;
                case 87: mask = 227; break;
                case 88: mask = 241; break;
                case 89: mask = 169; break;
                case 90: mask = 194; break;
                case 91: mask = 185; break;
                case 92: mask = 93; break;
                case 93: mask = 146; break;
                case 94: mask = 207; break;
                case 95: mask = 200; break;
                case 96: mask = 178; break;
                case 97: mask = 23; break;
                case 98: mask = 57; break;
                case 99: mask = 134; break;
                case 100: mask = 64; break;
                case 101: mask = 25; break;
                case 102: mask = 109; break;
                case 103: mask = 107; break;
                case 104: mask = 224; break;
                case 105: mask = 212; break;
                case 106: mask = 58; break;
                case 107: mask = 155; break;
                case 108: mask = 46; break;
                case 109: mask = 151; break;
                case 110: mask = 166; break;
                case 111: mask = 101; break;
                case 112: mask = 108; break;
                case 113: mask = 208; break;
                case 114: mask = 172; break;
                case 115: mask = 162; break;
                case 116: mask = 14; break;
                case 117: mask = 37; break;
                case 118: mask = 88; break;
                case 119: mask = 141; break;
                case 120: mask = 94; break;
                case 121: mask = 59; break;
                case 122: mask = 143; break;
                case 123: mask = 223; break;
                case 124: mask = 246; break;
                case 125: mask = 243; break;
                case 126: mask = 16; break;
                case 127: mask = 103; break;
                case 128: mask = 118; break;
                case 129: mask = 3; break;
                case 130: mask = 128; break;
                case 131: mask = 210; break;
                case 132: mask = 79; break;
                case 133: mask = 238; break;
                case 134: mask = 182; break;
                case 135: mask = 164; break;
                case 136: mask = 209; break;
                case 137: mask = 251; break;
                case 138: mask = 206; break;
                case 139: mask = 129; break;
                case 140: mask = 83; break;
                case 141: mask = 204; break;
                case 142: mask = 86; break;
                case 143: mask = 183; break;
                case 144: mask = 24; break;
                case 145: mask = 96; break;
                case 146: mask = 222; break;
                case 147: mask = 199; break;
                case 148: mask = 2; break;
                case 149: mask = 41; break;
                case 150: mask = 219; break;
                case 151: mask = 137; break;
                case 152: mask = 191; break;
                case 153: mask = 98; break;
                case 154: mask = 53; break;
                case 155: mask = 29; break;
                case 156: mask = 115; break;
                case 157: mask = 165; break;
                case 158: mask = 249; break;
                case 159: mask = 4; break;
                case 160: mask = 215; break;
                case 161: mask = 184; break;
                case 162: mask = 9; break;
                case 163: mask = 12; break;
                case 164: mask = 211; break;
                case 165: mask = 19; break;
                case 166: mask = 71; break;
                case 167: mask = 22; break;
                case 168: mask = 43; break;
                case 169: mask = 113; break;
                case 170: mask = 73; break;
                case 171: mask = 11; break;
                case 172: mask = 26; break;
                case 173: mask = 236; break;
                case 174: mask = 104; break;
                case 175: mask = 102; break;
                case 176: mask = 147; break;
                case 177: mask = 42; break;
                case 178: mask = 80; break;
                case 179: mask = 5; break;
                case 180: mask = 111; break;
                case 181: mask = 153; break;
                case 182: mask = 63; break;
                case 183: mask = 72; break;
                case 184: mask = 232; break;
                case 185: mask = 122; break;
                case 186: mask = 135; break;
                case 187: mask = 240; break;
                case 188: mask = 52; break;
                case 189: mask = 112; break;
                case 190: mask = 214; break;
                case 191: mask = 159; break;
                case 192: mask = 66; break;
                case 193: mask = 247; break;
                case 194: mask = 45; break;
                case 195: mask = 228; break;
                case 196: mask = 230; break;
                case 197: mask = 189; break;
                case 198: mask = 244; break;
                case 199: mask = 202; break;
                case 200: mask = 161; break;
                case 201: mask = 28; break;
                case 202: mask = 144; break;
                case 203: mask = 31; break;
                case 204: mask = 195; break;
                case 205: mask = 148; break;
                case 206: mask = 84; break;
                case 207: mask = 15; break;
                case 208: mask = 123; break;
                case 209: mask = 67; break;
                case 210: mask = 21; break;
                case 211: mask = 197; break;
                case 212: mask = 245; break;
                case 213: mask = 216; break;
                case 214: mask = 40; break;
                case 215: mask = 121; break;
                case 216: mask = 231; break;
                case 217: mask = 233; break;
                case 218: mask = 125; break;
                case 219: mask = 99; break;
                case 220: mask = 163; break;
                case 221: mask = 74; break;
                case 222: mask = 6; break;
                case 223: mask = 100; break;
                case 224: mask = 254; break;
                case 225: mask = 187; break;
                case 226: mask = 171; break;
                case 227: mask = 55; break;
                case 228: mask = 92; break;
                case 229: mask = 13; break;
                case 230: mask = 76; break;
                case 231: mask = 54; break;
                case 232: mask = 203; break;
                case 233: mask = 127; break;
                case 234: mask = 36; break;
                case 235: mask = 85; break;
                case 236: mask = 242; break;
                case 237: mask = 10; break;
                case 238: mask = 44; break;
                case 239: mask = 30; break;
                case 240: mask = 136; break;
                case 241: mask = 126; break;
                case 242: mask = 34; break;
                case 243: mask = 152; break;
                case 244: mask = 225; break;
                case 245: mask = 120; break;
                case 246: mask = 239; break;
                case 247: mask = 32; break;
                case 248: mask = 255; break;
                case 249: mask = 181; break;
                case 250: mask = 156; break;
                case 251: mask = 170; break;
                case 252: mask = 237; break;
                case 253: mask = 91; break;
                case 254: mask = 77; break;
                default: mask = 51; break;
            }
            // The subtraction wraps into 0 to 255; for example, a seed byte of 10 with mask 30
            // gives -20, which becomes 236.
            int evenKey = (seed & 0xff) - mask;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((seed & 0xffff) >>> 8) - mask;
            if (oddKey < 0) {
                oddKey += 256;
            }
            // Even and odd positions use separate keys. After each character, its key is rotated
            // right by 3 bits within 8 bits and XORed with the character just decoded, so every
            // output depends on the ones before it.
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }
}
