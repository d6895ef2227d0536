/*
 * Base of the mouse tools: a press records its point and suspends editor property-change handling
 * until the release, and lastX/lastY track the previous event for drag deltas. Lasso helpers turn
 * the lasso rectangle, whose width and height may be negative, into a left, top and positive size.
 * A static int array is shared by every handler and created at class load if none is set.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.GraphicsArea;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;

public abstract class MouseHandler {
    protected final GraphicsArea graphicsArea;
    protected final Editor editor;

    /**
     * Point of the latest press, used by the drag threshold and by lasso sizing.
     */
    protected double startX, startY;
    /**
     * Point of the previous event; subclasses update it after each drag so deltas stay relative.
     */
    protected double lastX, lastY;

    /**
     * One array for every handler; getMarkerArray and getControlState both return this same
     * reference.
     */
    private static int[] markerArray;

    static {
        // Runs once when the class loads and creates a five-element array only when none has been
        // set.
        if (MouseHandler.getMarkerArray() == null) {
            MouseHandler.setMarkerArray(new int[5]);
        }
    }

    protected MouseHandler(final GraphicsArea graphicsArea) {
        this.graphicsArea = graphicsArea;
        this.editor = graphicsArea.getEditor();
    }

    /**
     * Hook called when the tool finishes; cancel tells whether the work is abandoned.
     */
    public void finishHandler(final boolean cancel) {
        // do nothing by default
    }

    public void mousePressed(final MouseEvent event) {
        // Paired with the call in mouseReleased; a subclass that skips super on release would
        // leave property changes ignored.
        editor.setIgnorePropertyChanges(true);
        startX = event.getX();
        startY = event.getY();
        lastX = startX;
        lastY = startY;

        // new actions should not merge into earlier commands
        editor.preventCommandMerging();
    }

    /**
     * True once the pointer is more than 10 from the press point.
     */
    protected boolean exceedsDragThreshold(final MouseEvent event) {
        return Math.abs(new Point2D(startX, startY).distance(new Point2D(event.getX(), event.getY()))) > 10.0;
    }

    public void mouseReleased(final MouseEvent event) {
        editor.setIgnorePropertyChanges(false);
    }

    public void mouseMoved(final MouseEvent event) {
        // do nothing by default
    }

    public void mouseDragged(final MouseEvent event) {
        // do nothing by default
    }

    /**
     * Reads lastX/lastY, so it must run after mousePressed has set them to start the lasso at the
     * press point.
     */
    public void initLasso(final MouseEvent event) {
        final Rectangle lasso = graphicsArea.getLassoRectangle();

        lasso.setWidth(0);
        lasso.setHeight(0);
        lasso.setX(lastX);
        lasso.setY(lastY);
    }

    protected double lassoLeft() {
        final Rectangle lasso = graphicsArea.getLassoRectangle();
        if (lasso.getWidth() < 0) {
            // With a negative width the rectangle extends left: x 100 and width -30 give left 70.
            return lasso.getX() + lasso.getWidth();
        } else {
            return lasso.getX();
        }
    }

    protected double lassoTop() {
        final Rectangle lasso = graphicsArea.getLassoRectangle();
        if (lasso.getHeight() < 0) {
            return lasso.getY() + lasso.getHeight();
        } else {
            return lasso.getY();
        }
    }

    protected double lassoWidth() {
        return Math.abs(graphicsArea.getLassoRectangle().getWidth());
    }

    protected double lassoHeight() {
        return Math.abs(graphicsArea.getLassoRectangle().getHeight());
    }

    public static void setMarkerArray(int[] markerArray) {
        MouseHandler.markerArray = markerArray;
    }

    public static int[] getMarkerArray() {
        return markerArray;
    }

    /**
     * Returns the same shared array as getMarkerArray.
     */
    public static int[] getControlState() {
        return markerArray;
    }
}
