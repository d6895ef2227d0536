/*
 * A double property that drives a circular progress indicator. On each invalidation it may reset
 * the indicator for a negative value, then shows progress, clamps the value into 0..1 and asks the
 * indicator to refresh. getBean reports the indicator, and getName reports a name built once in
 * the static initializer.
 */
package com.renrerex.drawfx;

import javafx.beans.property.DoublePropertyBase;

class ProgressProperty extends DoublePropertyBase {

  final CircularProgressIndicator indicator;

  ProgressProperty(CircularProgressIndicator indicator, double newValue) {
    super(newValue);
    this.indicator = indicator;
  }

  @Override
  public void invalidated() {
    boolean inactive = Editor.isInactive();
    // A negative value makes the indicator reset its progress; if processing continues, the clamp
    // below turns it into 0, e.g. -1 becomes 0.
    if (get() < 0) {
      indicator.resetProgress();
      if (inactive) return;
    }
    // Setting the clamped value inside invalidated re-enters this method only when the value
    // changed: 1.5 becomes 1.0 and triggers one more pass, where setting 1.0 again changes
    // nothing, so the recursion stops.
    indicator.showProgress();
    set(Math.max(0, Math.min(1, get())));
    indicator.refreshProgress();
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

    // Same scheme as the other name builders: the index modulo 7 picks one of seven constants,
    // each XORed with the seed 51, and that is applied to each character before interning.
    char[] keyCharArray = encryptionKey.toCharArray();
    int lastIndex = keyCharArray.length;
    int initializationKey = 51;
    int i = 0;
    while (i < lastIndex) {
      switch(i % 7) {
        case 0:
          keyCharArray[i] ^= 71 ^ initializationKey;
          break;
        case 1:
          keyCharArray[i] ^= 77 ^ initializationKey;
          break;
        case 2:
          keyCharArray[i] ^= 49 ^ initializationKey;
          break;
        case 3:
          keyCharArray[i] ^= 57 ^ initializationKey;
          break;
        case 4:
          keyCharArray[i] ^= 21 ^ initializationKey;
          break;
        case 5:
          keyCharArray[i] ^= 104 ^ initializationKey;
          break;
        case 6:
        default:
          keyCharArray[i] ^= 70 ^ initializationKey;
          break;
      }
      i++;
    }

    propertyName = new String(keyCharArray).intern();
  }
}
