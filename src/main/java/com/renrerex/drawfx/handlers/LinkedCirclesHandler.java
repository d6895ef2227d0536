/*
 * Creates linked-circles graphics: the first point is set in createGraphic, the graphic is added
 * to the drawing on that press, and later presses add points through the multi-line base. Before
 * any animation the first circle is scaled to the graphics area.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.command.Command;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.LinkedCirclesGraphic;

import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public class LinkedCirclesHandler extends MultiLineHandlerBase<LinkedCirclesGraphic> {
    public LinkedCirclesHandler(final GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    protected boolean matchesGraphic(final Graphic clickedGraphic) {
        return clickedGraphic instanceof LinkedCirclesGraphic;
    }

    @Override
    protected boolean hasEnoughPoints() {
        // A single point is enough for a linked-circles graphic.
        return !currentGraphic.getPoints().isEmpty();
    }

    @Override
    protected LinkedCirclesGraphic createGraphic(final MouseEvent event) {
        final double scale = editor.getGraphicsArea().getGraphicScale();
        final LinkedCirclesGraphic result = (LinkedCirclesGraphic) editor.getNewGraphic();
        // The point is added to the prepared graphic before the editor receives a fresh one for
        // the next press.
        result.addPoint(event.getX(), event.getY());
        editor.setNewGraphic(new LinkedCirclesGraphic(editor));

        // scale the first circle to the graphics area and apply animation from preferences
        result.setFirstCircleRadiusX(result.getFirstCircleRadiusX() * scale);
        // Both radii are multiplied by the area scale, so a radius of 20 at scale 1.5 becomes 30.
        result.setFirstCircleRadiusY(result.getFirstCircleRadiusY() * scale);
        result.setBackgroundScale(scale);

        // Linked circles have their own animation preferences, in seconds, trimmed to the showing
        // time below.
        result.setAnimateIn(editor.getUserPreferences().isShowLinkedCirclesIn());
        result.setAnimateInDuration(Duration.seconds(editor.getUserPreferences().getLinkedCirclesIn()));
        result.setAnimateOut(editor.getUserPreferences().isShowLinkedCirclesOut());
        result.setAnimateOutDuration(Duration.seconds(editor.getUserPreferences().getLinkedCirclesOut()));
        fitAnimationToDuration(result);
        // While Command reports its flag, the shared array in MouseHandler is replaced by a new
        // five-element array.
        if (Command.isFlagged()) {
            MouseHandler.setMarkerArray(new int[5]);
        }
        return result;
    }
}
