/*
 * A restartable JavaFX service that builds a fresh PlaybackTask for the editor each time it runs.
 */
package com.renrerex.pb.view;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

class PlaybackService extends Service<Void> {

   final TimelineEditor editor;

   PlaybackService(TimelineEditor editor) {
      this.editor = editor;
   }

   @Override
   protected Task<Void> createTask() {
      return new PlaybackTask(editor);
   }
}
