/*
 * Base for timeline regions the user can press. It adds a style class built once in the static
 * initializer. On each mouse press it calls the editor's preventCommandMerging before any other
 * handling of that press. Subclasses inherit the release handling of TimelineHandleRegion, which
 * rescales the graphic's times.
 */
package com.renrerex.drawfx;

import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

abstract class PressableTimelineRegion extends TimelineHandleRegion {

  final Duration animationDuration = Duration.millis(250);

  /**
   * Holds the same TimelineEditor as the superclass field of the same name, which this declaration
   * hides.
   */
  final TimelineEditor timelineEditor;

  public PressableTimelineRegion(TimelineEditor timelineEditor, Editor editor) {
    super(timelineEditor, editor);
    this.timelineEditor = timelineEditor;

    getStyleClass().add(styleName);

    addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
      editor.preventCommandMerging();
    });
  }

  private static final String styleName;

  static {

    // Decodes the style class name.
    final String encryptionKey = "";

    // Each character is XORed with one of seven constants chosen by its index modulo 7, each
    // combined with the seed 51; the result is interned so equal class names share one instance.
    char[] keyCharArray = encryptionKey.toCharArray();
    int lastIndex = keyCharArray.length;
    int initializationKey = 51;
    int i = 0;
    while (i < lastIndex) {
      switch(i % 7) {
        case 0:
          keyCharArray[i] ^= 102 ^ initializationKey;
          break;
        case 1:
          keyCharArray[i] ^= 32 ^ initializationKey;
          break;
        case 2:
          keyCharArray[i] ^= 17 ^ initializationKey;
          break;
        case 3:
          keyCharArray[i] ^= 43 ^ initializationKey;
          break;
        case 4:
          keyCharArray[i] ^= 68 ^ initializationKey;
          break;
        case 5:
          keyCharArray[i] ^= 116 ^ initializationKey;
          break;
        case 6:
        default:
          keyCharArray[i] ^= 110 ^ initializationKey;
          break;
      }
      i++;
    }

    styleName = new String(keyCharArray).intern();
  }
}
