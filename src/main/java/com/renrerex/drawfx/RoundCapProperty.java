/*
 * A boolean property that sets the stroke line cap on the indicator's two arcs. When the value is
 * true, both arcs get round caps, and the method returns at once if Editor.isActive() is false. In
 * every other case both arcs end with square caps. getBean returns the indicator, and getName
 * returns a name built once in the static initializer.
 */
package com.renrerex.drawfx;

import javafx.beans.property.BooleanPropertyBase;
import javafx.scene.shape.StrokeLineCap;

class RoundCapProperty extends BooleanPropertyBase {

  final CircularProgressIndicator indicator;

  RoundCapProperty(CircularProgressIndicator indicator, boolean newValue) {
    super(newValue);
    this.indicator = indicator;
  }

  @Override
  public void invalidated() {
    boolean active = Editor.isActive();
    if (get()) {
      indicator.arcOne.setStrokeLineCap(StrokeLineCap.ROUND);
      indicator.arcTwo.setStrokeLineCap(StrokeLineCap.ROUND);
      if (!active) return;
    }
    // Reached for false, and also for true when Editor.isActive() holds, so in those cases both
    // arcs finish with square caps.
    indicator.arcOne.setStrokeLineCap(StrokeLineCap.SQUARE);
    indicator.arcTwo.setStrokeLineCap(StrokeLineCap.SQUARE);
  }

  @Override
  public Object getBean() {
    return indicator;
  }

  @Override
  public String getName() {
    return propertyName;
  }

  private static final String propertyName;

  static {
    // Decodes the property name.
    final String encryptionKey = "";

    // Each character is XORed with one of seven constants picked by its index modulo 7, each
    // combined with the seed 111, and the result is interned.
    char[] keyCharArray = encryptionKey.toCharArray();
    int lastIndex = keyCharArray.length;
    int initializationKey = 111;
    int i = 0;
    while (i < lastIndex) {
      switch(i % 7) {
        case 0:
          keyCharArray[i] ^= 1 ^ initializationKey;
          break;
        case 1:
          keyCharArray[i] ^= 25 ^ initializationKey;
          break;
        case 2:
          keyCharArray[i] ^= 115 ^ initializationKey;
          break;
        case 3:
          keyCharArray[i] ^= 15 ^ initializationKey;
          break;
        case 4:
          keyCharArray[i] ^= 47 ^ initializationKey;
          break;
        case 5:
          keyCharArray[i] ^= 78 ^ initializationKey;
          break;
        case 6:
        default:
          keyCharArray[i] ^= 114 ^ initializationKey;
          break;
      }
      i++;
    }

    propertyName = new String(keyCharArray).intern();
  }
}
