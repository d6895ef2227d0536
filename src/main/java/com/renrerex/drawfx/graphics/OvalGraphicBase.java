/*
 * Keeps an ellipse as centre and radius properties, all registered for undo, with corner handles
 * for resizing and moving by shifting the centre. Handle positions are bindings on centre and
 * radii, so they follow every change. A drag goes through resize, which changes a radius by half
 * the drag and moves the centre by the same amount toward the drag, keeping the opposite corner
 * fixed.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Cursor;

/**
 * Base of the graphics shaped as an ellipse, given by centre and radii.
 */
public abstract class OvalGraphicBase<G extends OvalGraphicBase<G, P>, P extends Preset<G>> extends ShapeGraphicBase<G, P> {

    /**
     * Lower bound for each radius in resize, so a corner drag cannot shrink the ellipse below it
     * or flip it past the centre.
     */
    private static final double MIN_RADIUS = 5;

    private final DoubleProperty centerX = new SimpleDoubleProperty(this, "centerX");
    private final DoubleProperty centerY = new SimpleDoubleProperty(this, "centerY");
    private final DoubleProperty radiusX = new SimpleDoubleProperty(this, "radiusX", 50);
    private final DoubleProperty radiusY = new SimpleDoubleProperty(this, "radiusY", 50);

    protected OvalGraphicBase(Editor editor, Type type) {
        super(editor, type);
        registerUndoable();
    }

    /**
     * Adds a resize handle on each corner of the bounding box; dragging one keeps the opposite
     * corner in place.
     */
    protected void initHandles() {
        // Bindings, not snapshots, so each handle's position tracks later moves and resizes.
        DoubleBinding left = centerX.subtract(radiusX);
        DoubleBinding right = centerX.add(radiusX);
        DoubleBinding top = centerY.subtract(radiusY);
        DoubleBinding bottom = centerY.add(radiusY);
        createResizeHandle(left, top, (dx, dy, e) -> resize(dx, dy, -1, -1),
                DragHandle.DragHandlePosition.UPPER_LEFT, DragHandle.DragHandleType.PRIMARY).setCursor(Cursor.NW_RESIZE);
        createResizeHandle(right, top, (dx, dy, e) -> resize(dx, dy, 1, -1),
                DragHandle.DragHandlePosition.UPPER_RIGHT, DragHandle.DragHandleType.PRIMARY).setCursor(Cursor.NE_RESIZE);
        createResizeHandle(right, bottom, (dx, dy, e) -> resize(dx, dy, 1, 1),
                DragHandle.DragHandlePosition.LOWER_RIGHT, DragHandle.DragHandleType.PRIMARY).setCursor(Cursor.SE_RESIZE);
        createResizeHandle(left, bottom, (dx, dy, e) -> resize(dx, dy, -1, 1),
                DragHandle.DragHandlePosition.LOWER_LEFT, DragHandle.DragHandleType.PRIMARY).setCursor(Cursor.SW_RESIZE);
    }

    // signX, signY: the side of the centre the dragged corner is on
    private void resize(double dx, double dy, int signX, int signY) {
        // A drag of dx moves only one edge, so the radius grows by dx/2: for the lower-right
        // corner (signX 1) a drag of 10 turns radius 50 into 55.
        double newRadiusX = Math.max(MIN_RADIUS, getRadiusX() + signX * dx / 2);
        double newRadiusY = Math.max(MIN_RADIUS, getRadiusY() + signY * dy / 2);
        // The centre moves by the radius change actually made after clamping, read before the
        // radius is set; in the example centre 100 becomes 105, so the left edge stays at 105 - 55
        // = 50.
        setCenterX(getCenterX() + signX * (newRadiusX - getRadiusX()));
        setCenterY(getCenterY() + signY * (newRadiusY - getRadiusY()));
        setRadiusX(newRadiusX);
        setRadiusY(newRadiusY);
    }

    @Override
    public void move(double deltaX, double deltaY, double areaWidth, double areaHeight) {
        // Only the centre moves; the radii, and so the size, stay unchanged.
        setCenterX(getCenterX() + deltaX);
        setCenterY(getCenterY() + deltaY);
    }

    @Override
    protected void registerUndoable() {
        super.registerUndoable();
        getEditor().registerPropertyForUndoRedo(centerX);
        getEditor().registerPropertyForUndoRedo(centerY);
        getEditor().registerPropertyForUndoRedo(radiusX);
        getEditor().registerPropertyForUndoRedo(radiusY);
    }

    public double getCenterX() {
        return centerX.get();
    }

    public DoubleProperty centerXProperty() {
        return centerX;
    }

    public void setCenterX(double centerX) {
        this.centerX.set(centerX);
    }

    public double getCenterY() {
        return centerY.get();
    }

    public DoubleProperty centerYProperty() {
        return centerY;
    }

    public void setCenterY(double centerY) {
        this.centerY.set(centerY);
    }

    public double getRadiusX() {
        return radiusX.get();
    }

    public DoubleProperty radiusXProperty() {
        return radiusX;
    }

    public void setRadiusX(double radiusX) {
        this.radiusX.set(radiusX);
    }

    public double getRadiusY() {
        return radiusY.get();
    }

    public DoubleProperty radiusYProperty() {
        return radiusY;
    }

    public void setRadiusY(double radiusY) {
        this.radiusY.set(radiusY);
    }
}
