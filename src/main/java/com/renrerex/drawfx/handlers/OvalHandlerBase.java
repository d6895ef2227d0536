/*
 * Maps a lasso box onto an oval graphic for the oval-based handlers.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.OvalGraphicBase;

public abstract class OvalHandlerBase<T extends OvalGraphicBase> extends ShapeHandler<T> {

    public OvalHandlerBase(GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    protected void applyLasso(double x, double y, double width, double height) {
        // The oval is inscribed in the box: box (10, 20, 60, 40) gives center (40, 40) and radii
        // 30 and 20.
        currentGraphic.setCenterX(x + width / 2.0);
        currentGraphic.setCenterY(y + height / 2.0);
        currentGraphic.setRadiusX(width / 2.0);
        currentGraphic.setRadiusY(height / 2.0);
    }
}
