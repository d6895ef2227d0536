/*
 * Puts a graphic into the editor's list of graphics and takes it out again on undo, clearing the
 * selection if it pointed at that graphic.
 */
package com.renrerex.drawfx.command;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.graphics.Graphic;

/**
 * Adds a new graphic to the drawing; undo takes it out again.
 */
public class AddGraphicCommand extends Command {

    private final Graphic graphic;

    public AddGraphicCommand(String name, Graphic graphic) {
        super(name);
        this.graphic = graphic;
    }

    @Override
    public void execute(Editor editor) {
        // The check keeps a redo, or a graphic already added, from putting the same graphic in the
        // list twice.
        if (!editor.getGraphics().contains(graphic)) {
            editor.getGraphics().add(graphic);
        }
    }

    @Override
    public void undo(Editor editor) {
        // Clearing first keeps the editor from holding a selected graphic that is no longer in the
        // drawing.
        if (editor.getSelectedGraphic() == graphic) {
            editor.setSelectedGraphic(null);
        }
        editor.getGraphics().remove(graphic);
    }
}
