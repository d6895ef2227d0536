/*
 * Wraps a JavaFX MediaPlayer in the SomePlayerForSva interface and passes the player's playing,
 * paused and stopped events on to an SvaPlayerController. Player calls are moved off the caller's
 * thread through WorkerPool, OperationWaiter, a shared executor and Platform.runLater. One static
 * MediaView is shared by every instance: prepare attaches this instance's player to it, relocate
 * scales and centres it in a pane, and getMediaBounds reports where it sits on screen. Current
 * time and duration are cached, so frequent queries do not each block on the player. dispose
 * removes the event handlers before it releases the player.
 */
package com.lorrivia.fxapps.svaplayer.media;

import com.lorrivia.fxapps.svaplayer.coachfx.SomePlayerForSva;
import com.lorrivia.fxapps.svaplayer.coachfx.SvaPlayerController;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;
import com.lorrivia.fxapps.svaplayer.utils.OperationWaiter;
import com.lorrivia.fxapps.svaplayer.utils.SvaPlayerUtils;
import com.lorrivia.fxapps.svaplayer.utils.Vlogger;
import com.lorrivia.fxapps.svaplayer.utils.WorkerPool;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.shape.Rectangle;
import javafx.stage.Window;
import javafx.util.Duration;

public class FxPlayerForSva implements SomePlayerForSva {

	/**
	 * Created lazily by getMediaComponentStatic. prepare and relocate use it without a null check,
	 * so getMediaComponent must have run first.
	 */
	private static MediaView _mediaView;

	final MediaPlayer _player;

	private final SvaPlayerController _ctrl;

	/**
	 * Holds the OperationWaiter of a current-time query while it runs. Its finally block clears it
	 * again, and concurrent callers reuse the pending result instead of starting another query.
	 */
	OperationWaiter<Duration> _owTime;

	/**
	 * The last non-null time read from the player, returned when reading it throws a
	 * NullPointerException.
	 */
	private Duration _lastCurrentTime;

	private Duration _durationCache;

	/**
	 * Time in milliseconds of the last duration fetch attempt. getDuration uses it to return the
	 * cache for 500 ms.
	 */
	private long _lastDurationQuestion;

	/**
	 * A fresh token is stored on each relocate call. A pending relocation whose token no longer
	 * matches gives up, so only the latest call is applied.
	 */
	private Object _relocationInvokation;

	public FxPlayerForSva(MediaPlayer mp, SvaPlayerController ctrl) {
		this._player = mp;
		this._ctrl = ctrl;
		
		// setOnStopped below replaces the stopped handler set here.
		this._player.setOnPlaying(new Runnable() {
			@Override
			public void run() {
				FxPlayerForSva.this._ctrl.setPlaying(true);
			}
		});
		this._player.setOnStopped(new Runnable() {
			@Override
			public void run() {
				FxPlayerForSva.this._ctrl.setPlaying(false);
			}
		});
		this._player.setOnPaused(new Runnable() {
			@Override
			public void run() {
				FxPlayerForSva.this._ctrl.setPlaying(false);
			}
		});

	}

	@Override
	public void setVolume(final double volume) {
		// Sets the volume and then has the controller refresh its displayed values, both inside
		// one OperationWaiter invocation.
		new OperationWaiter<Object>(500) {

			@Override
			public Object invoke() {
				FxPlayerForSva.this._player.setVolume(volume);
				FxPlayerForSva.this._ctrl.updateValues();
				return null;
			}
		}.invokeInThread();
	}

