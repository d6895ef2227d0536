/*
 * Handles key events for the editor by testing them against configurable key combinations and
 * calling the matching editor action. It ignores events while a dialog shows and events aimed at a
 * TextArea. A non-standalone editor in player mode also ignores them. The play key is handled
 * first and only in editor mode. While the timeline is playing, every other shortcut is skipped.
 * Each remaining matched branch runs its action and consumes the event, and drawing-tool keys also
 * hand the editor a fresh graphic of the matching class.
 */
package com.renrerex.drawfx;

import com.renrerex.drawfx.graphics.BeamGraphic;
import com.renrerex.drawfx.graphics.CurvedLineGraphic;
import com.renrerex.drawfx.graphics.EditorTimeline;
import com.renrerex.drawfx.graphics.LineGraphic;
import com.renrerex.drawfx.graphics.LinkedCirclesGraphic;
import com.renrerex.drawfx.graphics.OvalGraphic;
import com.renrerex.drawfx.graphics.PenLineGraphic;
import com.renrerex.drawfx.graphics.PolygonGraphic;
import com.renrerex.drawfx.graphics.RectangleGraphic;
import com.renrerex.drawfx.graphics.TextGraphic;
import com.renrerex.drawfx.handlers.MouseHandler;

import javafx.event.EventHandler;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.util.Duration;

class ShortcutKeyHandler implements EventHandler<KeyEvent> {

  final Editor editor;

  /**
   * Each combination is tested with KeyCombination.match against the incoming event; all are set
   * once by the constructor and never reassigned.
   */
  final KeyCombination playKey;
  final KeyCombination modeToggleKey;
  final KeyCombination undoKey;
  final KeyCombination redoKey;
  final KeyCombination eraseKey;
  final KeyCombination eraseAltKey;
  final KeyCombination duplicateKey;
  final KeyCombination moveToolKey;
  final KeyCombination clipToolKey;
  final KeyCombination beamToolKey;
  final KeyCombination textToolKey;
  final KeyCombination lineToolKey;
  final KeyCombination curvedLineToolKey;
  final KeyCombination penLineToolKey;
  final KeyCombination linkedCirclesToolKey;
  final KeyCombination rectangleToolKey;
  final KeyCombination ovalToolKey;
  final KeyCombination polygonToolKey;
  final KeyCombination eraserToolKey;
  final KeyCombination preset0Key;
  final KeyCombination preset1Key;
  final KeyCombination preset2Key;
  final KeyCombination preset3Key;
  final KeyCombination preset4Key;
  final KeyCombination seekForwardKey;
  final KeyCombination seekBackwardKey;
  final KeyCombination deselectKey;

  /**
   * Stores the editor and every combination as given, with no null checks, so a null combination
   * throws NullPointerException on the first key event that reaches its test.
   */
  ShortcutKeyHandler(
    Editor editor,
    KeyCombination playKey,
    KeyCombination modeToggleKey,
    KeyCombination undoKey,
    KeyCombination redoKey,
    KeyCombination eraseKey,
    KeyCombination eraseAltKey,
    KeyCombination duplicateKey,
    KeyCombination moveToolKey,
    KeyCombination clipToolKey,
    KeyCombination beamToolKey,
    KeyCombination textToolKey,
    KeyCombination lineToolKey,
    KeyCombination curvedLineToolKey,
    KeyCombination penLineToolKey,
    KeyCombination linkedCirclesToolKey,
    KeyCombination rectangleToolKey,
    KeyCombination ovalToolKey,
    KeyCombination polygonToolKey,
    KeyCombination eraserToolKey,
    KeyCombination preset0Key,
    KeyCombination preset1Key,
    KeyCombination preset2Key,
    KeyCombination preset3Key,
    KeyCombination preset4Key,
    KeyCombination seekForwardKey,
    KeyCombination seekBackwardKey,
    KeyCombination deselectKey
  ) {
    this.editor = editor;
    this.playKey = playKey;
    this.modeToggleKey = modeToggleKey;
    this.undoKey = undoKey;
    this.redoKey = redoKey;
    this.eraseKey = eraseKey;
    this.eraseAltKey = eraseAltKey;
    this.duplicateKey = duplicateKey;
    this.moveToolKey = moveToolKey;
    this.clipToolKey = clipToolKey;
    this.beamToolKey = beamToolKey;
    this.textToolKey = textToolKey;
    this.lineToolKey = lineToolKey;
    this.curvedLineToolKey = curvedLineToolKey;
    this.penLineToolKey = penLineToolKey;
    this.linkedCirclesToolKey = linkedCirclesToolKey;
    this.rectangleToolKey = rectangleToolKey;
    this.ovalToolKey = ovalToolKey;
    this.polygonToolKey = polygonToolKey;
    this.eraserToolKey = eraserToolKey;
    this.preset0Key = preset0Key;
    this.preset1Key = preset1Key;
    this.preset2Key = preset2Key;
    this.preset3Key = preset3Key;
    this.preset4Key = preset4Key;
    this.seekForwardKey = seekForwardKey;
    this.seekBackwardKey = seekBackwardKey;
    this.deselectKey = deselectKey;
  }

