/*
 * Takes event tables from the connection: the constructor registers this list in
 * XpsConnection.EVENT_TABLE, and both callbacks end in show on the FX thread, which rebuilds
 * columns and rows from scratch, so each call replaces what was shown.
 */
package com.renrerex.pb.view;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonEventTable;
import com.renrerex.pb.conn.XpsConnection;

import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * The host's event table, shown beside the preview: the host sends it whole ("event table refresh")
 * or one table at a time.
 */
class EventList extends TableView<JsonEventTable.Row> implements XpsConnection.EventTable {

   EventList() {
      // A later instance replaces this registration; only the last one built gets the calls.
      XpsConnection.EVENT_TABLE = this;
   }

   @Override
   public void refresh(ArrayList<JsonEventTable> events) {
      // TableView may change only on the FX application thread, and the connection may call from
      // another.
      Platform.runLater(() -> show(events));
   }

   @Override
   public void xpsSent(JsonEventTable table) {
      refresh(new ArrayList<>(Collections.singletonList(table)));
   }

   private void show(ArrayList<JsonEventTable> tables) {
      getColumns().clear();
      getItems().clear();
      for (JsonEventTable table : tables) {
         if (table == null) {
            continue;
         }
         // Columns come from the first non-null table that names them; later tables add rows only,
         // under those headers.
         if (getColumns().isEmpty() && table._columnNames != null) {
            for (int i = 0; i < table._columnNames.length; i++) {
               final int col = i;
               TableColumn<JsonEventTable.Row, String> column = new TableColumn<>(table._columnNames[i]);
               // A row with fewer cells, or none, shows an empty cell instead of throwing.
               column.setCellValueFactory(c -> new ReadOnlyStringWrapper(
                     c.getValue()._cells != null && col < c.getValue()._cells.length ? c.getValue()._cells[col] : null));
               getColumns().add(column);
            }
         }
         if (table._rows != null) {
            Collections.addAll(getItems(), table._rows);
         }
      }
   }
}
