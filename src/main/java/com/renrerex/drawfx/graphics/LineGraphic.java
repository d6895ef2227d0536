package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults.LineDefaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset.LinePreset;
import com.renrerex.drawfx.toolbars.PresetView;

import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.shape.Path;

/**
 * A straight line from a start point to an end point.
 */
public class LineGraphic extends LineGraphicBase<LineGraphic, LinePreset> implements LineDefaults {

    private final DoubleProperty startX = new SimpleDoubleProperty(this, "startX");
    private final DoubleProperty startY = new SimpleDoubleProperty(this, "startY");
    private final DoubleProperty endX = new SimpleDoubleProperty(this, "endX");
    private final DoubleProperty endY = new SimpleDoubleProperty(this, "endY");

    private final Path linePath = new Path();
    private final Path shadowPath = new Path();
    private final Head[] heads;
    private final DragHandle endHandle;

    public LineGraphic(Editor editor) {
        super(editor, Type.LINE);
        setFill(defaultLineColor);

        heads = addLineNodes(linePath, shadowPath);
        createDragHandle(startX, startY, (dx, dy, e) -> {
            setStartX(getStartX() + dx);
            setStartY(getStartY() + dy);
        });
        endHandle = createDragHandle(endX, endY, (dx, dy, e) -> {
            setEndX(getEndX() + dx);
            setEndY(getEndY() + dy);
        });

        InvalidationListener redraw = o -> drawLine(linePath, shadowPath, heads,
                new Point2D(getStartX(), getStartY()), new Point2D(getEndX(), getEndY()),
                (creator, path) -> creator.fillPathForLine(path, getLineStyle(), getStartX(), getStartY(), getEndX(), getEndY()));
        for (var property : new javafx.beans.Observable[] {startX, startY, endX, endY, lineStyleProperty(), strokeWidthProperty(),
                editor.getGraphicsArea().graphicScaleProperty()}) {
            property.addListener(redraw);
        }
        redraw.invalidated(null);

        registerUndoable();
    }

    public DragHandle getEndHandle() {
        return endHandle;
    }

    @Override
    protected void registerUndoable() {
        super.registerUndoable();
        getEditor().registerPropertyForUndoRedo(startX);
        getEditor().registerPropertyForUndoRedo(startY);
        getEditor().registerPropertyForUndoRedo(endX);
        getEditor().registerPropertyForUndoRedo(endY);
    }

    @Override
    public void addToTimeline(Timeline timeline) {
        super.addToTimeline(timeline);
        addFadeToTimeline(timeline);
    }

    @Override
    public void move(double deltaX, double deltaY, double areaWidth, double areaHeight) {
        setStartX(getStartX() + deltaX);
        setStartY(getStartY() + deltaY);
        setEndX(getEndX() + deltaX);
        setEndY(getEndY() + deltaY);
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

    public double getStartX() {
        return startX.get();
    }

    public DoubleProperty startXProperty() {
        return startX;
    }

    public void setStartX(double startX) {
        this.startX.set(startX);
    }

    public double getStartY() {
        return startY.get();
    }

    public DoubleProperty startYProperty() {
        return startY;
    }

    public void setStartY(double startY) {
        this.startY.set(startY);
    }

    public double getEndX() {
        return endX.get();
    }

    public DoubleProperty endXProperty() {
        return endX;
    }

    public void setEndX(double endX) {
        this.endX.set(endX);
    }

    public double getEndY() {
        return endY.get();
    }

    public DoubleProperty endYProperty() {
        return endY;
    }

    public void setEndY(double endY) {
        this.endY.set(endY);
    }
}
