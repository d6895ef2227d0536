/*
 * Creates straight lines from the press point, while the base class drags the end handle. During a
 * drag the line becomes visible and complete once its ends are more than 10 apart, and a release
 * that leaves it shorter gives it a default end.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.LineGraphic;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;

public class LineHandler extends LineHandlerBase<LineGraphic> {
    public LineHandler(final GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    protected boolean matchesGraphic(final Graphic clickedGraphic) {
        return clickedGraphic instanceof LineGraphic;
    }

    @Override
    public void mouseDragged(final MouseEvent event) {
        super.mouseDragged(event);
        // Completion happens once; after that isComplete stops this branch on later drags.
        if (currentGraphic != null && !currentGraphic.isComplete() && isLineLongEnough()) {
            currentGraphic.setVisible(true);
            currentGraphic.setComplete(true);
        }
    }

    @Override
    public void mouseReleased(final MouseEvent event) {
        super.mouseReleased(event);

        if (currentGraphic != null) {
            // if it was a simple click then give the line some length
            if (!isLineLongEnough()) {
                // Runs on every release while currentGraphic is set, not only the first, and
                // places the end 100 right of the start and 100 above the current end, within the
                // area's width and above 0.
                currentGraphic.setEndX(Math.min(graphicsArea.getAvailableWidth(), currentGraphic.getStartX() + 100.0d));
                currentGraphic.setEndY(Math.max(0.0d, currentGraphic.getEndY() - 100.0d));
            }
        }
    }

    private boolean isLineLongEnough() {
        // Ends strictly more than 10 apart count as long enough.
        return new Point2D(currentGraphic.getStartX(), currentGraphic.getStartY())
                .distance(new Point2D(currentGraphic.getEndX(), currentGraphic.getEndY())) > 10.0;
    }

    @Override
    protected LineGraphic createGraphic(final MouseEvent event) {
        // The editor's prepared line is used and replaced by a fresh one, so the next press gets
        // its own instance.
        final LineGraphic result = (LineGraphic) editor.getNewGraphic();
        editor.setNewGraphic(new LineGraphic(editor));
        result.setStartX(event.getX());
        result.setStartY(event.getY());
        result.setEndX(event.getX());
        result.setEndY(event.getY());
        applyLineAnimation(result);
        return result;
    }
}
