/*
 * A double property whose setValue throws IllegalArgumentException for zero or negative input and
 * leaves the stored value unchanged.
 */
package com.renrerex.pb.view;

import javafx.beans.property.SimpleDoubleProperty;

class PositiveDoubleProperty extends SimpleDoubleProperty {

   private static final String invalidValueMessage =
      "".intern();
   final DurationView view;

   PositiveDoubleProperty(DurationView view, Object bean, String name, double value) {
      super(bean, name, value);
      this.view = view;
   }

   @Override
   public void setValue(Number value) {
      // NaN passes this check, because NaN <= 0 is false.
      if (value.doubleValue() <= 0)
         throw new IllegalArgumentException(invalidValueMessage);
      super.setValue(value);
   }
}
