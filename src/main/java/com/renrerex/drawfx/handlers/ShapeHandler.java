/*
 * Common base for shape handlers that gives a newly created shape its animation defaults from the
 * user preferences.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.ShapeGraphicBase;

import javafx.util.Duration;

public abstract class ShapeHandler<T extends ShapeGraphicBase> extends LassoHandlerBase<T> {

    protected ShapeHandler(GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    /**
     * Copies the shape entry and exit flags and their durations in seconds from the preferences,
     * then calls fitAnimationToDuration once all four are set.
     */
    protected void applyAnimationSettings(T prototypeGraphic) {
        prototypeGraphic.setAnimateIn(editor.getUserPreferences().isShowShapesIn());
        prototypeGraphic.setAnimateInDuration(Duration.seconds(editor.getUserPreferences().getShapesIn()));
        prototypeGraphic.setAnimateOut(editor.getUserPreferences().isShowShapesOut());
        prototypeGraphic.setAnimateOutDuration(Duration.seconds(editor.getUserPreferences().getShapesOut()));
        fitAnimationToDuration(prototypeGraphic);
    }
}
