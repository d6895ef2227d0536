/*
 * Shared machinery for graphics drawn as paths. It keeps line style and line-end type as undoable
 * properties and turns stroke width times the graphics-area scale into dash, wave and zigzag
 * sizes. Subclasses call addLineNodes once to style a line path and its shadow and get four heads
 * back. They then call drawLine on every geometry change; drawLine fills the line through a
 * LinePathCreator, copies it to the shadow and places every head.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset;

import com.renrerex.drawfx.paths.LinePathCreator;

import java.util.function.BiConsumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.shape.Path;
import javafx.scene.shape.StrokeLineCap;

/**
 * Base of the graphics drawn as lines, with a line style and a line end.
 */
public abstract class LineGraphicBase<G extends LineGraphicBase<G, P>, P extends Preset<G>> extends Graphic<G, P> {

    public enum LineStyle {
        SIMPLE, DASHED, WAVE, ZIGZAG
    }

    public enum LineEndType {
        NONE, ARROW, LINE
    }

    private final ObjectProperty<LineStyle> lineStyle =
            new SimpleObjectProperty<>(this, "lineStyle", Defaults.LineBaseDefaults.defaultLineStyle);
    private final ObjectProperty<LineEndType> lineEndType =
            new SimpleObjectProperty<>(this, "lineEndType", Defaults.LineBaseDefaults.defaultLineEndType);

    protected LineGraphicBase(Editor editor, Type type) {
        super(editor, type);
        // Keeps the dash list in step with the style; the direct call below sets it for the
        // initial style, since the listener fires only on later changes.
        lineStyle.addListener(o -> updateStrokeDashes());
        updateStrokeDashes();
    }

    public LineStyle getLineStyle() {
        return lineStyle.get();
    }

    public ObjectProperty<LineStyle> lineStyleProperty() {
        return lineStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle.set(lineStyle);
    }

    public LineEndType getLineEndType() {
        return lineEndType.get();
    }

    public ObjectProperty<LineEndType> lineEndTypeProperty() {
        return lineEndType;
    }

    public void setLineEndType(LineEndType lineEndType) {
        this.lineEndType.set(lineEndType);
    }

    /**
     * Stroke width in area pixels: width 2 at scale 1.5 gives 3, so the style height is 12, one
     * wave or zigzag 24, and a dash and its gap 6 each.
     */
    private double getScaledStrokeWidth() {
        return getStrokeWidth() * getEditor().getGraphicsArea().getGraphicScale();
    }

    /**
     * The height of the wave or zigzag pattern.
     */
    public float getLineStyleHeight() {
        return (float) (4 * getScaledStrokeWidth());
    }

    /**
     * The length of one wave or zigzag.
     */
    public float getLineStyleLength() {
        return (float) (8 * getScaledStrokeWidth());
    }

    /**
     * The length of a dash and of the gap after it.
     */
    public double getDashSize() {
        return 2 * getScaledStrokeWidth();
    }

    @Override
    protected void updateStrokeDashes() {
        if (getLineStyle() == LineStyle.DASHED) {
            // A DASHED line gets one dash and an equal gap, repeated; any other style clears the
            // list so both paths draw solid.
            getNodeStrokeDashes().setAll(getDashSize(), getDashSize());
        }
        else {
            getNodeStrokeDashes().clear();
        }
    }

    @Override
    public void copyPropertiesTo(Graphic other) {
        super.copyPropertiesTo(other);
        if (other instanceof LineGraphicBase) {
            ((LineGraphicBase<?, ?>) other).setLineStyle(getLineStyle());
            ((LineGraphicBase<?, ?>) other).setLineEndType(getLineEndType());
        }
    }

    @Override
    protected void registerUndoable() {
        super.registerUndoable();
        getEditor().registerPropertyForUndoRedo(lineStyle);
        getEditor().registerPropertyForUndoRedo(lineEndType);
    }

    /**
     * Styles the path of a single line and its shadow, and adds them to the graphic with the four
     * line ends: arrow, arrow shadow, bar, bar shadow.
     */
    Head[] addLineNodes(Path line, Path shadow) {
        line.strokeProperty().bind(fillProperty());
        shadow.strokeProperty().bind(shadowColorProperty());
        shadow.translateXProperty().bind(shadowOffsetXProperty());
        shadow.translateYProperty().bind(shadowOffsetYProperty());
        shadow.visibleProperty().bind(showShadowProperty());
        for (Path path : new Path[] {line, shadow}) {
            path.setStrokeLineCap(StrokeLineCap.BUTT);
            // bindContent copies the shared dash list into each path's dash array and keeps it
            // updated, so updateStrokeDashes reaches line and shadow alike.
            Bindings.bindContent(path.getStrokeDashArray(), getNodeStrokeDashes());
            applyPathStyle(path);
        }
        // Returned in this order, which the child order below relies on: 0 arrow, 1 its shadow, 2
        // bar, 3 its shadow.
        Head[] heads = {new Arrow(this, false), new Arrow(this, true), new OrthogonalLine(this, false), new OrthogonalLine(this, true)};
        for (Head head : heads) {
            head.fillProperty().bind(head.isShadow() ? shadowColorProperty() : fillProperty());
            // Each head shows only for its own end type, so NONE hides all four; shadow heads also
            // need the shadow to be shown.
            BooleanExpression shown = lineEndType.isEqualTo(head instanceof Arrow ? LineEndType.ARROW : LineEndType.LINE);
            head.visibleProperty().bind(head.isShadow() ? shown.and(showShadowProperty()) : shown);
            head.setPickOnBounds(false);
            registerNode(head);
        }
        // Later children paint on top, so the shadow path and both shadow heads lie below the line
        // and its ends.
        getChildren().addAll(shadow, heads[1], heads[3], line, heads[0], heads[2]);
        return heads;
    }

    /**
     * Redraws a single line in the current style, its shadow and its ends; the ends point from
     * previous to end.
     */
    void drawLine(Path line, Path shadow, Head[] heads, Point2D previous, Point2D end, BiConsumer<LinePathCreator, Path> draw) {
        float width = getStrokeWidth().floatValue();
        // Only a positive width and positive pattern sizes reach the path creator; otherwise the
        // line is left empty, while the shadow copy and head updates below still run.
        if (width > 0 && getLineStyleLength() > 0 && getLineStyleHeight() > 0) {
            LinePathCreator creator = new LinePathCreator(width, getLineStyleLength(), getLineStyleHeight());
            draw.accept(creator, line);
        }
        else {
            line.getElements().clear();
        }
        // The shadow takes the line's elements as they are; its offset comes from the translate
        // bindings set in addLineNodes.
        shadow.getElements().setAll(line.getElements());
        for (Head head : heads) {
            head.update(previous, end);
        }
    }
}
