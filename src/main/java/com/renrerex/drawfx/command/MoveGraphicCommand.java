/*
 * Moves one graphic by a delta clamped to the available area and, because the clamped delta is
 * stored, undo moves it back by exactly what was applied. Consecutive moves of the same graphic
 * merge into one undo step by adding up their deltas.
 */
package com.renrerex.drawfx.command;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.graphics.Graphic;

import javafx.geometry.Bounds;

/**
 * Moves a graphic by a distance, cut short where the graphic would leave the area (a graphic already outside may
 * still move back in). Further moves of the same graphic merge into it.
 */
public class MoveGraphicCommand extends Command {

    private final Graphic graphic;
    private final double availableWidth;
    private final double availableHeight;
    private double deltaX;
    private double deltaY;

    public MoveGraphicCommand(Graphic graphic, double deltaX, double deltaY, double availableWidth,
            double availableHeight) {
        super("Move");
        this.graphic = graphic;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.availableWidth = availableWidth;
        this.availableHeight = availableHeight;
    }

    @Override
    public void execute(Editor editor) {
        Bounds bounds = graphic.getBoundsInParent();
        if (!bounds.isEmpty()) {
            // The delta may reach the right edge but not the left: with width 800, minX 700, maxX
            // 780, a delta of 50 becomes 20; with minX 10, a delta of -50 becomes -10. A graphic
            // past an edge gets 0 as that edge's limit, so it can only move back toward the area.
            deltaX = Math.max(Math.min(deltaX, Math.max(0, availableWidth - bounds.getMaxX())), Math.min(0, -bounds.getMinX()));
            deltaY = Math.max(Math.min(deltaY, Math.max(0, availableHeight - bounds.getMaxY())), Math.min(0, -bounds.getMinY()));
        }
        // Running unrecorded keeps the graphic's property changes from turning into commands of
        // their own.
        runUnrecorded(editor, () -> graphic.move(deltaX, deltaY, availableWidth, availableHeight));
    }

    @Override
    public void undo(Editor editor) {
        graphic.move(-deltaX, -deltaY, availableWidth, availableHeight);
    }

    @Override
    public boolean isMergeable(Command command) {
        return command instanceof MoveGraphicCommand && ((MoveGraphicCommand) command).graphic == graphic;
    }

    @Override
    public Command merge(Command command) {
        // The other command has already executed with its own clamped deltas, so the sum is the
        // total movement that undo reverses.
        deltaX += ((MoveGraphicCommand) command).deltaX;
        deltaY += ((MoveGraphicCommand) command).deltaY;
        return this;
    }
}
