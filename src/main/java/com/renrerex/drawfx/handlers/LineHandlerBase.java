/*
 * Shared line set-up: copies the line animation settings from the user preferences onto a new line
 * and trims them to the graphic's showing time.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.LineGraphicBase;

import javafx.util.Duration;

public abstract class LineHandlerBase<T extends LineGraphicBase> extends CreateGraphicHandler<T> {
    protected LineHandlerBase(final GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    protected void applyLineAnimation(final T result) {
        // The preference durations are in seconds; fitAnimationToDuration then shortens them if in
        // and out together exceed the showing duration.
        result.setAnimateIn(editor.getUserPreferences().isShowLinesIn());
        result.setAnimateInDuration(Duration.seconds(editor.getUserPreferences().getLinesIn()));
        result.setAnimateOut(editor.getUserPreferences().isShowLinesOut());
        result.setAnimateOutDuration(Duration.seconds(editor.getUserPreferences().getLinesOut()));
        fitAnimationToDuration(result);
    }
}
