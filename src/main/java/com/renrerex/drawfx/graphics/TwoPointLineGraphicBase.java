/*
 * Keeps a line's two end points as four observable coordinates that drag handles, move and undo
 * all change. The constructor hands the line and shadow paths to the base class and keeps the
 * heads it returns. It adds the start handle at once. The end handle comes later, from
 * createEndHandle, so it stays null until that has run.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset;

import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.shape.Path;

/**
 * Base of the single lines drawn from a start point to an end point, with their path, shadow and line ends.
 * Public, so that the property accessors are the ones ModelSerializer finds on the graphics.
 */
public abstract class TwoPointLineGraphicBase<G extends TwoPointLineGraphicBase<G, P>, P extends Preset<G>>
        extends LineGraphicBase<G, P> {

    /**
     * Each coordinate names this graphic as its bean and carries its own name, and the accessors
     * below expose each property as it is.
     */
    private final DoubleProperty startX = new SimpleDoubleProperty(this, "startX");
    private final DoubleProperty startY = new SimpleDoubleProperty(this, "startY");
    private final DoubleProperty endX = new SimpleDoubleProperty(this, "endX");
    private final DoubleProperty endY = new SimpleDoubleProperty(this, "endY");

    final Path linePath = new Path();
    final Path shadowPath = new Path();
    final Head[] heads;
    private DragHandle endHandle;

    protected TwoPointLineGraphicBase(Editor editor, Type type) {
        super(editor, type);
        heads = addLineNodes(linePath, shadowPath);
        // A drag adds its delta to the point: start (10, 20) dragged by (5, -3) becomes (15, 17).
        createDragHandle(startX, startY, (dx, dy, e) -> {
            setStartX(getStartX() + dx);
            setStartY(getStartY() + dy);
        });
    }

    /**
     * Adds the end point's handle, which follows the mouse while the line is drawn.
     */
    void createEndHandle() {
        endHandle = createDragHandle(endX, endY, (dx, dy, e) -> {
            setEndX(getEndX() + dx);
            setEndY(getEndY() + dy);
        });
    }

    /**
     * Null before createEndHandle has run.
     */
    public DragHandle getEndHandle() {
        return endHandle;
    }

    @Override
    protected void registerUndoable() {
        // The base properties are registered first, then the four coordinates, so undo covers
        // point moves too.
        super.registerUndoable();
        getEditor().registerPropertyForUndoRedo(startX);
        getEditor().registerPropertyForUndoRedo(startY);
        getEditor().registerPropertyForUndoRedo(endX);
        getEditor().registerPropertyForUndoRedo(endY);
    }

    @Override
    public void addToTimeline(Timeline timeline) {
        super.addToTimeline(timeline);
        // The fade is added after the base class's timeline entries.
        addFadeToTimeline(timeline);
    }

    @Override
    public void move(double deltaX, double deltaY, double areaWidth, double areaHeight) {
        // Both points shift by the same delta, so the length and direction stay: (0, 0)-(10, 0)
        // moved by (5, 5) becomes (5, 5)-(15, 5). The area size is not used here.
        setStartX(getStartX() + deltaX);
        setStartY(getStartY() + deltaY);
        setEndX(getEndX() + deltaX);
        setEndY(getEndY() + deltaY);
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
