/*
 * Before anything is removed, execute records a removed-state command for each graphic and a copy
 * of the clipped path list. It then empties the editor's selection, graphics and clip paths. Undo
 * replays those states and restores the path list. Each execute rebuilds both records, so a redo
 * captures the drawing as it is at that moment.
 */
package com.renrerex.drawfx;

import com.renrerex.drawfx.command.Command;
import com.renrerex.drawfx.command.GraphicStateCommand;
import com.renrerex.drawfx.graphics.Graphic;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

/**
 * Removes all graphics and clip paths of the drawing; undo puts them back.
 */
class ClearCommand extends Command {

    private final List<GraphicStateCommand> graphicStates = new ArrayList<>();
    private final List<List<Point2D>> clippedPaths = new ArrayList<>();

    ClearCommand(Editor editor) {
        super("Clear");
    }

    @Override
    public void execute(Editor editor) {
        // Emptied first so that a redo does not add a second set of states after the first.
        graphicStates.clear();
        for (Graphic graphic : editor.getGraphics()) {
            GraphicStateCommand state = new GraphicStateCommand(graphic);
            state.setRemoved(true);
            graphicStates.add(state);
        }
        clippedPaths.clear();
        clippedPaths.addAll(editor.getGraphicsArea().getClippedPaths());

        editor.setSelectedGraphic(null);
        editor.getGraphics().clear();
        // the area's clips follow its clipped paths
        editor.getGraphicsArea().getClippedPaths().clear();
    }

    @Override
    public void undo(Editor editor) {
        graphicStates.forEach(GraphicStateCommand::undo);
        // setAll puts the saved paths back in their former order, and GraphicsArea's listener on
        // this list then rebuilds the editor's clips from them.
        editor.getGraphicsArea().getClippedPaths().setAll(clippedPaths);
    }
}
