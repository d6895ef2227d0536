/*
 * Creates oval graphics for the oval tool from the editor's pending prototype, placing each new
 * oval around the click point; lasso resizing comes from OvalHandlerBase.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.OvalGraphic;

import javafx.scene.input.MouseEvent;

public class OvalHandler extends OvalHandlerBase<OvalGraphic> {
    public OvalHandler(GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    protected boolean matchesGraphic(Graphic clickedGraphic) {
        return clickedGraphic instanceof OvalGraphic;
    }

    @Override
    protected OvalGraphic createGraphic(MouseEvent event) {
        double scale = editor.getGraphicsArea().getGraphicScale();
        final OvalGraphic prototypeGraphic = (OvalGraphic) editor.getNewGraphic();
        // The prototype is handed out as the new graphic, so a fresh one is stored for the next
        // oval.
        editor.setNewGraphic(new OvalGraphic(editor));
        prototypeGraphic.setCenterX(event.getX());
        prototypeGraphic.setCenterY(event.getY());
        // The 90-unit radius scales with the graphics area: at scale 2 both radii are 180.
        prototypeGraphic.setRadiusX(90 * scale);
        prototypeGraphic.setRadiusY(90 * scale);
        applyAnimationSettings(prototypeGraphic);
        return prototypeGraphic;
    }
}
