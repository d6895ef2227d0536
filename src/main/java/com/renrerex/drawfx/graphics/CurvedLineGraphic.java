package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults.CurvedLineDefaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset.CurvedLinePreset;
import com.renrerex.drawfx.toolbars.PresetView;

import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.shape.Path;

/**
 * A line bowed as a quadratic curve from a start point through the pull of a mid point (the
 * control point) to an end point.
 */
public class CurvedLineGraphic extends LineGraphicBase<CurvedLineGraphic, CurvedLinePreset> implements CurvedLineDefaults {

    private final DoubleProperty startX = new SimpleDoubleProperty(this, "startX");
    private final DoubleProperty startY = new SimpleDoubleProperty(this, "startY");
    private final DoubleProperty midPointX = new SimpleDoubleProperty(this, "midPointX");
    private final DoubleProperty midPointY = new SimpleDoubleProperty(this, "midPointY");
    private final DoubleProperty endX = new SimpleDoubleProperty(this, "endX");
    private final DoubleProperty endY = new SimpleDoubleProperty(this, "endY");

    private final Path linePath = new Path();
    private final Path shadowPath = new Path();
    private final Head[] heads;
    private final DragHandle endHandle;

    public CurvedLineGraphic(Editor editor) {
        super(editor, Type.CURVED_LINE);
        setFill(defaultCurvedLineColor);

        heads = addLineNodes(linePath, shadowPath);
        createDragHandle(startX, startY, (dx, dy, e) -> {
            setStartX(getStartX() + dx);
            setStartY(getStartY() + dy);
        });
        createDragHandle(midPointX, midPointY, (dx, dy, e) -> {
            setMidPointX(getMidPointX() + dx);
            setMidPointY(getMidPointY() + dy);
        }, DragHandle.DragHandleType.SECONDARY);
        endHandle = createDragHandle(endX, endY, (dx, dy, e) -> {
            setEndX(getEndX() + dx);
            setEndY(getEndY() + dy);
        });

        // the ends point along the curve's tangent at the end, which runs from the mid point
        InvalidationListener redraw = o -> drawLine(linePath, shadowPath, heads,
                new Point2D(getMidPointX(), getMidPointY()), new Point2D(getEndX(), getEndY()),
                (creator, path) -> creator.fillPathForQuadCurve(path, getLineStyle(), getStartX(), getStartY(),
                        getMidPointX(), getMidPointY(), getEndX(), getEndY()));
        for (var property : new javafx.beans.Observable[] {startX, startY, midPointX, midPointY, endX, endY, lineStyleProperty(),
                strokeWidthProperty(), editor.getGraphicsArea().graphicScaleProperty()}) {
            property.addListener(redraw);
        }
        redraw.invalidated(null);

        registerUndoable();
    }

    public DragHandle getEndHandle() {
        return endHandle;
    }

    @Override
    protected void registerUndoable() {
        super.registerUndoable();
        for (DoubleProperty property : new DoubleProperty[] {startX, startY, midPointX, midPointY, endX, endY}) {
            getEditor().registerPropertyForUndoRedo(property);
        }
    }

    @Override
    public void addToTimeline(Timeline timeline) {
        super.addToTimeline(timeline);
        addFadeToTimeline(timeline);
    }

    @Override
    public void move(double deltaX, double deltaY, double areaWidth, double areaHeight) {
        setStartX(getStartX() + deltaX);
        setStartY(getStartY() + deltaY);
        setMidPointX(getMidPointX() + deltaX);
        setMidPointY(getMidPointY() + deltaY);
        setEndX(getEndX() + deltaX);
        setEndY(getEndY() + deltaY);
    }

    @Override
    public Graphic duplicate() {
        CurvedLineGraphic clone = new CurvedLineGraphic(getEditor());
        copyPropertiesTo(clone);
        clone.setStartX(getStartX());
        clone.setStartY(getStartY());
        clone.setMidPointX(getMidPointX());
        clone.setMidPointY(getMidPointY());
        clone.setEndX(getEndX());
        clone.setEndY(getEndY());
        clone.move(20, 20, 0, 0);
        return clone;
    }

    @Override
    protected ObservableList<CurvedLinePreset> getPresets() {
        return getEditor().getUserPreferences().getCurvedLinePresets();
    }

    @Override
    protected PresetView createPresetView(int index, CurvedLinePreset preset) {
        return new PresetView.CurvedLinePresetView(index, preset);
    }

    public double getStartX() {
        return startX.get();
    }

    public DoubleProperty startXProperty() {
        return startX;
    }

    public void setStartX(double startX) {
        this.startX.set(startX);
    }

    public double getStartY() {
        return startY.get();
    }

    public DoubleProperty startYProperty() {
        return startY;
    }

    public void setStartY(double startY) {
        this.startY.set(startY);
    }

    public double getMidPointX() {
        return midPointX.get();
    }

    public DoubleProperty midPointXProperty() {
        return midPointX;
    }

    public void setMidPointX(double midPointX) {
        this.midPointX.set(midPointX);
    }

    public double getMidPointY() {
        return midPointY.get();
    }

    public DoubleProperty midPointYProperty() {
        return midPointY;
    }

    public void setMidPointY(double midPointY) {
        this.midPointY.set(midPointY);
    }

    public double getEndX() {
        return endX.get();
    }

    public DoubleProperty endXProperty() {
        return endX;
    }

    public void setEndX(double endX) {
        this.endX.set(endX);
    }

    public double getEndY() {
        return endY.get();
    }

    public DoubleProperty endYProperty() {
        return endY;
    }

    public void setEndY(double endY) {
        this.endY.set(endY);
    }
}
