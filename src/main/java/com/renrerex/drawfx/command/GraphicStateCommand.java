/*
 * Records a graphic's timing and animation settings when the command is created, so that undo can
 * write them back. If setRemoved(true) was called, undo also re-adds the graphic to its editor's
 * graphics collection before restoring the values.
 */
package com.renrerex.drawfx.command;

import com.renrerex.drawfx.graphics.Graphic;

import javafx.util.Duration;

/**
 * Command for the graphic state.
 */
public class GraphicStateCommand {

    private final Duration time;
    private final Duration showingDuration;
    private final boolean animateIn;
    private final Duration animateInDuration;
    private final boolean animateOut;
    private final Duration animateOutDuration;
    private final Graphic graphic;
    private boolean removed;

    /**
     * Creates a new instance.
     * 
     * @param graphic the graphic
     */
    public GraphicStateCommand(Graphic graphic) {
        super();
        this.graphic = graphic;
        // Each value is read only once, here, so the command must be created before the graphic is
        // edited for undo to revert that edit.
        time = graphic.getTime();
        showingDuration = graphic.getShowingDuration();
        animateIn = graphic.isAnimateIn();
        animateInDuration = graphic.getAnimateInDuration();
        animateOut = graphic.isAnimateOut();
        animateOutDuration = graphic.getAnimateOutDuration();
    }

    /**
     * Undo the edit to the graphic state.
     */
    public void undo() {
        // Without the removed flag, undo only resets settings and leaves the editor's collection
        // untouched.
        if (removed) {
            graphic.getEditor().getGraphics().add(graphic);
        }
        graphic.setTime(time);
        graphic.setShowingDuration(showingDuration);
        graphic.setAnimateIn(animateIn);
        graphic.setAnimateInDuration(animateInDuration);
        graphic.setAnimateOut(animateOut);
        graphic.setAnimateOutDuration(animateOutDuration);
    }

    public Graphic getGraphic() {
        return graphic;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

}
