/*
 * Gives filled graphics their starting fill, stroke, 3-wide stroke and half opacity. It binds a
 * shadow onto each shape once the base styling is done, and adds a fade after the base class's
 * timeline entries.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset;

import javafx.animation.Timeline;
import javafx.scene.shape.Shape;

/**
 * Base of the filled shapes; they cast a drop shadow and fade in and out.
 */
public abstract class ShapeGraphicBase<G extends ShapeGraphicBase<G, P>, P extends Preset<G>> extends Graphic<G, P> {

    protected ShapeGraphicBase(Editor editor, Type type) {
        super(editor, type);
        setFill(Defaults.ShapeDefaults.defaultShapeFillColor);
        setStroke(Defaults.ShapeDefaults.defaultShapeStrokeColor);
        setStrokeWidth(3);
        // On the 0 to 100 opacity scale, 50 is half.
        setNodeOpacity(50);
    }

    @Override
    protected void applyShapeStyle(Shape shape) {
        super.applyShapeStyle(shape);
        bindShadow(shape);
    }

    @Override
    public void addToTimeline(Timeline timeline) {
        super.addToTimeline(timeline);
        addFadeToTimeline(timeline);
    }
}
