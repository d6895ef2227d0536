/*
 * Shows each graphic as a cell with its type name and a TimelineEditor, and mirrors the selection
 * both ways with the editor's selected graphic. getGraphics exposes the view's own item list.
 */
package com.renrerex.drawfx;

import com.renrerex.drawfx.graphics.Graphic;

import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;

/**
 * The drawing's graphics, each with its time bar; selecting one here selects it in the drawing and back.
 */
class GraphicListView extends ListView<Graphic> {

  GraphicListView(Editor editor) {
    setFocusTraversable(false);
    setPrefWidth(220);
    setCellFactory(listView -> new ListCell<>() {
      @Override
      protected void updateItem(Graphic graphic, boolean empty) {
        super.updateItem(graphic, empty);
        // Cells are reused for other items, so the text is cleared and a new VBox is built on
        // every update. This keeps a reused cell from showing a former graphic, and empty cells
        // show nothing.
        setText(null);
        setGraphic(empty || graphic == null ? null
            : new VBox(new Label(graphic.getType().name().replace('_', ' ').toLowerCase()),
                new TimelineEditor(graphic, editor)));
      }
    });
    getSelectionModel().selectedItemProperty().addListener((observable, oldGraphic, newGraphic) -> {
      // A cleared list selection leaves the editor's selection as it is. Only the editor side
      // clears the other.
      if (newGraphic != null) {
        editor.setSelectedGraphic(newGraphic);
      }
    });
    editor.selectedGraphicProperty().addListener((observable, oldGraphic, newGraphic) -> {
      if (newGraphic == null) {
        getSelectionModel().clearSelection();
      } else {
        getSelectionModel().select(newGraphic);
      }
    });
  }

  ObservableList<Graphic> getGraphics() {
    return getItems();
  }
}
