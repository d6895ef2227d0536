/*
 * Checks the editor's undo stack through a plain DoubleProperty registered for undo and redo, and
 * through MoveGraphicCommand on an oval. Consecutive changes to one property merge into a single
 * step until preventCommandMerging is called. Only the newest commands are kept. Two moves on one
 * oval stay inside a 100 by 100 area and are undone together.
 */
package com.renrerex.drawfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrerex.drawfx.command.MoveGraphicCommand;
import com.renrerex.drawfx.graphics.OvalGraphic;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import org.junit.jupiter.api.Test;
import testsupport.Fx;

class UndoRedoTest {

    @Test
    void mergesChangesOfOnePropertyUntilMergingIsPrevented() {
        Fx.run(() -> {
            Editor editor = new Editor();
            DoubleProperty width = new SimpleDoubleProperty(1);
            editor.registerPropertyForUndoRedo(width);
            width.set(2);
            width.set(3);
            editor.preventCommandMerging();
            width.set(4);

            // Trace: 1 to 2 to 3 merged into one step, then 3 to 4 as a second step. So the first
            // undo gives 3, the second gives 1, and redo gives 3 again.
            editor.undo();
            assertEquals(3, width.get());
            editor.undo();
            assertEquals(1, width.get());
            editor.redo();
            assertEquals(3, width.get());

            // a new change drops what was undone before it
            editor.undo();
            width.set(5);
            // Redo has nothing to reapply after the new change, so the value stays 5.
            editor.redo();
            assertEquals(5, width.get());
        });
    }

    @Test
    void dropsTheOldestCommandsBeyondTheStackSize() {
        Fx.run(() -> {
            Editor editor = new Editor();
            DoubleProperty width = new SimpleDoubleProperty(0);
            editor.registerPropertyForUndoRedo(width);
            // Each iteration makes its own step, because merging is prevented after every set: 0
            // to 1, 1 to 2, up to 34 to 35.
            for (int i = 1; i <= 35; i++) {
                width.set(i);
                editor.preventCommandMerging();
            }
            // 40 undos exceed the stack, so the surplus must do nothing rather than fail. Ending
            // at 6 means the 29 steps from 6 to 7 onward survived and the older ones were dropped.
            for (int i = 0; i < 40; i++) {
                editor.undo();
            }
            assertEquals(6, width.get());
        });
    }

    @Test
    void keepsAMovedGraphicInTheAreaAndUndoesMergedMovesAtOnce() {
        Fx.run(() -> {
            Editor editor = new Editor();
            OvalGraphic oval = new OvalGraphic(editor);
            oval.setCenterX(50);
            oval.setCenterY(50);
            oval.setRadiusX(10);
            oval.setRadiusY(10);
            editor.getGraphics().add(oval);

            // The oval spans 40 to 60 on each axis. A move of +500 in x, then -500 in y, must be
            // stopped at the right edge of 100 and the top edge of 0. The tolerances allow for
            // rounding in the bounds.
            editor.execute(new MoveGraphicCommand(oval, 500, 0, 100, 100));
            editor.execute(new MoveGraphicCommand(oval, 0, -500, 100, 100));
            assertTrue(oval.getCenterX() > 50 && oval.getBoundsInParent().getMaxX() <= 100.001);
            assertTrue(oval.getCenterY() < 50 && oval.getBoundsInParent().getMinY() >= -0.001);

            // One undo returns both centers to 50, so the two consecutive moves were merged into
            // one step.
            editor.undo();
            assertEquals(50, oval.getCenterX(), 1e-9);
            assertEquals(50, oval.getCenterY(), 1e-9);
        });
    }
}