  @Override
  public void handle(KeyEvent event) {
    boolean inactive = Editor.isInactive();

    // An open dialog takes every key, so no shortcut acts on the editor behind it.
    if (editor.dialogPane.isShowingDialog()) {
      return;
    }
    // Keys typed into a TextArea belong to the text, so a letter bound to a tool does not switch
    // tools while editing text.
    if (event.getTarget() instanceof TextArea) {
      return;
    }
    // A non-standalone editor in player mode ignores all shortcuts; a standalone one goes on,
    // which lets the mode toggle key return it to editor mode.
    if (!editor.isStandalone()) {
      if (editor.getMode().equals(Editor.Mode.PLAYER)) {
        return;
      }
    }

    // The play key is honoured and consumed only in editor mode; in player mode the event
    // continues to the later tests.
    if (playKey.match(event)) {
      if (editor.getMode().equals(Editor.Mode.EDITOR)) {
        // STOPPED or SEEKING leads to play; PLAYING leads to stop.
        switch (editor.getEditorTimeline().getAnimationStatus()) {
          case STOPPED:
          case SEEKING:
            editor.play();
            if (inactive) break;
          case PLAYING:
            editor.stop();
        }
        event.consume();
      }
    }

    // Must come after the play-key test: while playing, every later shortcut, including undo and
    // tool changes, is blocked, and only the play key can still act.
    if (editor.getEditorTimeline().getAnimationStatus().equals(EditorTimeline.AnimationStatus.PLAYING)) {
      return;
    }

    // Only a standalone editor may switch between EDITOR and PLAYER; the value simply flips
    // between the two.
    if (modeToggleKey.match(event)) {
      if (editor.isStandalone()) {
        editor.setMode(editor.getMode().equals(Editor.Mode.EDITOR) ? Editor.Mode.PLAYER : Editor.Mode.EDITOR);
        event.consume();
        if (inactive) return;
      }
    }

    // Undo and redo are not gated on mode, so a standalone editor in player mode still reaches
    // them.
    if (undoKey.match(event)) {
      editor.undo();
      event.consume();
      if (inactive) return;
    }

    if (redoKey.match(event)) {
      editor.redo();
      event.consume();
      if (inactive) return;
    }

    // Erasing selected graphics is limited to editor mode, and either of two combinations triggers
    // it.
    if (editor.getMode().equals(Editor.Mode.EDITOR)) {
      if (eraseKey.match(event) || eraseAltKey.match(event)) {
        editor.graphicsArea.eraseSelectedGraphics();
        event.consume();
        if (inactive) return;
      }
    }

    // Duplication has no mode check of its own.
    if (duplicateKey.match(event)) {
      editor.graphicsArea.duplicateSelectedGraphics();
      event.consume();
      if (inactive) return;
    }

    // Move, clip and eraser only change the tool, while the drawing tools below also install a new
    // graphic.
    if (moveToolKey.match(event)) {
      editor.setTool(Tool.MOVE);
      event.consume();
      if (inactive) return;
    }

    if (clipToolKey.match(event)) {
      editor.setTool(Tool.CLIP);
      event.consume();
      if (inactive) return;
    }

    // Each drawing tool pairs setTool with a fresh graphic of the matching class, built with this
    // editor, passed to setNewGraphic.
    if (beamToolKey.match(event)) {
      editor.setTool(Tool.BEAM);
      editor.setNewGraphic(new BeamGraphic(editor));
      event.consume();
      if (inactive) return;
    }

    if (textToolKey.match(event)) {
      editor.setTool(Tool.TEXT);
      editor.setNewGraphic(new TextGraphic(editor));
      event.consume();
      if (inactive) return;
    }

    if (lineToolKey.match(event)) {
      editor.setTool(Tool.LINE);
      editor.setNewGraphic(new LineGraphic(editor));
      event.consume();
      if (inactive) return;
    }

    if (curvedLineToolKey.match(event)) {
      editor.setTool(Tool.CURVED_LINE);
      editor.setNewGraphic(new CurvedLineGraphic(editor));
      event.consume();
      if (inactive) return;
    }

    if (penLineToolKey.match(event)) {
      editor.setTool(Tool.PEN_LINE);
      editor.setNewGraphic(new PenLineGraphic(editor));
      event.consume();
      if (inactive) return;
    }

    if (linkedCirclesToolKey.match(event)) {
      editor.setTool(Tool.LINKED_CIRCLES);
      editor.setNewGraphic(new LinkedCirclesGraphic(editor));
      event.consume();
      if (inactive) return;
    }

    if (rectangleToolKey.match(event)) {
      editor.setTool(Tool.RECTANGLE);
      editor.setNewGraphic(new RectangleGraphic(editor));
      event.consume();
      if (inactive) return;
    }

    if (ovalToolKey.match(event)) {
      editor.setTool(Tool.OVAL);
      editor.setNewGraphic(new OvalGraphic(editor));
      event.consume();
      if (inactive) return;
    }

    if (polygonToolKey.match(event)) {
      editor.setTool(Tool.POLYGON);
      editor.setNewGraphic(new PolygonGraphic(editor));
      event.consume();
      if (inactive) return;
    }

    if (eraserToolKey.match(event)) {
      editor.setTool(Tool.ERASER);
      event.consume();
      if (inactive) return;
    }

    // Presets 0 to 4 are passed as an index to firePresetEventForCurrentTool, so what a preset key
    // does depends on the tool selected at that moment.
    if (preset0Key.match(event)) {
      editor.firePresetEventForCurrentTool(0);
      event.consume();
      if (inactive) return;
    }

    if (preset1Key.match(event)) {
      editor.firePresetEventForCurrentTool(1);
      event.consume();
      if (inactive) return;
    }

    if (preset2Key.match(event)) {
      editor.firePresetEventForCurrentTool(2);
      event.consume();
      if (inactive) return;
    }

    if (preset3Key.match(event)) {
      editor.firePresetEventForCurrentTool(3);
      event.consume();
      if (inactive) return;
    }

    if (preset4Key.match(event)) {
      editor.firePresetEventForCurrentTool(4);
      event.consume();
      if (inactive) return;
    }

    // Seeking moves by a fixed 100 ms in either direction per matching key event.
    if (seekForwardKey.match(event)) {
      editor.seekForward(Duration.millis(100));
      event.consume();
      if (inactive) return;
    }

    if (seekBackwardKey.match(event)) {
      editor.seekBackward(Duration.millis(100));
      event.consume();
      if (inactive) return;
    }

    // Finishes any active mouse handler with true before clearing the selection, so a gesture in
    // progress ends before its graphic is deselected; a null handler is skipped.
    if (deselectKey.match(event)) {
      MouseHandler handler = editor.graphicsArea.getHandler();
      if (handler != null) {
        handler.finishHandler(true);
      }
      editor.setSelectedGraphic(null);
      event.consume();
    }
  }
}
