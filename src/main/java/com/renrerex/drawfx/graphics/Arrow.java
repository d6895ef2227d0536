/*
 * Draws a scaled triangular head at the current point, rotated along the direction from the
 * previous point; a shadow head is moved by the graphic's shadow offsets.
 */
package com.renrerex.drawfx.graphics;

import javafx.geometry.Point2D;

/**
 * An arrow head.
 */
public class Arrow extends Head {

    /**
     * Creates a new instance.
     * 
     * @param graphic the graphic
     * @param end the end flag
     */
    public Arrow(Graphic graphic, boolean end) {
        super(graphic, end);
    }

    @Override
    protected void buildPoints() {
        final double height =
                getArrowLength() * getGraphic().getEditor().getGraphicsArea().getGraphicScale();
        final double left =
                getArrowWidth() * getGraphic().getEditor().getGraphicsArea().getGraphicScale();
        // The tip is at (0, -height) and the base corners at (±left, 0); length 10, width 4 and
        // scale 2 give (0,-20), (8,0) and (-8,0).
        getPoints().setAll(0d, -height, left, 0d, -left, 0d);
    }

    @Override
    public void update(Point2D previous, Point2D current) {
        setTranslateX((isShadow() ? current.getX() + getGraphic().getShadowOffsetX()
                                  : current.getX()));
        setTranslateY((isShadow() ? current.getY() + getGraphic().getShadowOffsetY()
                                  : current.getY()));

        final double deltaX = current.getX() - previous.getX();
        final double deltaY = current.getY() - previous.getY();
        final double angle = Math.atan2(deltaY, deltaX);
        // The unrotated tip points up, but atan2 measures from the x axis, so 90 is added; a
        // rightward segment gives 90, which turns the tip right.
        getHeadRotation().setAngle(Math.toDegrees(angle) + 90);
        // Points less than one unit apart give no usable direction, so the head is marked invalid.
        setInvalid(Math.abs(previous.distance(current)) < 1);
    }
}
