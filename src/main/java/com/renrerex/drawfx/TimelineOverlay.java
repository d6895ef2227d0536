/*
 * A timeline region that carries its own style class and is mouse-transparent, so it can cover
 * other timeline nodes without receiving clicks. Its class name is built once in the static
 * initializer.
 */
package com.renrerex.drawfx;

class TimelineOverlay extends TimelineHandleRegion {

  /**
   * Hides the superclass field of the same name and refers to the same TimelineEditor.
   */
  final TimelineEditor timelineEditor;

  public TimelineOverlay(TimelineEditor timelineEditor, Editor editor) {
    super(timelineEditor, editor);
    this.timelineEditor = timelineEditor;

    getStyleClass().add(styleName);

    // Mouse transparency passes all presses to nodes underneath, so the inherited release handler
    // never runs for this overlay.
    setMouseTransparent(true);
  }

  private static final String styleName;

  static {

    // Decodes the style class name.
    final String encryptionKey = "";

    // Each character is XORed with one of seven constants chosen by its index modulo 7, each
    // combined with the seed 83, before interning.
    char[] keyCharArray = encryptionKey.toCharArray();
    int lastIndex = keyCharArray.length;
    int initializationKey = 83;
    int i = 0;
    while (i < lastIndex) {
      switch(i % 7) {
        case 0:
          keyCharArray[i] ^= 111 ^ initializationKey;
          break;
        case 1:
          keyCharArray[i] ^= 76 ^ initializationKey;
          break;
        case 2:
          keyCharArray[i] ^= 50 ^ initializationKey;
          break;
        case 3:
          keyCharArray[i] ^= 120 ^ initializationKey;
          break;
        case 4:
          keyCharArray[i] ^= 72 ^ initializationKey;
          break;
        case 5:
          keyCharArray[i] ^= 38 ^ initializationKey;
          break;
        case 6:
        default:
          keyCharArray[i] ^= 79 ^ initializationKey;
          break;
      }
      i++;
    }

    styleName = new String(keyCharArray).intern();
  }
}
