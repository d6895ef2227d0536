package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.Graphic;

import javafx.scene.input.MouseEvent;

/**
 * Base for tools whose new graphic is sized by the drag rectangle: after CreateGraphicHandler
 * updates the lasso, the left, top and positive width and height are passed to applyLasso.
 */
public abstract class LassoHandlerBase<T extends Graphic> extends CreateGraphicHandler<T> {
    protected LassoHandlerBase(final GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    public void mouseDragged(final MouseEvent event) {
        super.mouseDragged(event);

        // A consumed event means the drag moved a handle instead of drawing the lasso, so the
        // graphic is left alone.
        if (!event.isConsumed() && currentGraphic != null) {
            final double left = lassoLeft();
            final double top = lassoTop();
            final double width = lassoWidth();
            final double height = lassoHeight();

            // Both sides must reach MIN_SIZE; with MIN_SIZE 10, a 40 by 8 lasso keeps the graphic
            // hidden and unchanged.
            if (width >= MIN_SIZE && height >= MIN_SIZE) { // make sure we have enough of a selection
                currentGraphic.setVisible(true);
                applyLasso(left, top, width, height);
            }
        }
    }

    /**
     * Fits the new graphic to the normalised lasso rectangle.
     */
    protected abstract void applyLasso(double left, double top, double width, double height);
}
