package com.renrerex.drawfx;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.WeakEventHandler;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;

class SceneAttachListener implements InvalidationListener {

  final Editor editor;

  SceneAttachListener(Editor editor) {
    this.editor = editor;
  }

  /**
   * A null scene gets nothing attached. Each non-null scene change adds a fresh filter and handler
   * pair.
   */
  @Override
  public void invalidated(Observable value) {
    Scene s = editor.getScene();
    if (s != null) {
      // Weak wrappers so the scene does not keep the editor's handlers alive
      s.addEventFilter(KeyEvent.KEY_PRESSED, new WeakEventHandler<>(editor.hardSceneEventHandlerForSomeShortcuts));
      s.addEventHandler(KeyEvent.KEY_PRESSED, new WeakEventHandler<>(editor.hardSceneEventHandlerForArrows));
    }
  }
}
