/*
 * A JavaFX double property for a text item that raises every value passed to set() to at least
 * zero, so set(-3) stores 0.0.
 */
package com.renrerex.pb.model;

import javafx.beans.property.SimpleDoubleProperty;

class TextItemClampedDoubleProperty
    extends SimpleDoubleProperty
{
    final TextItem item;

    TextItemClampedDoubleProperty(
            TextItem item,
            Object bean,
            String name)
    {
        super(bean, name);
        this.item = item;
    }

    @Override
    public void set(double newValue)
    {
        super.set(Math.max(0, newValue));
    }
}
