/*
 * Draws the bar line end as a four-point rectangle centred on the head's origin, sized from stroke
 * width and graphics-area scale, then moves and turns it onto the line's last point.
 */
package com.renrerex.drawfx.graphics;

import javafx.geometry.Point2D;

/**
 * A bar across the end of a line.
 */
public class OrthogonalLine extends Head {

    public OrthogonalLine(Graphic graphic, boolean shadow) {
        super(graphic, shadow);
    }

    @Override
    protected void buildPoints() {
        final double scale = getGraphic().getEditor().getGraphicsArea().getGraphicScale();
        final double half = getArrowWidth() * scale;
        final double thickness = getGraphic().getStrokeWidth() * scale / 2;
        // unrotated the bar lies along the x axis, across a line that points up
        getPoints().setAll(-half, -thickness, half, -thickness, half, thickness, -half, thickness);
    }

    @Override
    public void update(Point2D previous, Point2D current) {
        setTranslateX(isShadow() ? current.getX() + getGraphic().getShadowOffsetX() : current.getX());
        setTranslateY(isShadow() ? current.getY() + getGraphic().getShadowOffsetY() : current.getY());
        double angle = Math.atan2(current.getY() - previous.getY(), current.getX() - previous.getX());
        // Adding 90 degrees turns the bar across the line: from (0,0) to (10,0) atan2 gives 0, so
        // the bar is turned 90 degrees and stands upright; points under 1 apart hide it.
        getHeadRotation().setAngle(Math.toDegrees(angle) + 90);
        setInvalid(previous.distance(current) < 1);
    }
}
