/*
 * Turns a ButtonType into its label text in upper case for display, with an empty string for null;
 * converting text back always yields null.
 */
package com.renrerex.drawfx;

import javafx.scene.control.ButtonType;
import javafx.util.StringConverter;

class ButtonTypeConverter extends StringConverter<ButtonType> {

  final Editor editor;

  ButtonTypeConverter(Editor editor) {
    this.editor = editor;
  }

  @Override
  public String toString(ButtonType object) {
    if (object != null) {
      return object.getText().toUpperCase();
    } else {
      return "";
    }
  }

  @Override
  public ButtonType fromString(String string) {
    return null;
  }
}
