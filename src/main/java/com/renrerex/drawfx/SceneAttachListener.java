package com.renrerex.drawfx;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.WeakEventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;

class SceneAttachListener implements InvalidationListener {

  final Editor editor;

  // Weak wrappers so the scene does not keep the editor's handlers alive
  private final WeakEventHandler<KeyEvent> filter;
  private final WeakEventHandler<KeyEvent> handler;

  private Scene scene;

  SceneAttachListener(Editor editor) {
    this.editor = editor;
    filter = new WeakEventHandler<>(editor.hardSceneEventHandlerForSomeShortcuts);
    handler = new WeakEventHandler<>(editor.hardSceneEventHandlerForArrows);
  }

  /**
   * Moves the filter and handler pair from the previous scene to the new one; a null scene gets
   * nothing attached.
   */
  @Override
  public void invalidated(Observable value) {
    if (scene != null) {
      scene.removeEventFilter(KeyEvent.KEY_PRESSED, filter);
      scene.removeEventHandler(KeyEvent.KEY_PRESSED, handler);
    }
    scene = editor.getScene();
    if (scene != null) {
      scene.addEventFilter(KeyEvent.KEY_PRESSED, filter);
      scene.addEventHandler(KeyEvent.KEY_PRESSED, handler);
    }
  }
}
