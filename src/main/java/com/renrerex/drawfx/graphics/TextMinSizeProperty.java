/*
 * A double property for a text graphic that clamps each value written through set to at least 10.
 */
package com.renrerex.drawfx.graphics;

import javafx.beans.property.SimpleDoubleProperty;

/**
 * Minimum size property for a text graphic.
 *
 */
class TextMinSizeProperty extends SimpleDoubleProperty {

	final TextGraphic graphic;

	TextMinSizeProperty(TextGraphic graphic, Object bean, String name, double initialValue) {
		super(bean, name, initialValue);
		this.graphic = graphic;
	}

	@Override
	public void set(double v) {
		// For example, set(7) stores 10 and set(30) stores 30.
		super.set(Math.max(10, v));
	}

}
