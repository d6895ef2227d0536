/*
 * Runs one export of the given file through the shared XpsConnection instance on its own named
 * thread. On any exception it logs the error, passes the exception's message to the editor, and
 * clears the exporting flag.
 */
package com.renrerex.pb.view;

import com.renrerex.pb.conn.XpsConnection;
import com.renrerex.pb.util.LoggingDomain;
import com.renrerex.pb.util.Util;

import java.io.File;
import java.util.logging.Level;

import javafx.application.Platform;

class ExportThread extends Thread {

   private static final String exportErrorMessage =
      "".intern();
   final TimelineEditor editor;
   final File file;

   ExportThread(TimelineEditor editor, String name, File file) {
      super(name);
      this.editor = editor;
      this.file = file;
   }

   @Override
   public void run() {
      try {

         XpsConnection.getInstance().export(file);
      } catch (Exception e) {
         LoggingDomain.CONN.log(Level.SEVERE, exportErrorMessage, e);
         editor.showMessage(e.getMessage(), true);
         // The exporting flag is reset through Platform.runLater, so the change happens on the
         // JavaFX application thread rather than on this worker thread.
         Platform.runLater(() -> Util.exporting().set(false));
      }
   }
}
