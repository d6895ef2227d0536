package com.renrerex.drawfx.paths;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Prepares a line's shape for the wave and zigzag patterns: scales it by the unit scale.
 */
class MunchTransform {

    private final float scale;

    MunchTransform(float scale) {
        this.scale = scale;
    }

    Shape transform(Shape shape) {
        return AffineTransform.getScaleInstance(scale, scale).createTransformedShape(shape);
    }
}
