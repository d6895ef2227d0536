/*
 * Draws a pen line as a JavaFX Path built from the graphic's point list, with an offset shadow
 * copy and either arrow or orthogonal-line decorations on its last segment. A change to the
 * points, the smoothing flag, the line style or the area's graphic scale rebuilds the path and
 * creates one drag handle per point. Dragging a handle writes back into the point list, which
 * triggers the next rebuild. During timeline playback an integer counter copies that many leading
 * elements into separate animated paths. These are visible only while playing or seeking, and the
 * static paths are hidden for that time.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults.PenLineDefaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset.PenLinePreset;
import com.renrerex.drawfx.paths.LinePathCreator;
import com.renrerex.drawfx.toolbars.PresetView.PenLinePresetView;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

public class PenLineGraphic extends MultiLineGraphicBase<PenLineGraphic, PenLinePreset> implements PenLineDefaults {

    /**
     * Static line and shadow, shown while not playing or seeking; shadowPath gets either
     * linePath's elements or the same LinePathCreator output.
     */
    private Path linePath = new Path();
    private Path shadowPath = new Path();

    /**
     * Leading slices of linePath's elements, refreshed each time animationCounter changes.
     */
    private Path animatedLinePath = new Path();
    private Path animatedShadowPath = new Path();

    /**
     * End decorations; the pairs differ in fill, bound to the line colour or to the shadow colour
     * in the constructor.
     */
    private Arrow arrowFill = new Arrow(this, false);
    private Arrow arrowShadow = new Arrow(this, true);
    private OrthogonalLine orthogonalFill = new OrthogonalLine(this, false);
    private OrthogonalLine orthogonalShadow = new OrthogonalLine(this, true);

    /**
     * Name given to the smoothLine property, set once by the static initialiser below.
     */
    private static final String smoothLineName;

    // String decoding
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        boolean decode = length == 1;
        while (true) {
            if (decode) {
                int key;
                // The key is chosen by the character's position modulo 7 and combined with 78
                // before the XOR. The loop alternates a transform step with an end check and
                // interns the result once every index is reached.
                switch (index % 7) {
                    case 0:
                        key = 2;
                        break;
                    case 1:
                        key = 62;
                        break;
                    case 2:
                        key = 117;
                        break;
                    case 3:
                        key = 24;
                        break;
                    case 4:
                        key = 49;
                        break;
                    case 5:
                        key = 10;
                        break;
                    default:
                        key = 23;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (78 ^ key));
                index++;
                decode = false;
                continue;
            }
            if (length <= index) {
                smoothLineName = new String(chars).intern();
                break;
            }
            decode = true;
        }
    }
    
    private final BooleanProperty smoothLine = new SimpleBooleanProperty(this, smoothLineName);
    public boolean isSmoothLine() {
        return smoothLine.get();
    }
    public BooleanProperty smoothLineProperty() {
        return smoothLine;
    }
    public void setSmoothLine(boolean smoothLine) {
        this.smoothLine.set(smoothLine);
    }

    /**
     * endsHidden hides the end shapes during wave or zigzag animation; hasEnds turns true once
     * updateEnds finds two usable end points.
     */
    private final BooleanProperty endsHidden = new SimpleBooleanProperty(false);
    private final BooleanProperty hasEnds = new SimpleBooleanProperty(false);

    // Number of path elements shown while the line animates
    private final IntegerProperty animationCounter = new SimpleIntegerProperty();

    public PenLineGraphic(Editor editor) {
        super(editor, Type.PEN_LINE);

        // Default look: a 10-wide line with shadow and smoothing, animating in over one second and
        // not animating out.
        setStrokeWidth(10.0);
        setLineStyle(defaultLineStyle);
        setNodeOpacity(100);
        setFill(defaultPenLineColor);
        setShowGradient(false);
        setShowShadow(true);
        setSmoothLine(true);

        setAnimateIn(true);
        setAnimateOut(false);
        setAnimateInDuration(Duration.seconds(1));

        arrowFill.fillProperty().bind(fillProperty());
        arrowFill.setPickOnBounds(false);

        // Each end shape shows only when ends exist, they are not hidden by animation, and the end
        // type matches: ARROW for arrows, LINE for orthogonal ends.
        arrowFill.visibleProperty().bind(hasEnds.and(endsHidden.not()).and(lineEndTypeProperty().isEqualTo(LineEndType.ARROW)));

        arrowShadow.fillProperty().bind(shadowColorProperty());
        arrowShadow.setPickOnBounds(false);

        arrowShadow.visibleProperty().bind(hasEnds.and(endsHidden.not()).and(lineEndTypeProperty().isEqualTo(LineEndType.ARROW)));

        orthogonalFill.fillProperty().bind(fillProperty());
        orthogonalFill.setPickOnBounds(false);

        orthogonalFill.visibleProperty().bind(hasEnds.and(endsHidden.not()).and(lineEndTypeProperty().isEqualTo(LineEndType.LINE)));

        orthogonalShadow.fillProperty().bind(shadowColorProperty());
        orthogonalShadow.setPickOnBounds(false);

        orthogonalShadow.visibleProperty().bind(hasEnds.and(endsHidden.not()).and(lineEndTypeProperty().isEqualTo(LineEndType.LINE)));

        linePath.setPickOnBounds(false);
        linePath.setStrokeLineCap(StrokeLineCap.BUTT);

        linePath.strokeProperty().bind(fillProperty());
        // Static and animated paths have opposite visibility on playingOrSeeking, so one version
        // of the line shows at a time; shadows also need showShadow.
        linePath.visibleProperty().bind(playingOrSeekingProperty().not());

        shadowPath.setPickOnBounds(false);
        shadowPath.setStrokeLineCap(StrokeLineCap.BUTT);

        shadowPath.strokeProperty().bind(shadowColorProperty());
        shadowPath.visibleProperty().bind(playingOrSeekingProperty().not().and(showShadowProperty()));

        shadowPath.translateXProperty().bind(shadowOffsetXProperty());
        shadowPath.translateYProperty().bind(shadowOffsetYProperty());

        animatedLinePath.setPickOnBounds(false);
        animatedLinePath.setStrokeLineCap(StrokeLineCap.BUTT);

        animatedLinePath.strokeProperty().bind(fillProperty());
        animatedLinePath.visibleProperty().bind(playingOrSeekingProperty());

        animatedShadowPath.setPickOnBounds(false);
        animatedShadowPath.setStrokeLineCap(StrokeLineCap.BUTT);

        animatedShadowPath.strokeProperty().bind(shadowColorProperty());
        animatedShadowPath.visibleProperty().bind(playingOrSeekingProperty().and(showShadowProperty()));

        animatedShadowPath.translateXProperty().bind(shadowOffsetXProperty());
        animatedShadowPath.translateYProperty().bind(shadowOffsetYProperty());

        // bindContent keeps every path's dash array a live copy of the node's dash list.
        Bindings.bindContent(linePath.getStrokeDashArray(), getNodeStrokeDashes());
        Bindings.bindContent(shadowPath.getStrokeDashArray(), getNodeStrokeDashes());
        Bindings.bindContent(animatedLinePath.getStrokeDashArray(), getNodeStrokeDashes());
        Bindings.bindContent(animatedShadowPath.getStrokeDashArray(), getNodeStrokeDashes());

        applyPathStyle(linePath);
        applyPathStyle(shadowPath);
        applyPathStyle(animatedLinePath);
        applyPathStyle(animatedShadowPath);

        registerNode(linePath);
        registerNode(shadowPath);
        registerNode(animatedLinePath);
        registerNode(animatedShadowPath);
        registerNode(arrowFill);
        registerNode(arrowShadow);
        registerNode(orthogonalFill);
        registerNode(orthogonalShadow);

        applyShapeStyle(arrowFill);
        applyShapeStyle(arrowShadow);
        applyShapeStyle(orthogonalFill);
        applyShapeStyle(orthogonalShadow);

        // One listener rebuilds the line; the graphic-scale registration is weak, so the graphics
        // area's property holds only a weak reference to it.
        InvalidationListener listener = o -> rebuildLine();

        getPoints().addListener(listener);
        smoothLineProperty().addListener(listener);
        editor.getGraphicsArea().graphicScaleProperty().addListener(new WeakInvalidationListener(listener));
        lineStyleProperty().addListener(listener);

        // register for undo/redo
        registerUndoable();

        // When playback starts or stops, the ends are recomputed from the path that is now
        // visible.
        playingOrSeekingProperty().addListener(o -> {
            if (isPlayingOrSeeking()) {
                updateEnds(animatedLinePath);
            }
            else {
                updateEnds(linePath);
            }
        });

        // Child order sets paint order: every shadow node comes first, so the line and its ends
        // draw over the shadow.
        getChildren().addAll(shadowPath, animatedShadowPath, arrowShadow, orthogonalShadow,
                linePath, animatedLinePath, arrowFill, orthogonalFill);

        addAnimationCounterListener();

        // register for undo/redo
        registerUndoable();
    }

    @Override
    protected void registerUndoable() {
        // Adds smoothLine to the undo/redo properties that the base class registers.
        super.registerUndoable();
        getEditor().registerPropertyForUndoRedo(smoothLineProperty());
    }

    /**
     * Binds a stroke to the colour, or, when gradients are shown and at least two points exist, to
     * a gradient from the first to the second point. The gradient is transparent at the start and
     * reaches the colour at 40%. It recomputes when the colour, the gradient flag or linePath's
     * elements change.
     */
    private void bindGradientStroke(Shape shape, Property<Color> fillProperty) {
        shape.strokeProperty().bind(Bindings.createObjectBinding(() -> {
            Color color = fillProperty.getValue();
            ObservableList<MyPoint2D> pointList = getPoints();

            if (!isShowGradient() || pointList.size() < 2) {
                return color;
            }

            MyPoint2D start = pointList.get(0);
            MyPoint2D end = pointList.get(1);
            return new LinearGradient(start.getX(), start.getY(), end.getX(), end.getY(), false,
                    CycleMethod.NO_CYCLE,
                    new Stop(0, Color.TRANSPARENT),
                    new Stop(0.4, color),
                    new Stop(1, color)
            );
        }, fillProperty, showGradientProperty(), linePath.getElements()));
    }

    /**
     * Rebuilds linePath and every drag handle from scratch; old DragHandle children are removed
     * first so handles never pile up across rebuilds.
     */
    private void rebuildLine() {

        linePath.getElements().clear();

        getChildren().removeIf(n -> n instanceof DragHandle);

        ObservableList<MyPoint2D> points = getPoints();
        for (int i = 0; i < points.size(); ++i) {
            MyPoint2D myPoint = points.get(i);
            final int index = i;

            // The properties start at the point's coordinates before listeners are added, so
            // creating them writes nothing back.
            DoubleProperty posX = new SimpleDoubleProperty(myPoint.getX());
            DoubleProperty posY = new SimpleDoubleProperty(myPoint.getY());

            // A change replaces the point at this index, which fires the points listener and
            // triggers a fresh rebuild.
            posX.addListener(o -> points.set(index, new MyPoint2D(posX.get(), posY.get())));
            posY.addListener(o -> points.set(index, new MyPoint2D(posX.get(), posY.get())));

            // The first point starts the path with a MoveTo; each later point adds a LineTo, both
            // bidirectionally bound to that point's properties.
            if (linePath.getElements().isEmpty()) {
                MoveTo m = new MoveTo();
                m.xProperty().bindBidirectional(posX);
                m.yProperty().bindBidirectional(posY);
                linePath.getElements().add(m);
            }
            else {
                LineTo l = new LineTo();
                l.xProperty().bindBidirectional(posX);
                l.yProperty().bindBidirectional(posY);
                linePath.getElements().add(l);
            }

            DragHandle handle = createDragHandle(posX, posY, (deltaX, deltaY, e) -> {
                posX.set(posX.get() + deltaX);
                posY.set(posY.get() + deltaY);
            }, (i == 0 || i == points.size() - 1) ? DragHandle.DragHandleType.PRIMARY : DragHandle.DragHandleType.SECONDARY);

            // The last point's handle is passed to the onLastHandleChanged callback when one is
            // set.
            if (i == points.size() - 1 && getOnLastHandleChanged() != null) {
                getOnLastHandleChanged().accept(handle);
            }
        }

        // Smoothing replaces the elements and updates the ends itself; otherwise the ends follow
        // the straight last segment.
        if (isSmoothLine()) {
            applySmoothing(linePath.getElements());
        }
        else {
            updateEnds(linePath);
        }

        // The shadow gets the same element objects, so it traces linePath exactly before its
        // translate offset.
        shadowPath.getElements().setAll(linePath.getElements());

        // Wave and zigzag styles are drawn by the LinePathCreator
        switch (getLineStyle()) {
            case WAVE:
            case ZIGZAG:
                linePath.getElements().clear();
                shadowPath.getElements().clear();
                float width = getStrokeWidth().floatValue();
                float height = getLineStyleHeight();
                float length = getLineStyleLength();
                // Wave and zigzag need a positive width, height and length; otherwise both paths
                // stay empty.
                if (width <= 0 || height <= 0 || length <= 0) {
                    break;
                }

                LinePathCreator lineCreator = new LinePathCreator(width, length, height);
                lineCreator.fillPathForPenLine(linePath, getPoints(), getLineStyle());
                lineCreator.fillPathForPenLine(shadowPath, getPoints(), getLineStyle());
                break;
            default:
                break;
        }
    }

    /**
     * Places all four end shapes along the path's last segment, from the previous element's end
     * point to the last one's. With fewer than two elements, hasEnds becomes false. If either
     * element has no point, nothing changes.
     */
    private void updateEnds(Path path) {
        ObservableList<PathElement> elements = path.getElements();
        int size = elements.size();
        if (size > 1) {
            PathElement last = elements.get(size - 1);
            PathElement previous = elements.get(size - 2);

            Point2D lastPoint = elementPoint(last);
            Point2D previousPoint = elementPoint(previous);

            if (lastPoint != null && previousPoint != null) {
                hasEnds.set(true);

                arrowFill.update(previousPoint, lastPoint);
                arrowShadow.update(previousPoint, lastPoint);
                orthogonalFill.update(previousPoint, lastPoint);
                orthogonalShadow.update(previousPoint, lastPoint);
            }
        }
        else {
            hasEnds.set(false);
        }
    }

    /**
     * Adds four key frames on animationCounter: 0 at animate-in start, rising to the element count
     * at animate-in end, held until animate-out start. It then falls to 0 by animate-out end, or
     * stays at the count when animate-out is off. With 50 elements and animate-out off, the
     * counter goes from 0 to 50 and stays there.
     */
    @Override
    public void addToTimeline(Timeline timeline) {
        super.addToTimeline(timeline);

        // Initially set endsHidden to false
        endsHidden.set(false);

        // The count is read once here, so the key frames keep this value even if a later rebuild
        // changes the element count.
        int allPathsCount = linePath.getElements().size();

        KeyValue keyValueStart = new KeyValue(animationCounter, 0);
        KeyValue keyValueEnd = new KeyValue(animationCounter, allPathsCount);
        KeyValue keyValueEndRef = new KeyValue(animationCounter, allPathsCount);

        // When animating out, this value is reversed back down to 0;
        KeyValue reverseKeyValue = new KeyValue(animationCounter, isAnimateOut() ? 0 : allPathsCount);

        // Animate in
        KeyFrame startKeyFrame = new KeyFrame(getAnimateInStartTime(), keyValueStart);
        KeyFrame intermediateKeyFrame = new KeyFrame(getAnimateInEndTime(), keyValueEnd);

        // Animate out
        KeyFrame reversePauseKeyFrame = new KeyFrame(getAnimateOutStartTime(), keyValueEndRef);
        KeyFrame reverseEndKeyFrame = new KeyFrame(getAnimateOutEndTime(), reverseKeyValue);

        timeline.getKeyFrames().addAll(startKeyFrame, intermediateKeyFrame, reversePauseKeyFrame, reverseEndKeyFrame);
    }

    private void addAnimationCounterListener() {
        animationCounter.addListener(o -> {

            // The animated paths take the first N elements of linePath, N being the counter; a
            // counter of 12 shows elements 0 to 11 in both paths.
            int allPathsCount = linePath.getElements().size();

            animatedLinePath.getElements().setAll(linePath.getElements().subList(0, animationCounter.get()));
            animatedShadowPath.getElements().setAll(linePath.getElements().subList(0, animationCounter.get()));

            // Keep the line ends at the tip of the animated path
            updateEnds(animatedLinePath);

            // Wave and zigzag lines hide their ends until the animation has finished
            endsHidden.set(getLineStyle().equals(LineStyle.WAVE) || getLineStyle().equals(LineStyle.ZIGZAG));

                // Ends reappear at the full count, but stay hidden while fewer than two elements
                // show, since there is no last segment yet.
                if (animationCounter.get() == allPathsCount) {
                    endsHidden.set(false);
                }

                if (animatedLinePath.getElements().size() < 2) {
                    endsHidden.set(true);
                }
        });
    }

    /**
     * Returns the end point of a MoveTo, LineTo or QuadCurveTo, or null for any other element
     * type.
     */
    private Point2D elementPoint(PathElement element) {
        if (element instanceof MoveTo) {
            MoveTo t = (MoveTo) element;
            return new Point2D(t.getX(), t.getY());
        }

        if (element instanceof LineTo) {
            LineTo t = (LineTo) element;
            return new Point2D(t.getX(), t.getY());
        }

        if (element instanceof QuadCurveTo) {
            QuadCurveTo t = (QuadCurveTo) element;
            return new Point2D(t.getX(), t.getY());
        }

        return null;
    }

    @Override
    public Graphic duplicate() {
        // Only copyPropertiesTo transfers state here; unlike the oval copy, no position offset is
        // applied.
        PenLineGraphic clone = new PenLineGraphic(getEditor());

        copyPropertiesTo(clone);

        return clone;
    }
    
    /**
     * Turns the elements into a Catmull-Rom spline: their points become x, y, z triples with z of
     * 0 and are passed to SplineFactory with 10. The result becomes one MoveTo followed by
     * LineTos. Two points are rebuilt as one straight segment, and a single point is left as it
     * is.
     */
    private void applySmoothing(ObservableList<PathElement> elements) {
        if (elements.isEmpty()) {
            return;
        }
        
        Point2D[] points = new Point2D[elements.size()];
        for (int i=0; i<elements.size(); i++) {
            PathElement element = elements.get(i);
            if (element instanceof MoveTo) {
                MoveTo moveTo = (MoveTo) element;
                points[i] = new Point2D(moveTo.getX(), moveTo.getY());
            }
            else if (element instanceof LineTo) {
                LineTo lineTo = (LineTo) element;
                points[i] = new Point2D(lineTo.getX(), lineTo.getY());
            }
        }
        
        if (points.length < 2) {
            return;
        }
        
        if (points.length == 2) {
            elements.clear();
            
            elements.add(new MoveTo(points[0].getX(), points[0].getY()));
            elements.add(new LineTo(points[1].getX(), points[1].getY()));
            
            updateEnds(linePath);
            return;
        }
        
        elements.clear();

        // Three doubles per point, so 4 points give a 12-entry array.
        double[] catMullRomPoints = new double[points.length*3];
        int i = 0;
        for (int j=0; j<points.length; j++) {
            catMullRomPoints[i++] = points[j].getX(); // x
            catMullRomPoints[i++] = points[j].getY(); // y
            catMullRomPoints[i++] = 0.0; // z
        }

        double[] splineEndpoints = SplineFactory.createCatmullRom(catMullRomPoints, 10);
        // Walks the spline output one triple at a time; the first triple opens the path and the
        // last is handled specially.
        for (int j=0; j<splineEndpoints.length-2; j+=3) {
            if (j == 0) {
                elements.add(new MoveTo(
                        splineEndpoints[0],
                        splineEndpoints[j+1]
                ));
            }
            else if (j == splineEndpoints.length-3) {
                // The final point extends the last spline point along the direction from the
                // triple before it, by the length of the closing span. With (0,0), (10,0) and a
                // last triple at (13,4), the length is 5 and the end lands at (15,0).
                double x1 = splineEndpoints[splineEndpoints.length-9],
                        y1 = splineEndpoints[splineEndpoints.length-8],
                        x2 = splineEndpoints[splineEndpoints.length-6],
                        y2 = splineEndpoints[splineEndpoints.length-5];
                double deltaX = x2-x1,
                        deltaY = y2-y1,
                        lastLength = java.awt.geom.Point2D.distance(
                                splineEndpoints[splineEndpoints.length-6],
                                splineEndpoints[splineEndpoints.length-5],
                                splineEndpoints[splineEndpoints.length-3],
                                splineEndpoints[splineEndpoints.length-2]
                        ),
                        angle = Math.atan2(deltaY, deltaX),
                        lastY = Math.sin(angle) * lastLength,
                        lastX = Math.cos(angle) * lastLength;
                elements.add(new LineTo(x2+lastX, y2+lastY));
            }
            else {
                elements.add(new LineTo(splineEndpoints[j], splineEndpoints[j+1]));
            }
        }
        
        // Ends are placed on the spline's final segment, not on the original straight one.
        updateEnds(linePath);
    }
    
    @Override
    protected ObservableList<PenLinePreset> getPresets() {
        return getEditor().getUserPreferences().getPenLinePresets();
    }

    @Override
    protected PenLinePresetView createPresetView(int index, PenLinePreset preset) {
        return new PenLinePresetView(index, preset);
    }

    @Override
    public void move(double deltaX, double deltaY, double areaWidth, double areaHeight) {
        // Offsets each point by the delta, then rebuilds the path and handles from the points.
        getPoints().forEach(p -> p.add(deltaX, deltaY));
        rebuildLine();
    }
}
