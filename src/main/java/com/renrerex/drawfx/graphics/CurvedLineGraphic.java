/*
 * Draws a line as a quadratic curve from start to end, pulled by a mid point that has its own
 * secondary drag handle. One listener redraws the line path, shadow path and heads from the
 * current points, line style, stroke width and area scale. The end is aimed along the tangent from
 * the mid point. The mid point coordinates are registered for undo next to the base class's
 * properties and move along with the whole line.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults.CurvedLineDefaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset.CurvedLinePreset;
import com.renrerex.drawfx.toolbars.PresetView;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;

/**
 * A line bowed as a quadratic curve from a start point through the pull of a mid point (the
 * control point) to an end point.
 */
public class CurvedLineGraphic extends TwoPointLineGraphicBase<CurvedLineGraphic, CurvedLinePreset> implements CurvedLineDefaults {

    /**
     * Control point of the curve; it starts at 0, 0 until set.
     */
    private final DoubleProperty midPointX = new SimpleDoubleProperty(this, "midPointX");
    private final DoubleProperty midPointY = new SimpleDoubleProperty(this, "midPointY");

    public CurvedLineGraphic(Editor editor) {
        super(editor, Type.CURVED_LINE);
        setFill(defaultCurvedLineColor);

        // Dragging the grey secondary handle shifts the control point by the drag distance,
        // bending the curve without moving its ends.
        createDragHandle(midPointX, midPointY, (dx, dy, e) -> {
            setMidPointX(getMidPointX() + dx);
            setMidPointY(getMidPointY() + dy);
        }, DragHandle.DragHandleType.SECONDARY);
        createEndHandle();

        // the ends point along the curve's tangent at the end, which runs from the mid point
        InvalidationListener redraw = o -> drawLine(linePath, shadowPath, heads,
                new Point2D(getMidPointX(), getMidPointY()), new Point2D(getEndX(), getEndY()),
                (creator, path) -> creator.fillPathForQuadCurve(path, getLineStyle(), getStartX(), getStartY(),
                        getMidPointX(), getMidPointY(), getEndX(), getEndY()));
        // Any change to a point, the line style or the stroke width redraws the whole curve.
        for (var property : new javafx.beans.Observable[] {startXProperty(), startYProperty(), midPointX, midPointY, endXProperty(),
                endYProperty(), lineStyleProperty(), strokeWidthProperty()}) {
            property.addListener(redraw);
        }
        // The scale property holds this listener only weakly, so the graphics area does not keep
        // the graphic reachable. The graphic's own properties hold it strongly for as long as the
        // graphic lives.
        editor.getGraphicsArea().graphicScaleProperty().addListener(new WeakInvalidationListener(redraw));
        // Draws once now, since the listeners only fire on later changes.
        redraw.invalidated(null);

        registerUndoable();
    }

    @Override
    protected void registerUndoable() {
        // The shared properties are registered first, then the control point, so undo also covers
        // bending the curve.
        super.registerUndoable();
        getEditor().registerPropertyForUndoRedo(midPointX);
        getEditor().registerPropertyForUndoRedo(midPointY);
    }

    @Override
    public void move(double deltaX, double deltaY, double areaWidth, double areaHeight) {
        super.move(deltaX, deltaY, areaWidth, areaHeight);
        // Shifting the control point along with the ends keeps the curve's shape when the whole
        // line moves.
        setMidPointX(getMidPointX() + deltaX);
        setMidPointY(getMidPointY() + deltaY);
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
        // Moving after the copy shifts start, mid and end points together by 20, 20, so the clone
        // sits offset from the original.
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
}
