/*
 * Builds a straight two-point line graphic. After the fill colour and end handle are set up, the
 * constructor wires one redraw listener to the endpoint coordinates, line style, stroke width and
 * graphics-area scale, then runs it once so the paths exist before any change. Each redraw passes
 * start and end to drawLine, so the line end is turned along the start-to-end direction. A
 * duplicate copies the shared properties and shifts both points by 20 in x and y.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults.LineDefaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset.LinePreset;
import com.renrerex.drawfx.toolbars.PresetView;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;

/**
 * A straight line from a start point to an end point.
 */
public class LineGraphic extends TwoPointLineGraphicBase<LineGraphic, LinePreset> implements LineDefaults {

    public LineGraphic(Editor editor) {
        super(editor, Type.LINE);
        setFill(defaultLineColor);
        createEndHandle();

        InvalidationListener redraw = o -> drawLine(linePath, shadowPath, heads,
                new Point2D(getStartX(), getStartY()), new Point2D(getEndX(), getEndY()),
                (creator, path) -> creator.fillPathForLine(path, getLineStyle(), getStartX(), getStartY(), getEndX(), getEndY()));
        for (var property : new javafx.beans.Observable[] {startXProperty(), startYProperty(), endXProperty(), endYProperty(),
                lineStyleProperty(), strokeWidthProperty()}) {
            property.addListener(redraw);
        }
        // Wrapped weakly so the graphics area's scale property does not hold this listener
        // strongly; the lambda stays reachable through this graphic's own properties, which hold
        // it directly.
        editor.getGraphicsArea().graphicScaleProperty().addListener(new WeakInvalidationListener(redraw));
        redraw.invalidated(null);

        registerUndoable();
    }

    @Override
    public Graphic duplicate() {
        LineGraphic clone = new LineGraphic(getEditor());
        copyPropertiesTo(clone);
        clone.setStartX(getStartX() + 20);
        clone.setStartY(getStartY() + 20);
        clone.setEndX(getEndX() + 20);
        clone.setEndY(getEndY() + 20);
        return clone;
    }

    @Override
    protected ObservableList<LinePreset> getPresets() {
        return getEditor().getUserPreferences().getLinePresets();
    }

    @Override
    protected PresetView createPresetView(int index, LinePreset preset) {
        return new PresetView.LinePresetView(index, preset);
    }
}