	@Override
	public void playButtonPressed() {
		// The button stays disabled until the worker's finally block re-enables it on the FX
		// thread, and this happens on the early return too.
		this._ctrl.getPlayButton().setDisable(true);

		WorkerPool.push(new Runnable() {

			@Override
			public void run() {
				try {
					javafx.scene.media.MediaPlayer.Status status = getStatus();

					if (status == javafx.scene.media.MediaPlayer.Status.UNKNOWN
							|| status == javafx.scene.media.MediaPlayer.Status.HALTED) {
						return;
					}

					// PAUSED starts playback only outside a diagram pause. A pause inside a
					// diagram pause, PLAYING or STALLED falls to pause(). Because getStatus can
					// report PLAYING while the controller is still moving, that case pauses as
					// well.
					if ((status == javafx.scene.media.MediaPlayer.Status.PAUSED && !FxPlayerForSva.this._ctrl.isInDiagramishPause())
							|| status == javafx.scene.media.MediaPlayer.Status.READY
							|| status == javafx.scene.media.MediaPlayer.Status.STOPPED) {
						// Playback that finished at the end of the media first seeks back to the
						// start time, so play does not start at the end.
						if (FxPlayerForSva.this._ctrl.isAtEndOfMedia()) {
							FxPlayerForSva.this._ctrl.setImmediateSeekTo(-1);
							seek(FxPlayerForSva.this._player.getStartTime());
							FxPlayerForSva.this._ctrl.setAtEndOfMedia(false);
						}
						play();
					} else {
						pause();
					}

				} finally {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							FxPlayerForSva.this._ctrl.getPlayButton().setDisable(false);
						}
					});
				}

			}
		});
	}

	@Override
	public void play() {
		// Queued on the worker pool, so this returns before the player changes state. pause works
		// the same way.
		WorkerPool.push(new Runnable() {

			@Override
			public void run() {
				FxPlayerForSva.this._player.play();
			}
		});

	}

	@Override
	public void pause() {
		WorkerPool.push(new Runnable() {

			@Override
			public void run() {
				FxPlayerForSva.this._player.pause();
			}
		});

	}

	@Override
	public MediaPlayer.Status getStatus() {

		MediaPlayer.Status ret = this._player.getStatus();
		// When the player says PAUSED but the controller is still moving, this waits 50 ms, ticks
		// the controller and reports PLAYING if it is still moving. That can block the caller for
		// about 50 ms.
		if (ret == MediaPlayer.Status.PAUSED && this._ctrl.isMoving()) {
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			this._ctrl.tick();
			if (this._ctrl.isMoving()) {
				return MediaPlayer.Status.PLAYING;
			}
		}
		return ret;
	}

	@Override
	public void seek(Duration time) {
		this._player.seek(time);

	}

	@Override
	public double getVolume() {
		return this._player.getVolume();
	}

	@Override
	public Duration getTotalDuration() {
		return this._player.getTotalDuration();
	}

	@Override
	public Duration getCurrentTime(boolean mustAskPlayer) {
		@SuppressWarnings("null")
		Duration realTime = this._ctrl.getRealPositionDontListenToAnythingElse();
		// The controller's own position wins unless the caller insists on asking the player.
		if (!mustAskPlayer && realTime != null) {
			return realTime;
		}
		OperationWaiter<Duration> owTime = this._owTime;
		// If another query is still running and not old, its result is taken instead of starting a
		// second query.
		if (owTime != null) {
			if (!owTime.isOld()) {
				Duration ret = owTime.getWhatOtherHadAskedFor();
				if (ret != null) {
					this._lastCurrentTime = ret;
				}
				return ret;
			}
		}

		Duration ret = new OperationWaiter<Duration>(100) {

			@Override
			public Duration invoke() {
				FxPlayerForSva.this._owTime = this;
				try {
					try {
						MediaPlayer.Status status = FxPlayerForSva.this._player.getStatus();
						// An unknown or disposed player yields null rather than a time.
						if (status == MediaPlayer.Status.UNKNOWN || status == MediaPlayer.Status.DISPOSED) {
							return null;
						}
						Duration ret = FxPlayerForSva.this._player.getCurrentTime();
						if (ret != null) {
							FxPlayerForSva.this._lastCurrentTime = ret;
						}
						return ret;
					} catch (NullPointerException npe) {

						return FxPlayerForSva.this._lastCurrentTime;
					}

				} finally {
					FxPlayerForSva.this._owTime = null;
				}

			}
		}.invokeInThread();
		if (ret == null) {
			System.currentTimeMillis();
		}
		return ret;
	}

	@Override
	public Duration getDuration() {

		// Calls within 500 ms of the last fetch attempt return the cache as it is, even null. For
		// example, calls at 1000 ms and 1300 ms both return whatever the first call produced.
		if (this._lastDurationQuestion > System.currentTimeMillis() - 500) {
			return this._durationCache;
		}
		// A known, finite duration is never fetched again. The player is only queried once its
		// media exists and is realized.
		if (this._durationCache == null || this._durationCache.isUnknown() || this._durationCache.isIndefinite()) {
			this._lastDurationQuestion = System.currentTimeMillis();

			if (this._player.getMedia() != null && isMediaRealized())
			{

				this._durationCache = new OperationWaiter<Duration>(100) {

					@Override
					public Duration invoke() {
						return FxPlayerForSva.this._player.getMedia().getDuration();
					}
				}.invokeInThread();
				// Half a second after a fetch, the controller refreshes its values on the FX
				// thread so it shows the new duration.
				SvaPlayerUtils.COMMON_TIMER.schedule(new Runnable() {
					@Override
					public void run() {
						Platform.runLater(new Runnable() {

							@Override
							public void run() {
								FxPlayerForSva.this._ctrl.updateValues();
							}
						});
					}
				}, 500, TimeUnit.MILLISECONDS);

			}
		}
		return this._durationCache;

	}

	@Override
	public boolean isMediaRealized() {

		// getStatus may sleep 50 ms. Null, HALTED, DISPOSED, STALLED and UNKNOWN count as not
		// realized, PAUSED, PLAYING, STOPPED and READY count as realized, and any other status is
		// logged and treated as not realized.
		MediaPlayer.Status status = getStatus();
		if (status == null || status == MediaPlayer.Status.HALTED || status == MediaPlayer.Status.DISPOSED
				|| status == MediaPlayer.Status.STALLED || status == MediaPlayer.Status.UNKNOWN) {
			return false;
		}
		if (status == null || status == MediaPlayer.Status.PAUSED || status == MediaPlayer.Status.PLAYING
				|| status == MediaPlayer.Status.STOPPED || status == MediaPlayer.Status.READY) {
			return true;
		}

		Vlogger.log(getClass(), Level.SEVERE, "Hvaða status er þetta: " + status.name());
		return false;
	}

	@Override
	public void prepare() {
		// Runs on the FX thread, directly if the caller is already on it.
		Runnable r = new Runnable() {

			@Override
			public void run() {

				_mediaView.setMediaPlayer(FxPlayerForSva.this._player);
				Runnable rReady = new Runnable() {

					@Override
					public void run() {
						FxPlayerForSva.this._ctrl.playerIsReady();
					}
				};
				FxPlayerForSva.this._player.setOnReady(rReady);
				// Covers a player that became READY before the handler was registered, since the
				// handler only fires on the transition.
				if (getStatus() == MediaPlayer.Status.READY) {
					rReady.run();
				}
				Runnable rError = new Runnable() {

					@Override
					public void run() {
						if (FxPlayerForSva.this._player.getError() != null) {
							FxPlayerForSva.this._ctrl.setMessage(FxPlayerForSva.this._player.getError().getMessage());
						}

					}
				};
				FxPlayerForSva.this._player.setOnError(rError);
				// Likewise reports an error that happened before the error handler existed.
				if (FxPlayerForSva.this._player.getError() != null) {
					rError.run();
				}
				// A cycle count of 1 plays the media once without repeating.
				FxPlayerForSva.this._player.setCycleCount(1);

			}
		};
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}

	}

	@Override
	public Node getMediaComponent() {

		return getMediaComponentStatic();

	}

	static Node getMediaComponentStatic() {
		if (_mediaView == null) {
			_mediaView = new MediaView();
			_mediaView.setPreserveRatio(true);
			_mediaView.setSmooth(true);
		}
		return _mediaView;
	}

	@Override
	public void setOnStopped(Runnable rStopped) {
		this._player.setOnStopped(rStopped);

	}

	@Override
	public void setOnEndOfMedia(Runnable runnable) {
		this._player.setOnEndOfMedia(runnable);
	}

	@Override
	public void stop() {
		this._player.stop();
	}

	@Override
	public void relocate(final javafx.scene.layout.Pane mvp, final Runnable runWhenDone) {
		final Object myInvokation = new Object();
		this._relocationInvokation = myInvokation;
		WorkerPool.push(new Runnable() {

			@Override
			public void run() {

				// Waits 100 ms, then checks the token again on the FX thread. A burst of resizes
				// therefore applies only the last one.
				InterProcessVeryCleanUtils.tryToSleep(100L);
				if (FxPlayerForSva.this._relocationInvokation != myInvokation) {
					return;
				}
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						if (FxPlayerForSva.this._relocationInvokation != myInvokation) {
							return;
						}
						double x = 0, y = 0;
						javafx.scene.media.MediaPlayer player = FxPlayerForSva.this._player;
						if (player == null) {
							return;
						}
						Media media = player.getMedia();
						if (media == null) {
							return;
						}
						double mediaWidth = media.getWidth();
						double mediaHeight = media.getHeight();
						double screenWidth = mvp.getWidth();

						double screenHeight = mvp.getHeight();
						// A track size the controller does not fix falls back to the media's own
						// size. scaleX and scaleY first stretch the media to the track's aspect,
						// and totalScale then fits the track to the pane by its limiting side.
						double realTrackHeight = FxPlayerForSva.this._ctrl.getFixedTrackHeight() == null ? mediaHeight : FxPlayerForSva.this._ctrl
								.getFixedTrackHeight();
						double realTrackWidth = FxPlayerForSva.this._ctrl.getFixedTrackWidth() == null ? mediaWidth : FxPlayerForSva.this._ctrl.getFixedTrackWidth();
						double whratio = realTrackWidth / realTrackHeight;
						double scaleX = realTrackWidth / mediaWidth;
						double scaleY = realTrackHeight / mediaHeight;
						double totalScale = 1;
						double screenwhratio = screenWidth / screenHeight;
						if (whratio > screenwhratio) {
							totalScale = screenWidth / (mediaWidth * scaleX);
						} else {
							totalScale = screenHeight / (mediaHeight * scaleY);
						}
						scaleX *= totalScale;
						scaleY *= totalScale;
						_mediaView.setScaleX(scaleX);
						_mediaView.setScaleY(scaleY);

						// JavaFX scales a node about its centre, so this offset moves the scaled
						// picture's top-left corner to the origin. The letterboxed axis is then
						// centred. For example, 640x480 media in a 1280x600 pane gives scale 1.25,
						// y = 60 and x = 80 + (1280 - 800) / 2 = 320.
						x = -.5 * (1 - scaleX) * mediaWidth;
						y = -.5 * (1 - scaleY) * mediaHeight;
						if (whratio > screenwhratio) {
							y += (screenHeight - (mediaHeight * scaleY)) / 2;
						} else {
							x += (screenWidth - (mediaWidth * scaleX)) / 2;
						}
						FxPlayerForSva._mediaView.setX(x);
						FxPlayerForSva._mediaView.setY(y);
						// Runs only when the relocation finishes, not when it is superseded or
						// there is no media.
						runWhenDone.run();
					}
				});
			}
		});

	}

	@SuppressWarnings("deprecation")
	@Override
	public Rectangle getMediaBounds(Pane _mvp) {
		// Returns null while the view is not in a scene. Otherwise the screen rectangle is the
		// window position, plus the scene offset, plus the view's bounds in the scene.
		Scene scene = _mediaView.getScene();
		if (scene == null) {
			return null;
		}
		Window window = scene.getWindow();
		@SuppressWarnings("deprecation")
		Bounds bounds = _mediaView.localToScene(_mediaView.getBoundsInLocal());
		Media media = this._player.getMedia();

		// Unless scaleX exceeds scaleY by more than 0.01, the offset along the letterboxed axis
		// leaves out the view's bounds minimum. That is minX when the track is wider than the pane
		// and minY otherwise.
		if (media != null && !(_mediaView.getScaleX() - _mediaView.getScaleY() > .01)) {

			double mediaWidth = media.getWidth();
			double mediaHeight = media.getHeight();
			double screenWidth = _mvp.getWidth();
			double screenHeight = _mvp.getHeight();
			double realTrackHeight = this._ctrl.getFixedTrackHeight() == null ? mediaHeight : this._ctrl.getFixedTrackHeight();
			double realTrackWidth = this._ctrl.getFixedTrackWidth() == null ? mediaWidth : this._ctrl.getFixedTrackWidth();
			double whratio = realTrackWidth / realTrackHeight;

			double screenwhratio = screenWidth / screenHeight;
			if (whratio > screenwhratio) {
				return new Rectangle(window.getX() + scene.getX(),
						window.getY() + scene.getY() + bounds.getMinY(), bounds.getWidth(), bounds.getHeight());

			} else {
				return new Rectangle(window.getX() + scene.getX() + bounds.getMinX(),
						window.getY() + scene.getY(), bounds.getWidth(),
						bounds.getHeight());
			}

		} else {
			return new Rectangle(window.getX() + scene.getX() + bounds.getMinX(), window.getY()
					+ scene.getY() + bounds.getMinY(), bounds.getWidth(),
					bounds.getHeight());
		}

	}

	@Override
	public void setRate(double rate) {
		this._player.setRate(rate);
	}

	@Override
	public boolean isFx() {
		return true;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public void dispose() {
		if (this._player == null) {
			return;
		}
		// Stops the player on the executor and ignores any errors. It then clears every handler on
		// the FX thread, so no callback reaches the controller during teardown, and only after
		// that disposes the player back on the executor.
		SvaPlayerUtils.COMMON_EXE.submit(new Runnable() {

			@Override
			public void run() {
				try {
					FxPlayerForSva.this._player.stop();
				} catch (Exception e) {
				}
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						FxPlayerForSva.this._player.setOnEndOfMedia(null);
						FxPlayerForSva.this._player.setOnError(null);
						FxPlayerForSva.this._player.setOnHalted(null);
						FxPlayerForSva.this._player.setOnMarker(null);
						FxPlayerForSva.this._player.setOnPaused(null);
						FxPlayerForSva.this._player.setOnPlaying(null);
						FxPlayerForSva.this._player.setOnReady(null);
						FxPlayerForSva.this._player.setOnRepeat(null);
						FxPlayerForSva.this._player.setOnStalled(null);
						FxPlayerForSva.this._player.setOnStopped(null);

						SvaPlayerUtils.COMMON_EXE.submit(new Runnable() {
							@Override
							public void run() {
								FxPlayerForSva.this._player.dispose();
							}
						});
					}
				});
			}
		});

	}

}
