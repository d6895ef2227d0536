/*
 * Creates curved lines: createGraphic puts the start, middle and end on the press point, and the
 * base class drags the end handle. Drags reveal the line once its ends are more than 10 apart. The
 * first release completes it: a click left too short gets a default end, and the middle point is
 * pushed off the chord so the line starts with a bow.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.CurvedLineGraphic;
import com.renrerex.drawfx.graphics.Graphic;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

public class CurvedLineHandler extends LineHandlerBase<CurvedLineGraphic> {
    public CurvedLineHandler(final GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    protected boolean matchesGraphic(final Graphic clickedGraphic) {
        return clickedGraphic instanceof CurvedLineGraphic;
    }

    @Override
    public void mouseReleased(final MouseEvent event) {
        super.mouseReleased(event);

        // Only the release that completes the line runs this, so a middle point the user moves
        // later is not recomputed.
        if (currentGraphic != null && !currentGraphic.isComplete()) {
            // if it was a simple click then give the line some length
            if (!isLineLongEnough()) {
                currentGraphic.setVisible(true);
                // The default end is 100 right of the start, capped at the available width, and
                // 100 above the current end, but not above 0: start (50,300) and end (52,301) in
                // an 800-wide area give end (150,201).
                currentGraphic.setEndX(Math.min(graphicsArea.getAvailableWidth(), currentGraphic.getStartX() + 100.0d));
                currentGraphic.setEndY(Math.max(0.0d, currentGraphic.getEndY() - 100.0d));
            }

            Point2D midPoint = computeMidPoint(currentGraphic);
            currentGraphic.setMidPointX(midPoint.getX());
            currentGraphic.setMidPointY(midPoint.getY());
            currentGraphic.setComplete(true);
        }
    }

    private boolean isLineLongEnough() {
        return new Point2D(currentGraphic.getStartX(), currentGraphic.getStartY())
                .distance(new Point2D(currentGraphic.getEndX(), currentGraphic.getEndY())) > 10.0;
    }

    /**
     * Starts at the chord midpoint and shifts it by a tenth of the line length: from (0,100) to
     * (100,100) left is true, up is false and the distance is 100, so the result is (40,110); a
     * line drawn right to left shifts x one way and always moves y up.
     */
    private Point2D computeMidPoint(final CurvedLineGraphic graphic) {
        double x = (graphic.getStartX() + graphic.getEndX()) / 2.0;
        double y = (graphic.getStartY() + graphic.getEndY()) / 2.0;

        boolean left = graphic.getStartX() < graphic.getEndX(); // left to right? (else right to left)
        boolean up = graphic.getStartY() > graphic.getEndY(); // bottom to top? (else top to bottom)

        // add or subtract an amount based on the line length and angle
        double distance = new Point2D(graphic.getStartX(), graphic.getStartY()).distance(new Point2D(graphic.getEndX(), graphic.getEndY()));
        double change = 0.1;
        if (left) { // bow down or up?
            x -= distance * change;
            if (up) {
                y -= distance * change;
            } else {
                y += distance * change;
            }
        } else { // bow left or right?
            if (up) {
                x += distance * change;
            } else {
                x -= distance * change;
            }
            y -= distance * change;
        }

        return new Point2D(x, y);
    }

    @Override
    public void mouseDragged(final MouseEvent event) {
        super.mouseDragged(event);
        // A drag shows the line only once it is long enough, so a tiny drag leaves it hidden.
        if (currentGraphic != null && isLineLongEnough()) {
            currentGraphic.setVisible(true);
        }
    }

    @Override
    protected CurvedLineGraphic createGraphic(final MouseEvent event) {
        // The editor's prepared graphic becomes this line and is replaced by a fresh one, so each
        // new line uses its own instance.
        final CurvedLineGraphic result = (CurvedLineGraphic) editor.getNewGraphic();
        editor.setNewGraphic(new CurvedLineGraphic(editor));
        result.setStartX(event.getX());
        result.setStartY(event.getY());
        result.setMidPointX(event.getX());
        result.setMidPointY(event.getY());
        result.setEndX(event.getX());
        result.setEndY(event.getY());
        applyLineAnimation(result);
        return result;
    }
}
