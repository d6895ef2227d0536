/*
 * Base for tool handlers that applies a pointer delta to the editor's current selection: a
 * selected drag handle is moved through its modifier, and a selected graphic is moved through a
 * MoveGraphicCommand bounded by the area's available size.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.command.MoveGraphicCommand;
import com.renrerex.drawfx.command.MoveHandleCommand;
import com.renrerex.drawfx.graphics.DragHandle;
import com.renrerex.drawfx.graphics.Graphic;

import javafx.scene.input.MouseEvent;

public abstract class ToolHandler extends MouseHandler {

    protected ToolHandler(GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    /**
     * dX and dY are the pointer movement to apply; with createCommand true the handle move is also
     * executed as a MoveHandleCommand.
     */
    protected void moveSelection(double dX, double dY, boolean createCommand, MouseEvent event) {
        int[] controlState = MouseHandler.getControlState();
        DragHandle dragHandle = editor.getSelectedDragHandle();
        if (dragHandle != null) {
            if (event.isShiftDown()) {
                // shift keeps a corner handle on its diagonal
                switch (dragHandle.getPosition()) {
                    // With shift held on the lower-right handle, a drag of (10, 4) becomes (10,
                    // 10).
                    case LOWER_RIGHT -> dY = dX;
                    case UPPER_RIGHT -> dY = controlState != null ? -dX : dX;
                    case LOWER_LEFT -> dY = controlState != null ? -dX : dX;
                    case UPPER_LEFT -> dY = dX;
                }
            }
            if (createCommand) {
                editor.execute(new MoveHandleCommand(dragHandle, dX, dY, event));
                if (controlState != null) {
                    return;
                }
            }
            dragHandle.getModifier().accept(dX, dY, event);
            if (controlState != null) {
                return;
            }
        }
        Graphic selectedGraphic = editor.getSelectedGraphic();
        if (selectedGraphic != null) {
            editor.execute(new MoveGraphicCommand(selectedGraphic, dX, dY, graphicsArea.getAvailableWidth(), graphicsArea.getAvailableHeight()));
        }
    }
}
