package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.Tool;
import com.renrerex.drawfx.graphics.DragHandle;
import com.renrerex.drawfx.graphics.MultiLineGraphicBase;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Base for tools that build a graphic point by point. Each single click adds a point, and a double
 * click or a right click ends the graphic.
 */
public abstract class MultiLineHandlerBase<T extends MultiLineGraphicBase<?, ?>> extends LineHandlerBase<T> {

    public MultiLineHandlerBase(GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    public void mousePressed(MouseEvent event) {
        super.mousePressed(event);
        if (currentGraphic == null) return;

        // A double click has already added a point with its first click, so finishing with
        // deleteLast drops the last point added.
        if (event.getClickCount() == 2 || event.getButton().equals(MouseButton.SECONDARY) || event.isPopupTrigger()) {
            event.consume();
            finishHandler(true);
        }
    }

    /**
     * whether the current graphic has enough points to stand on its own
     */
    protected abstract boolean hasEnoughPoints();

    /**
     * finish editing current graphic and optionally delete the last point
     * @param deleteLast true to delete the last point
     */
    @Override
    public void finishHandler(boolean deleteLast) {
        graphicsArea.setDrawingNewGraphic(false);
        // If nothing is drawn yet or the graphic is already finished, only the drawing flag is
        // reset, so a repeated call changes nothing else.
        if (currentGraphic == null || currentGraphic.isComplete()) return;
        if (deleteLast) {
            // This needs at least one point, because an empty list would throw here.
            currentGraphic.getPoints().remove(currentGraphic.getPoints().size() -1);
        }
        currentGraphic.setComplete(true);
        currentGraphic.setOnLastHandleChanged(null);
        editor.setSelectedDragHandle(null);

        // with too few points, add an offset copy of the first point
        if (!hasEnoughPoints()) {
            // Example: a first point at (200, 300) gets a partner at (300, 200).
            MultiLineGraphicBase.MyPoint2D firstPoint = currentGraphic.getPoints().get(0);
            currentGraphic.getPoints().add(new MultiLineGraphicBase.MyPoint2D(firstPoint.getX() + 100, firstPoint.getY() - 100));
        }
        editor.setIgnorePropertyChanges(false);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        super.mouseReleased(event);
        // linkedCirclesCreated marks a release that already created circles. It is reset on every
        // release, so only that one release skips adding a point.
        if (!linkedCirclesCreated && currentGraphic != null && !currentGraphic.isComplete()
                && event.getClickCount() == 1) {
            currentGraphic.addPoint(event.getX(), event.getY());
        }
        linkedCirclesCreated = false;
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        super.mouseMoved(event);
        DragHandle handle = editor.getSelectedDragHandle();
        if (currentGraphic == null || currentGraphic.isComplete() || handle == null) return;

        // lastX and lastY advance only when the handle was moved, so under other tools this delta
        // keeps growing from the last handled position.
        double dX = event.getX() - lastX;
        double dY = event.getY() - lastY;
        if (editor.getTool().equals(Tool.PEN_LINE) || editor.getTool().equals(Tool.LINKED_CIRCLES)) {
            handle.getModifier().accept(dX, dY, event);
            lastX = event.getX();
            lastY = event.getY();
        }
    }
}
