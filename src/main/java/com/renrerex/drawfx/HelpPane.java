/*
 * Lays out the shortcut text and a close button on a white, padded background. The close button
 * runs the Runnable given to setOnClose, so that must be set before the button is pressed, since
 * onClose starts out null.
 */
package com.renrerex.drawfx;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The help window's content: the editor's keyboard shortcuts.
 */
class HelpPane extends VBox {

  private Runnable onClose;

  HelpPane() {
    setSpacing(8);
    setStyle("-fx-padding: 16");
    setBackground(Background.fill(Color.WHITE));
    // The lines are joined with line breaks, so the single label shows one group of shortcuts per
    // line.
    Label shortcuts = new Label(String.join("\n",
        "Space: play / stop",
        "V move, X clip, E eraser, S beam, T text, L line, C curved line, P pen line,",
        "N linked circles, R rectangle, O oval, G polygon",
        "1-5: preset of the current tool",
        "Shortcut+Z undo, Shortcut+Shift+Z redo, Shortcut+D duplicate, Delete / Backspace erase",
        "Arrows move the selected graphic by 1, with Shift by 10",
        "Shortcut+Right / Left: 100 ms forward / back",
        "Esc: finish the current graphic and deselect",
        "Shortcut+M (own window): editor / player"));
    Button close = new Button("close");
    close.setOnAction(event -> onClose.run());
    getChildren().addAll(shortcuts, close);
  }

  void setOnClose(Runnable onClose) {
    this.onClose = onClose;
  }
}
