/*
 * Keeps a polygon as two parallel observable lists of x and y coordinate properties, one pair per
 * vertex. Any change to either list rebuilds the vertex handles and the drawn points, and each
 * vertex property also redraws the points when it changes. Changing the side count replaces both
 * lists with a regular layout. The lists start empty, so a layout needs at least three existing
 * vertices to work from.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset.PolygonPreset;
import com.renrerex.drawfx.toolbars.PresetView;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.shape.Polygon;

/**
 * A polygon through the vertices given by the x and y properties, with a handle on each vertex.
 * Changing the number of sides lays out a regular polygon on the same centre and radii.
 */
public class PolygonGraphic extends ShapeGraphicBase<PolygonGraphic, PolygonPreset> {

    private final IntegerProperty sides = new SimpleIntegerProperty(this, "sides", 3);
    private final ObservableList<DoubleProperty> xProperties = FXCollections.observableArrayList();
    private final ObservableList<DoubleProperty> yProperties = FXCollections.observableArrayList();

    private final Polygon polygon = new Polygon();
    private final InvalidationListener vertexListener = o -> updatePolygon();

    public PolygonGraphic(Editor editor) {
        super(editor, Type.POLYGON);

        polygon.setPickOnBounds(false);
        applyShapeStyle(polygon);
        getChildren().add(polygon);

        // Runs on every change to either list: all drag handles among the children are removed,
        // and only index pairs present in both lists get a new handle, since the x and y lists
        // change one at a time.
        InvalidationListener verticesChanged = o -> {
            getChildren().removeIf(node -> node instanceof DragHandle);
            int count = Math.min(xProperties.size(), yProperties.size());
            for (int i = 0; i < count; i++) {
                DoubleProperty x = xProperties.get(i);
                DoubleProperty y = yProperties.get(i);
                // Removing first keeps a vertex from gaining a second listener when the lists
                // change again; removing a listener that was never added does nothing.
                x.removeListener(vertexListener);
                x.addListener(vertexListener);
                y.removeListener(vertexListener);
                y.addListener(vertexListener);
                createDragHandle(x, y, (dx, dy, e) -> {
                    x.set(x.get() + dx);
                    y.set(y.get() + dy);
                });
            }
            updatePolygon();
        };
        xProperties.addListener(verticesChanged);
        yProperties.addListener(verticesChanged);
        // A change listener, so setting the same side count again leaves the vertices as they are.
        sides.addListener((o, oldSides, newSides) -> layOutSides(newSides.intValue()));

        registerUndoable();
    }

    private void updatePolygon() {
        int count = Math.min(xProperties.size(), yProperties.size());
        // Boxed values suit the Double varargs of setAll; lists of sizes 3 and 2 give four
        // numbers, the vertices (x0,y0) and (x1,y1).
        Double[] points = new Double[2 * count];
        for (int i = 0; i < count; i++) {
            points[2 * i] = xProperties.get(i).get();
            points[2 * i + 1] = yProperties.get(i).get();
        }
        polygon.getPoints().setAll(points);
    }

    // vertices spaced evenly on an ellipse, the first straight above the centre
    private void layOutSides(int count) {
        int size = Math.min(xProperties.size(), yProperties.size());
        if (size < 3 || count < 1) {
            return;
        }
        double centerX = 0, centerY = 0;
        for (int i = 0; i < size; i++) {
            centerX += xProperties.get(i).get() / size;
            centerY += yProperties.get(i).get() / size;
        }
        // for evenly spaced vertices the mean square distance from the centre is half the squared radius
        double squaresX = 0, squaresY = 0;
        for (int i = 0; i < size; i++) {
            squaresX += Math.pow(xProperties.get(i).get() - centerX, 2) / size;
            squaresY += Math.pow(yProperties.get(i).get() - centerY, 2) / size;
        }
        // Example: a square with vertices (0,-1), (1,0), (0,1), (-1,0) has centre (0,0) and mean
        // squared x offset 0.5, so radiusX = sqrt(1) = 1.
        double radiusX = Math.sqrt(2 * squaresX);
        double radiusY = Math.sqrt(2 * squaresY);
        DoubleProperty[] xs = new DoubleProperty[count];
        DoubleProperty[] ys = new DoubleProperty[count];
        for (int i = 0; i < count; i++) {
            // Starting at 180 degrees puts vertex 0 at (centerX, centerY - radiusY), above the
            // centre since y grows downward; for 4 sides the angles 180, 270, 360, 450 give top,
            // left, bottom, right.
            double angle = Math.toRadians(i * 360d / count + 180);
            xs[i] = new SimpleDoubleProperty(centerX + radiusX * Math.sin(angle));
            ys[i] = new SimpleDoubleProperty(centerY + radiusY * Math.cos(angle));
        }
        // Clearing y first makes the pass fired by the x update pair no vertices, so new x values
        // are never matched with old y values; the y update then builds every handle.
        yProperties.clear();
        xProperties.setAll(xs);
        yProperties.setAll(ys);
    }

    @Override
    protected void registerUndoable() {
        super.registerUndoable();
        getEditor().registerPropertyForUndoRedo(sides);
    }

    @Override
    public void move(double deltaX, double deltaY, double areaWidth, double areaHeight) {
        xProperties.forEach(x -> x.set(x.get() + deltaX));
        yProperties.forEach(y -> y.set(y.get() + deltaY));
    }

    @Override
    public Graphic duplicate() {
        PolygonGraphic clone = new PolygonGraphic(getEditor());
        copyPropertiesTo(clone);
        // Set while the clone's lists are still empty, so layOutSides returns early; the vertex
        // copies, shifted by 20, are then appended one at a time.
        clone.sides.set(getSides());
        xProperties.forEach(x -> clone.xProperties.add(new SimpleDoubleProperty(x.get() + 20)));
        yProperties.forEach(y -> clone.yProperties.add(new SimpleDoubleProperty(y.get() + 20)));
        return clone;
    }

    @Override
    protected ObservableList<PolygonPreset> getPresets() {
        return getEditor().getUserPreferences().getPolygonPresets();
    }

    @Override
    protected PresetView createPresetView(int index, PolygonPreset preset) {
        return new PresetView.PolygonPresetView(index, preset);
    }

    public int getSides() {
        return sides.get();
    }

    public IntegerProperty sidesProperty() {
        return sides;
    }

    public void setSides(int sides) {
        this.sides.set(sides);
    }

    public ObservableList<DoubleProperty> getXProperties() {
        return xProperties;
    }

    public ObservableList<DoubleProperty> getYProperties() {
        return yProperties;
    }
}
