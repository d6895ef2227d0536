/*
 * Creates rectangle graphics for the rectangle tool from the editor's pending prototype and lets a
 * lasso box set the rectangle's bounds directly.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.RectangleGraphic;

import javafx.scene.input.MouseEvent;

public class RectangleHandler extends ShapeHandler<RectangleGraphic> {
    public RectangleHandler(GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    protected void applyLasso(double x, double y, double width, double height) {
        // The lasso box is used as is: its corner becomes the rectangle's origin and its size the
        // rectangle's size.
        currentGraphic.setX(x);
        currentGraphic.setY(y);
        currentGraphic.setWidth(width);
        currentGraphic.setHeight(height);
    }

    @Override
    protected boolean matchesGraphic(Graphic clickedGraphic) {
        return clickedGraphic instanceof RectangleGraphic;
    }

    @Override
    protected RectangleGraphic createGraphic(MouseEvent event) {
        double scale = editor.getGraphicsArea().getGraphicScale();
        final RectangleGraphic prototypeGraphic = (RectangleGraphic) editor.getNewGraphic();
        editor.setNewGraphic(new RectangleGraphic(editor));

        // The click is the top-left corner; the default size of 100 scales with the graphics area,
        // so at scale 0.5 the rectangle is 50 by 50.
        prototypeGraphic.setX(event.getX());
        prototypeGraphic.setY(event.getY());
        prototypeGraphic.setWidth(100 * scale);
        prototypeGraphic.setHeight(100 * scale);
        applyAnimationSettings(prototypeGraphic);
        return prototypeGraphic;
    }
}
