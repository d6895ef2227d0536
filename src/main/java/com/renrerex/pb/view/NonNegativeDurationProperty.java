/*
 * An object property holding a Duration that ignores any negative value and keeps its previous
 * one; zero is accepted.
 */
package com.renrerex.pb.view;

import java.time.Duration;

import javafx.beans.property.SimpleObjectProperty;

class NonNegativeDurationProperty extends SimpleObjectProperty<Duration> {

   final TimelineEditor editor;

   NonNegativeDurationProperty(TimelineEditor editor, Object bean, String name, Duration initialValue) {
      super(bean, name, initialValue);
      this.editor = editor;
   }

   @Override
   public void set(Duration value) {
      // A null value throws NullPointerException here, because isNegative is called on it.
      if (!value.isNegative()) super.set(value);
   }
}
