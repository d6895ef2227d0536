/*
 * A double property for a rectangle graphic that keeps each value written through set at 10 or
 * more.
 */
package com.renrerex.drawfx.graphics;

import javafx.beans.property.SimpleDoubleProperty;

/**
 * Minimum value for a rectangle graphic
 *
 */
class RectangleMinValueProperty extends SimpleDoubleProperty {

	final RectangleGraphic graphic;

	RectangleMinValueProperty(RectangleGraphic graphic, Object bean, String name, double initialValue) {
		super(bean, name, initialValue);
		this.graphic = graphic;
	}

	@Override
	public void set(double v) {
		// For example, set(-3) stores 10 and set(12) stores 12.
		super.set(Math.max(10, v));
	}

}
