/*
 * Builds one toggle button per Tool, in enum order, and keeps the toggle group and the editor's
 * tool property in step in both directions. After the tools come command buttons. Their disabled
 * state is bound to the editor's undo and redo names, and to whether the drawing has any graphics
 * or clips. Each button and the clip-type choice box is kept out of focus traversal, so keyboard
 * shortcuts are not taken by a focused control.
 */
package com.renrerex.drawfx;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;

/**
 * The editor's top bar: one button per tool (the clip type beside the clip tool), undo and redo, and the actions on
 * the drawing as a whole (background image, save, load, clear, still image, help, settings).
 */
class EditorToolBar extends ToolBar {

  EditorToolBar(Editor editor) {
    setFocusTraversable(false);
    ToggleGroup tools = new ToggleGroup();
    for (Tool tool : Tool.values()) {
      // The label comes from the constant's name, for example LINKED_CIRCLES becomes "linked
      // circles".
      ToggleButton button = new ToggleButton(tool.name().replace('_', ' ').toLowerCase());
      button.setUserData(tool);
      button.setToggleGroup(tools);
      button.setFocusTraversable(false);
      // The starting selection is set before the group's listener is added below, so it does not
      // call back into editor.setTool.
      button.setSelected(editor.getTool() == tool);
      getItems().add(button);
      if (tool == Tool.CLIP) {
        ChoiceBox<ClipType> clipType = new ChoiceBox<>();
        clipType.getItems().setAll(ClipType.values());
        clipType.valueProperty().bindBidirectional(editor.clipTypeProperty());
        // Visible and managed are both bound, so the choice box takes no room in the bar unless
        // the clip tool is selected.
        clipType.visibleProperty().bind(button.selectedProperty());
        clipType.managedProperty().bind(button.selectedProperty());
        clipType.setFocusTraversable(false);
        getItems().add(clipType);
      }
    }
    // Clicking the selected toggle again would leave no toggle selected. Re-selecting the old one
    // keeps exactly one tool chosen.
    tools.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
      if (newToggle == null) {
        oldToggle.setSelected(true);
      } else {
        editor.setTool((Tool) newToggle.getUserData());
      }
    });
    // A tool set from elsewhere selects its toggle. That fires the group listener, which sets the
    // same tool again, and an unchanged value fires no further change, so there is no loop.
    editor.toolProperty().addListener((observable, oldTool, newTool) -> tools.getToggles().stream()
        .filter(toggle -> toggle.getUserData() == newTool).findFirst().ifPresent(toggle -> toggle.setSelected(true)));

    Button undo = button("undo", editor::undo);
    undo.disableProperty().bind(editor.undoableCommandNameProperty().isNull());
    Button redo = button("redo", editor::redo);
    redo.disableProperty().bind(editor.redoableCommandNameProperty().isNull());
    Button clear = button("clear", editor::clear);
    // Clear stays enabled while either the graphics list or the clips list has entries.
    clear.disableProperty().bind(Bindings.isEmpty(editor.getGraphics()).and(Bindings.isEmpty(editor.getClips())));

    getItems().addAll(new Separator(), undo, redo, new Separator(),
        button("image", editor::loadImage), button("save", editor::saveViaFileChooser),
        button("load", editor::loadViaFileChooser), clear, button("still", editor::saveImage), new Separator(),
        button("help", editor::showHelp), button("settings", editor::showSettings));
  }

  private static Button button(String text, Runnable action) {
    Button button = new Button(text);
    button.setFocusTraversable(false);
    button.setOnAction(event -> action.run());
    return button;
  }
}
