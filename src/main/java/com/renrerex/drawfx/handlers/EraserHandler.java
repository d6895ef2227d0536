/*
 * Erases on each press: the graphic under the pointer if there is one, otherwise the clip path
 * there; a press on neither does nothing. Drags and releases keep the inherited behaviour.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.Graphic;

import javafx.scene.input.MouseEvent;

public class EraserHandler extends ToolHandler {
    public EraserHandler(final GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    public void mousePressed(final MouseEvent event) {
        super.mousePressed(event);
        final Graphic result = graphicsArea.findGraphic(event);
        if (result != null) {
            graphicsArea.erase(result);
        } else {
            final GraphicsArea.ClipPath clip = graphicsArea.findClip(event);
            if (clip != null) {
                graphicsArea.erase(clip);
            }
        }
    }
}
