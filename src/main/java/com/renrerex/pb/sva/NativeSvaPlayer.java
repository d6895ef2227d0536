package com.renrerex.pb.sva;

import com.lorrivia.fxapps.svaplayer.coachfx.SomePlayerForSva;
import com.lorrivia.fxapps.svaplayer.coachfx.SvaPlayerController;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;
import com.lorrivia.fxapps.svaplayer.utils.SvaPlayerUtils;
import com.renrerex.drawfx.command.Command;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;
import javafx.util.Duration;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;
import uk.co.caprica.vlcj.player.base.State;
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

/**
 * The player window's native playback: vlcj decodes into a JavaFX PixelBuffer (FXCallbackVideoSurface) shown by an
 * ImageView. Created by CoachFxFactory through reflection when the player is started with nativeplayer. Calls
 * into vlc run one at a time on _exe, never on vlc's event thread.
 */
public class NativeSvaPlayer implements SomePlayerForSva
{
  static final ExecutorService _exe = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "NativeSvaPlayer");
      t.setDaemon(true);
      return t;
    });
  private static final Command[] COMMANDS = new Command[0];
  private static MediaPlayerFactory FACTORY;

  final long CONN_ID = SvaPlayerUtils.create64BitLongGuid();
  final SvaPlayerController _ctrl;
  final PositionHack _positionHack = new PositionHack(this);
  volatile boolean _disposed;
  volatile long _duration;
  volatile double _rate = 1;
  volatile Runnable _onStopped;
  volatile Runnable _onEndOFMedia;
  volatile Runnable _runWhenReady;
  int sourceWidth;
  int sourceHeight;
  PixelBuffer<ByteBuffer> videoPixelBuffer;
  WritableImage videoImage;
  final ImageView videoImageView = new ImageView();
  FXBufferFormatCallback toAvoidGcFXBufferFormatCallback;
  FXRenderCallback toAvoidGcFXRenderCallback;

  private final EmbeddedMediaPlayer _player;
  private final String _mrl;
  private final boolean _supported;
  private final boolean _playMomentToShowPicture;
  volatile boolean _ready;
  /** Played to the end (vlc then reports no time). */
  volatile boolean _ended;
  private volatile double _volume = 1;

  /**
   * @param vlcFolder folder of the vlc library (-vlc DIR), or null to let vlcj find the installed one
   * @param video a file URI, a path or a URL
   * @param playMomentToShowPicture plays until the first picture is there and pauses (opening at 0); else the
   *        controller seeks and plays once the player is ready
   */
  public NativeSvaPlayer(String vlcFolder, String video, SvaPlayerController ctrl, boolean playMomentToShowPicture)
  {
    _ctrl = ctrl;
    _playMomentToShowPicture = playMomentToShowPicture;
    videoImageView.setPreserveRatio(false);
    _player = factory(vlcFolder).mediaPlayers().newEmbeddedMediaPlayer();
    _player.videoSurface().set(new FXCallbackVideoSurface(this));
    _player.events().addMediaPlayerEventListener(new PlayerEventListener(this));
    _mrl = video.startsWith("file:") ? new File(URI.create(video)).getPath() : video;
    _supported = _player.media().prepare(_mrl);
    if (!_supported)
      {
        _disposed = true;
        _player.release();
      }
  }

  private static synchronized MediaPlayerFactory factory(String vlcFolder)
  {
    if (FACTORY == null)
      {
        if (vlcFolder != null)
          {
            // vlcj's discovery also looks in jna.library.path.
            System.setProperty("jna.library.path", vlcFolder);
          }
        FACTORY = new MediaPlayerFactory();
      }
    return FACTORY;
  }

  /** Non-null: the normal path of PositionHack and FXRenderCallback. */
  static Command[] b()
  {
    return COMMANDS;
  }

  private boolean isStopped()
  {
    State s = _player.status().state();
    return s == State.STOPPED || s == State.ENDED;
  }

  /** On _exe: waits up to 1 s for vlc to reach the state. */
  private void waitFor(State state)
  {
    for (int i = 0; i < 100 && _player.status().state() != state; i++)
      InterProcessVeryCleanUtils.tryToSleep(10);
  }

  boolean isPaused()
  {
    return !_disposed && _player.status().state() == State.PAUSED;
  }

  /** Starts playing to get the media ready (muted while it only shows its first picture). */
  @Override
  public void prepare()
  {
    _runWhenReady = () -> {
      _ready = true;
      if (_playMomentToShowPicture)
        {
          _player.controls().setPause(true);
          _player.controls().setTime(0);
          _player.audio().setMute(false);
          waitFor(State.PAUSED);
          _positionHack.seekingWasDone(0);
        }
    };
    _exe.submit(() -> {
        _player.audio().setMute(_playMomentToShowPicture);
        _player.controls().play();
      });
  }

  @Override
  public void play()
  {
    _exe.submit(() -> {
        if (_disposed)
          return;
        _ended = false;
        _player.controls().play();
        _positionHack.playWasDone();
      });
  }

  @Override
  public void playButtonPressed()
  {
    if (isPaused())
      play();
    else
      pause();
  }

  @Override
  public void pause()
  {
    _exe.submit(() -> {
        if (!_disposed)
          _player.controls().setPause(true);
      });
  }

  @Override
  public void stop()
  {
    _exe.submit(() -> {
        _ended = false;
        if (!_disposed)
          _player.controls().stop();
      });
  }

  @Override
  public void seek(Duration toDuration)
  {
    long t = (long) Math.min(toDuration.toMillis(), _duration > 0 ? _duration : Long.MAX_VALUE);
    _exe.submit(() -> {
        if (_disposed)
          return;
        if (isStopped())
          {
            // vlc seeks no more once stopped or at the end: it plays again, is sought and paused there.
            _ended = false;
            _player.controls().play();
            waitFor(State.PLAYING);
            // Playing long enough for the controller to see it: after the end it pauses this play, not the next.
            InterProcessVeryCleanUtils.tryToSleep(250);
            _player.controls().setTime(t);
            _player.controls().setPause(true);
            waitFor(State.PAUSED);
          }
        else
          _player.controls().setTime(t);
        _positionHack.seekingWasDone(t);
      });
  }

  @Override
  public void setRate(double rate)
  {
    _rate = rate;
    _exe.submit(() -> {
        if (_disposed)
          return;
        _player.controls().setRate((float) rate);
        _positionHack.rateWasChanged();
      });
  }

  @Override
  public void setVolume(double d)
  {
    _volume = d;
    _exe.submit(() -> {
        if (!_disposed)
          _player.audio().setVolume((int) Math.round(d * 100));
      });
  }

  @Override
  public double getVolume()
  {
    return _volume;
  }

  @Override
  public MediaPlayer.Status getStatus()
  {
    if (_disposed)
      return _supported ? MediaPlayer.Status.DISPOSED : MediaPlayer.Status.HALTED;
    switch (_player.status().state())
      {
      case PLAYING:
        return MediaPlayer.Status.PLAYING;
      case PAUSED:
        return MediaPlayer.Status.PAUSED;
      case STOPPED:
      case ENDED:
        return MediaPlayer.Status.STOPPED;
      case ERROR:
        return MediaPlayer.Status.HALTED;
      default:
        return _ready ? MediaPlayer.Status.READY : MediaPlayer.Status.UNKNOWN;
      }
  }

  @Override
  public Duration getCurrentTime(boolean dontTimeShift)
  {
    Duration realTime = _ctrl.getRealPositionDontListenToAnythingElse();
    if (!dontTimeShift && realTime != null)
      return realTime;
    if (_disposed)
      return null;
    if (isStopped())
      return _ended ? getDuration() : Duration.ZERO;
    return Duration.millis(_positionHack.getPosition(_player.status().time()));
  }

  @Override
  public Duration getDuration()
  {
    long d = _duration > 0 || _disposed ? _duration : _player.status().length();
    return d > 0 ? Duration.millis(d) : Duration.UNKNOWN;
  }

  @Override
  public Duration getTotalDuration()
  {
    return getDuration();
  }

  @Override
  public boolean isMediaRealized()
  {
    MediaPlayer.Status s = getStatus();
    return _ready && s != MediaPlayer.Status.HALTED && s != MediaPlayer.Status.DISPOSED;
  }

  /**
   * The view. Asked on the FX thread (as setScreenShot(null) does once vlc has allocated its buffer), it takes the
   * video's latest picture.
   */
  @Override
  public Node getMediaComponent()
  {
    if (Platform.isFxApplicationThread() && !_disposed)
      videoImageView.setImage(videoImage);
    return videoImageView;
  }

  @Override
  public void setOnStopped(Runnable r)
  {
    _onStopped = r;
  }

  @Override
  public void setOnEndOfMedia(Runnable r)
  {
    _onEndOFMedia = r;
  }

  /**
   * On the FX thread: fits the picture, stretched to the fixed track size if one is set, centred into the pane.
   */
  @Override
  public void relocate(Pane to, Runnable thenDo)
  {
    Platform.runLater(() -> {
        if (_disposed || sourceWidth == 0 || to.getWidth() == 0 || to.getHeight() == 0)
          return;
        double trackW = _ctrl.getFixedTrackWidth() == null ? sourceWidth : _ctrl.getFixedTrackWidth();
        double trackH = _ctrl.getFixedTrackHeight() == null ? sourceHeight : _ctrl.getFixedTrackHeight();
        double scale = Math.min(to.getWidth() / trackW, to.getHeight() / trackH);
        videoImageView.setFitWidth(trackW * scale);
        videoImageView.setFitHeight(trackH * scale);
        videoImageView.relocate((to.getWidth() - trackW * scale) / 2, (to.getHeight() - trackH * scale) / 2);
        thenDo.run();
      });
  }

  /** The picture's bounds on the screen. */
  @Override
  public Rectangle getMediaBounds(Pane and)
  {
    Scene scene = videoImageView.getScene();
    if (scene == null)
      return null;
    Window window = scene.getWindow();
    Bounds b = videoImageView.localToScene(videoImageView.getBoundsInLocal());
    return new Rectangle(window.getX() + scene.getX() + b.getMinX(), window.getY() + scene.getY() + b.getMinY(),
                         b.getWidth(), b.getHeight());
  }

  @Override
  public void dispose()
  {
    if (_disposed)
      return;
    _disposed = true;
    // The picture leaves the view first (after the controller's change of view), as vlc frees its buffer.
    Platform.runLater(() -> {
        videoImageView.setImage(null);
        _exe.submit(() -> {
            _player.controls().stop();
            _player.release();
          });
      });
  }

  @Override
  public boolean isSupported()
  {
    return _supported;
  }

  @Override
  public boolean isFx()
  {
    return false;
  }
}
