/*
 * Turns vlc player events into state on the owning NativeSvaPlayer and its controller. Events
 * arrive off the JavaFX thread, so controller calls and the owner's stop and end-of-media
 * callbacks go through Platform.runLater, while plain fields such as _ended and _duration, and the
 * pause state of the position workaround, are set at once on the calling thread. mediaPlayerReady
 * hands the pending start-up task to the shared executor. Most other events are ignored.
 */
package com.renrerex.pb.sva;

import javafx.application.Platform;

import uk.co.caprica.vlcj.media.MediaRef;
import uk.co.caprica.vlcj.media.TrackType;
import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventListener;

class PlayerEventListener implements MediaPlayerEventListener
{

  final NativeSvaPlayer owner;
  PlayerEventListener(NativeSvaPlayer owner_)
  {
    owner = owner_;
  }

  public void mediaChanged(MediaPlayer mediaPlayer, MediaRef media)
  { }

  public void opening(MediaPlayer mediaPlayer)
  {}

  public void buffering(MediaPlayer mediaPlayer,
                        float newCache)
  {}

  public void playing(MediaPlayer mediaPlayer)
  {
    Platform.runLater(new Runnable()
      {
        @Override
        public void run()
        {
          owner._ctrl.setPlaying(true);
        }
      });
  }

  public void paused(MediaPlayer mediaPlayer)
  {
    // Recorded synchronously, so the paused position is captured before the controller's playing
    // flag is cleared on the FX thread.
    owner._positionHack.pauseWasDone();
    Platform.runLater(new Runnable()
      {
        @Override
        public void run()
        {
          owner._ctrl.setPlaying(false);
        }
      });
  }

  public void stopped(MediaPlayer mediaPlayer)
  {
    Platform.runLater(new Runnable()
      {
        @Override
        public void run()
        {
          owner._ctrl.setPlaying(false);
        }
      });
    // Queued after the setPlaying(false) task, and runLater keeps order, so the stop callback runs
    // with the controller already marked as not playing.
    if (owner._onStopped != null)
      Platform.runLater(owner._onStopped);
  }

  public void forward(MediaPlayer mediaPlayer)
  {
  }

  public void backward(MediaPlayer mediaPlayer)
  {
  }

  public void finished(MediaPlayer mediaPlayer)
  {
    // Set before the end-of-media callback is queued, so that callback sees the media as ended.
    owner._ended = true;

    if (owner._onEndOFMedia != null)
      Platform.runLater(owner._onEndOFMedia);
  }

  public void timeChanged(MediaPlayer mediaPlayer, long timeV)
  {
  }
  public void positionChanged(MediaPlayer mediaPlayer, float position)
  {}

  public void seekableChanged(MediaPlayer mediaPlayer,
                              int newSeekable)
  {}

  public void pausableChanged(MediaPlayer mediaPlayer,
                              int newPausable)
  {}

  public void titleChanged(MediaPlayer mediaPlayer, int title)
  {}

  public void snapshotTaken(MediaPlayer mediaPlayer,
                            String filename)
  {}

  public void lengthChanged(MediaPlayer mediaPlayer,
                            long lengthP)
  {
    // vlc reports the length in milliseconds; it is stored unchanged.
    owner._duration = lengthP;
  }

  public void videoOutput(MediaPlayer mediaPlayer, int newCount)
  {}

  public void scrambledChanged(MediaPlayer mediaPlayer,
                               int newScrambled)
  {}

  public void elementaryStreamAdded(MediaPlayer mediaPlayer,
                                    TrackType type,
                                    int id)
  {}

  public void elementaryStreamDeleted(MediaPlayer mediaPlayer,
                                      TrackType type,
                                      int id)
  { }

  public void elementaryStreamSelected(MediaPlayer mediaPlayer,
                                       TrackType type,
                                       int id)
  { }

  public void corked(MediaPlayer mediaPlayer,
                     boolean corked)
  {}

  public void muted(MediaPlayer mediaPlayer,
                    boolean muted)
  {}

  public void volumeChanged(MediaPlayer mediaPlayer,
                            float volume)
  {}

  public void audioDeviceChanged(MediaPlayer mediaPlayer,
                                 String audioDevice)
  {}

  public void chapterChanged(MediaPlayer mediaPlayer,
                             int newChapter)
  {}

  public void error(MediaPlayer mediaPlayer)
  {}

  public void mediaPlayerReady(MediaPlayer mediaPlayer)
  { // run the pending callback once the player is ready
    // vlc is ready again after each stop or end; the controller hears of the first time only.
    if (owner._ready)
      return;
    if (owner._runWhenReady != null)
      {
        // The task runs on the executor instead of the event thread, and the field is cleared so a
        // later ready event cannot submit it a second time.
        NativeSvaPlayer._exe.submit(owner._runWhenReady);
        owner._runWhenReady = null;
      }

    Platform.runLater(() -> {
        owner._ctrl.playerIsReady();
      });
  }

};
