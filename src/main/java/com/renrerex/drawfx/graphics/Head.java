package com.renrerex.drawfx.graphics;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.geometry.Point2D;
import javafx.scene.shape.Polygon;
import javafx.scene.transform.Rotate;

/**
 * A line end (arrow head or bar) drawn at the last point of a line, turned along the line's
 * direction. The shadow variant is moved by the graphic's shadow offset.
 */
public abstract class Head extends Polygon {

    private final Graphic graphic;
    private final boolean shadow;
    private final Rotate headRotation = new Rotate();

    protected Head(Graphic graphic, boolean shadow) {
        this.graphic = graphic;
        this.shadow = shadow;
        getTransforms().add(headRotation);
        InvalidationListener rebuild = o -> buildPoints();
        graphic.strokeWidthProperty().addListener(rebuild);
        graphic.getEditor().getGraphicsArea().graphicScaleProperty().addListener(new WeakInvalidationListener(rebuild));
        buildPoints();
    }

    public Graphic getGraphic() {
        return graphic;
    }

    public boolean isShadow() {
        return shadow;
    }

    public Rotate getHeadRotation() {
        return headRotation;
    }

    /**
     * Length of the head along the line, before scaling to the graphics area.
     */
    protected double getArrowLength() {
        return 3 * graphic.getStrokeWidth() + 6;
    }

    /**
     * Half the width of the head across the line, before scaling to the graphics area.
     */
    protected double getArrowWidth() {
        return 1.5 * graphic.getStrokeWidth() + 3;
    }

    /**
     * Hides the head while its direction is unknown, leaving its visible property and opacity to
     * the graphic.
     */
    public void setInvalid(boolean invalid) {
        setScaleX(invalid ? 0 : 1);
        setScaleY(invalid ? 0 : 1);
    }

    protected abstract void buildPoints();

    /**
     * Places the head on current, pointing away from previous.
     */
    public abstract void update(Point2D previous, Point2D current);
}
