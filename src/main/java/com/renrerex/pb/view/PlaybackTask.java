/*
 * Advances the editor's current time in real time while playback is on. Each loop adds the
 * wall-clock time elapsed since the task began to the editor time read at start, and posts the
 * result to the FX thread about FPS times a second. Once per wall-clock second it checks whether
 * the presentation has ended.
 */
package com.renrerex.pb.view;

import com.renrerex.pb.media.MediaPlayerCache;
import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.util.Util;

import java.time.Duration;
import java.time.Instant;

import javafx.application.Platform;
import javafx.concurrent.Task;

class PlaybackTask extends Task<Void> {

   final TimelineEditor editor;
   /**
    * Holds the wall-clock second of the last end check, so that check runs at most once per
    * second.
    */
   long lastSecond;

   PlaybackTask(TimelineEditor editor) {
      this.editor = editor;
   }

   @Override
   protected Void call() throws Exception {
      Instant startTime = Instant.now();
      final Duration startFrom = editor.getCurrentTime();

      while (!isCancelled()) {
         if (editor.isPlaying()) {
            // Elapsed time is measured from the task's start, not from the last time playing
            // became true.
            Duration d = startFrom.plus(Duration.between(startTime, Instant.now()));
            Platform.runLater(() -> {
               // The static DONT_SEEK flag is set only for this one update, and finally clears it
               // even if the setter throws.
               MediaPlayerCache.DONT_SEEK = true;
               try {
                  editor.setCurrentTime(d);
               } finally {
                  MediaPlayerCache.DONT_SEEK = false;
               }
            });
            long second = System.currentTimeMillis() / 1000;
            if (second != lastSecond) {
               lastSecond = second;
               // Stop at the end of the presentation unless audio is being recorded
               if (editor.getPresentation().getDuration().compareTo(d) < 0 && !AudioItem.isRecording())
                  Platform.runLater(() -> editor.setPlaying(false));
            }

         }
         // With an FPS of 25, for example, this sleeps 40 ms; integer division drops any
         // remainder.
         Thread.sleep(1000 / Util.FPS);
      }
      return null;
   }
}
