/*
 * Records one drag of a graphic's handle for undo. execute hands the stored deltas and mouse event
 * to the handle's modifier inside runUnrecorded, and undo hands it the negated deltas. Later drags
 * of the same handle object are summed into this command.
 */
package com.renrerex.drawfx.command;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.graphics.DragHandle;

import javafx.scene.input.MouseEvent;

/**
 * Drags a handle of a graphic by a distance; undo drags it back. Further drags of the same handle merge into it.
 */
public class MoveHandleCommand extends Command {

    private final DragHandle dragHandle;
    private final MouseEvent event;
    private double deltaX;
    private double deltaY;

    public MoveHandleCommand(DragHandle dragHandle, double deltaX, double deltaY, MouseEvent event) {
        super("Move Handle");
        this.dragHandle = dragHandle;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.event = event;
    }

    @Override
    public void execute(Editor editor) {
        runUnrecorded(editor, () -> dragHandle.getModifier().accept(deltaX, deltaY, event));
    }

    @Override
    public void undo(Editor editor) {
        dragHandle.getModifier().accept(-deltaX, -deltaY, event);
    }

    @Override
    public boolean isMergeable(Command command) {
        return command instanceof MoveHandleCommand && ((MoveHandleCommand) command).dragHandle == dragHandle;
    }

    @Override
    public Command merge(Command command) {
        // Merging adds the deltas in place and keeps the first command's event. Drags of (3, 4)
        // then (2, -1) become (5, 3), which undo reverses as (-5, -3).
        deltaX += ((MoveHandleCommand) command).deltaX;
        deltaY += ((MoveHandleCommand) command).deltaY;
        return this;
    }
}
