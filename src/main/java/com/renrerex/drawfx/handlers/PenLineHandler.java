/*
 * Handles the pen-line tool on top of the multi-line base: a press starts a line from the editor's
 * prototype with one point, later single clicks add points, and a finished line needs at least two
 * points.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.PenLineGraphic;

import javafx.scene.input.MouseEvent;

public class PenLineHandler extends MultiLineHandlerBase<PenLineGraphic> {
    public PenLineHandler(GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    protected boolean matchesGraphic(Graphic clickedGraphic) {
        return clickedGraphic instanceof PenLineGraphic;
    }

    @Override
    protected boolean hasEnoughPoints() {
        // A single point is not enough, and finishHandler then adds an offset copy of the first
        // point.
        return currentGraphic.getPoints().size() > 1;
    }

    @Override
    protected PenLineGraphic createGraphic(MouseEvent event) {
        final PenLineGraphic prototypeGraphic = (PenLineGraphic) editor.getNewGraphic();
        prototypeGraphic.addPoint(event.getX(), event.getY());
        editor.setNewGraphic(new PenLineGraphic(editor));
        applyLineAnimation(prototypeGraphic);
        return prototypeGraphic;
    }
}
