/*
 * Selects and moves graphics. A press selects the handle under the pointer with its graphic, or
 * the graphic under the pointer, where a double-click on text starts editing; a press on empty
 * space commits any open edit and clears the selection. Drags move the selection by the step since
 * the previous event, and a release drops the selected handle.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.DragHandle;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.TextGraphic;

import javafx.scene.input.MouseEvent;

public class MoveHandler extends ToolHandler {
    public MoveHandler(final GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    public void mousePressed(final MouseEvent event) {
        super.mousePressed(event);

        // find a graphic
        if (event.getTarget() instanceof DragHandle) {
            final DragHandle dragHandle = (DragHandle) event.getTarget();
            // A handle wins over any graphic under it, and its owning graphic is selected as well.
            editor.setSelectedDragHandle(dragHandle);
            editor.setSelectedGraphic(dragHandle.getGraphic());
        } else {
            final Graphic result = graphicsArea.findGraphic(event);
            if (result != null) {
                editor.setSelectedGraphic(result);
                // A double-click on text enters editing; a single click only selects.
                if (event.getClickCount() == 2 && result instanceof TextGraphic) {
                    result.startEdit();
                }
            } else {
                // finish editing the currently selected graphic
                final Graphic selected = editor.getSelectedGraphic();
                // Any open edit is committed before the selection is cleared, so it is not
                // dropped.
                if (selected != null && selected.isEditing()) {
                    selected.commitEdit();
                }

                // clear the selected objects otherwise
                editor.setSelectedGraphic(null);
            }
        }
    }

    @Override
    public void mouseDragged(final MouseEvent event) {
        super.mouseDragged(event);
        // Passes true for the completing flag on every drag, unlike the creating handlers, which
        // pass their own flag.
        moveSelection(event.getX() - lastX, event.getY() - lastY, true, event);
        lastX = event.getX();
        lastY = event.getY();
    }

    @Override
    public void mouseReleased(final MouseEvent event) {
        super.mouseReleased(event);
        // The handle is cleared so the next press starts without one selected.
        editor.setSelectedDragHandle(null);
    }
}
