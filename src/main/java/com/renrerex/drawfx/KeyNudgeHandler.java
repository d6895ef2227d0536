/*
 * Turns key presses into editor moves. The four plain combinations nudge by 1 unit and the four
 * fast ones by 10, with up and left using negative offsets. handle tests the combinations in a
 * fixed order, and for each match it calls moveByKey and consumes the event.
 */
package com.renrerex.drawfx;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

class KeyNudgeHandler implements EventHandler<KeyEvent> {

  final KeyCombination upKey;

  final KeyCombination downKey;

  final KeyCombination leftKey;

  final KeyCombination rightKey;

  final KeyCombination upFastKey;

  final KeyCombination downFastKey;

  final KeyCombination leftFastKey;

  final KeyCombination rightFastKey;

  final Editor editor;

  KeyNudgeHandler(
      Editor editor,
      KeyCombination upKey,
      KeyCombination downKey,
      KeyCombination leftKey,
      KeyCombination rightKey,
      KeyCombination upFastKey,
      KeyCombination downFastKey,
      KeyCombination leftFastKey,
      KeyCombination rightFastKey) {

    this.editor = editor;
    this.upKey = upKey;
    this.downKey = downKey;
    this.leftKey = leftKey;
    this.rightKey = rightKey;
    this.upFastKey = upFastKey;
    this.downFastKey = downFastKey;
    this.leftFastKey = leftFastKey;
    this.rightFastKey = rightFastKey;
  }

  @Override
  public void handle(KeyEvent e) {

    // Active is read once per event. When the editor is inactive, handle stops at the first match.
    // When active, it keeps testing, so an event matching both upKey and upFastKey moves by (0,
    // -1) and then (0, -10), 11 up in total.
    boolean active = Editor.isActive();

    if (upKey.match(e)) {
      editor.moveByKey(0.0, -1.0);
      e.consume();
      if (!active) {
        return;
      }
    }

    if (downKey.match(e)) {
      editor.moveByKey(0.0, 1.0);
      e.consume();
      if (!active) {
        return;
      }
    }

    if (leftKey.match(e)) {
      editor.moveByKey(-1.0, 0.0);
      e.consume();
      if (!active) {
        return;
      }
    }

    if (rightKey.match(e)) {
      editor.moveByKey(1.0, 0.0);
      e.consume();
      if (!active) {
        return;
      }
    }

    if (upFastKey.match(e)) {
      editor.moveByKey(0.0, -10.0);
      e.consume();
      if (!active) {
        return;
      }
    }

    if (downFastKey.match(e)) {
      editor.moveByKey(0.0, 10.0);
      e.consume();
      if (!active) {
        return;
      }
    }

    if (leftFastKey.match(e)) {
      editor.moveByKey(-10.0, 0.0);
      e.consume();
      if (!active) {
        return;
      }
    }

    // This is the last check, so it needs no early return.
    if (rightFastKey.match(e)) {
      editor.moveByKey(10.0, 0.0);
      e.consume();
    }
  }
}
