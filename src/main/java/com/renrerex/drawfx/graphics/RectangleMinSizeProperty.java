package com.renrerex.drawfx.graphics;

import javafx.beans.property.SimpleDoubleProperty;

/**
 * Minimum size property for a rectangle graphic
 *
 */
class RectangleMinSizeProperty extends SimpleDoubleProperty {

	final RectangleGraphic graphic;

	RectangleMinSizeProperty(RectangleGraphic g, Object rectValueProperty, String minSize, double d) {
		super(rectValueProperty, minSize, d);
		graphic = g;
	}

	/**
	 * Sizes below 10 are stored as 10; NaN passes through Math.max unchanged.
	 */
	@Override
	public void set(double v) {
		super.set(Math.max(10, v));
	}

}
