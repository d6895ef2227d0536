/*
 * Holds the point list of line graphics built point by point, and a listener slot for the handle
 * of the newest point. Points are mutable MyPoint2D objects in an observable list. Adding or
 * removing points fires list events, but moving a point with add or the setters changes it in
 * place without any list event. Copying properties appends fresh copies of every point to the
 * other graphic's list.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset;

import java.io.Serializable;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Base of the line graphics built point by point.
 */
public abstract class MultiLineGraphicBase<G extends MultiLineGraphicBase<G, P>, P extends Preset<G>> extends LineGraphicBase<G, P> {

    /**
     * A point of the line; moving it with add changes it in place.
     */
    public static class MyPoint2D implements Serializable {

        private double x;
        private double y;

        public MyPoint2D(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        public void add(double deltaX, double deltaY) {
            x += deltaX;
            y += deltaY;
        }
    }

    /**
     * Told about the handle of the newest point, which follows the mouse while drawing.
     */
    @FunctionalInterface
    public interface LastHandleListener {
        void accept(DragHandle handle);
    }

    private final ObservableList<MyPoint2D> points = FXCollections.observableArrayList();
    /**
     * Only stored and returned here; null until set.
     */
    private LastHandleListener onLastHandleChanged;

    protected MultiLineGraphicBase(Editor editor, Type type) {
        super(editor, type);
    }

    public ObservableList<MyPoint2D> getPoints() {
        return points;
    }

    public void addPoint(double x, double y) {
        points.add(new MyPoint2D(x, y));
    }

    public LastHandleListener getOnLastHandleChanged() {
        return onLastHandleChanged;
    }

    public void setOnLastHandleChanged(LastHandleListener onLastHandleChanged) {
        this.onLastHandleChanged = onLastHandleChanged;
    }

    @Override
    public void copyPropertiesTo(Graphic other) {
        super.copyPropertiesTo(other);
        if (other instanceof MultiLineGraphicBase) {
            ObservableList<MyPoint2D> copy = ((MultiLineGraphicBase<?, ?>) other).getPoints();
            // Appends after any points the other graphic already has; each copy is a new object,
            // so moving a point in one graphic leaves the other unchanged.
            points.forEach(p -> copy.add(new MyPoint2D(p.getX(), p.getY())));
        }
    }
}
