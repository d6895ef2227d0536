/*
 * Creates text boxes that carry an arrow point below them, starts editing on a double click over
 * an existing text box and right after a new box is released, and lets a lasso box set the box
 * bounds.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.command.Command;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.TextGraphic;

import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public class TextHandler extends LassoHandlerBase<TextGraphic> {

    public TextHandler(GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    public void mousePressed(MouseEvent event) {
        super.mousePressed(event);
        // start editing immediately on double click
        if (event.getClickCount() == 2) {
            // The graphic under the pointer is looked up anew; a double click on any other kind of
            // graphic starts no editing here.
            Graphic clickedGraphic = graphicsArea.findGraphic(event);
            if (clickedGraphic instanceof TextGraphic) {
                clickedGraphic.startEdit();
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        super.mouseReleased(event);
        // start editing a newly created graphic immediately
        if (graphicsArea.isCreatingNewGraphic()) {
            currentGraphic.startEdit();
        }
    }

    @Override
    protected void applyLasso(double x, double y, double width, double height) {
        currentGraphic.setX(x);
        currentGraphic.setY(y);
        currentGraphic.setArrowX(x + width / 2);
        // The arrow sits centered below the box, 25 units under its bottom edge: box (0, 0, 200,
        // 50) gives arrow (100, 75).
        currentGraphic.setArrowY(y + height + 25);
        currentGraphic.setWidth(width);
        currentGraphic.setHeight(height);
    }

    @Override
    protected boolean matchesGraphic(Graphic clickedGraphic) {
        return clickedGraphic instanceof TextGraphic;
    }

    @Override
    protected TextGraphic createGraphic(MouseEvent event) {
        double scale = editor.getGraphicsArea().getGraphicScale();
        TextGraphic prototypeGraphic = (TextGraphic) editor.getNewGraphic();
        editor.setNewGraphic(new TextGraphic(editor));
        int[] controlState = MouseHandler.getControlState();
        prototypeGraphic.setX(event.getX());
        prototypeGraphic.setY(event.getY());

        prototypeGraphic.setWidth(300 * scale);
        prototypeGraphic.setHeight(75 * scale);
        // The default box is 300 by 75 scaled units with the click as its top-left corner; the
        // arrow starts at its horizontal middle, 25 scaled units below it: at scale 1 it is 150
        // right and 100 down from the click.
        prototypeGraphic.setArrowX(event.getX() + 150*scale);
        prototypeGraphic.setArrowY(event.getY() + 100*scale);

        // Text boxes take their own entry and exit animation settings, separate from the shape
        // settings.
        prototypeGraphic.setAnimateIn(editor.getUserPreferences().isShowTextBoxIn());
        prototypeGraphic.setAnimateInDuration(Duration.seconds(editor.getUserPreferences().getTextBoxIn()));
        prototypeGraphic.setAnimateOut(editor.getUserPreferences().isShowTextBoxOut());
        prototypeGraphic.setAnimateOutDuration(Duration.seconds(editor.getUserPreferences().getTextBoxOut()));
        fitAnimationToDuration(prototypeGraphic);
        if (controlState == null) {
            Command.setControlFlag(!Command.isControlFlag());
        }
        return prototypeGraphic;
    }
}
