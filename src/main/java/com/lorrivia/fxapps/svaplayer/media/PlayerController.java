/*
 * Runs a JavaFX media player window: the FXML controls (play, speed, jump, time and volume
 * sliders, message label) drive a SomePlayerForSva, which open builds either as a native player
 * from CoachFxFactory or as an FxPlayerForSva wrapping a JavaFX MediaPlayer. A PlaybackMonitor
 * loop on WorkerPool polls the position every 100 ms, refreshes labels and sliders while playback
 * moves, and switches the play icon when the status changes. Pause markers added by pauseAt are
 * polled by a MarkChecker, which pauses playback for diagrams; mouse clicks and shortcut keys
 * become messages sent through the XPSConnection. Seeks to an FX player run one at a time on a
 * single-thread service, and a seek that has not started yet is retargeted instead of queued. Only
 * one instance may be built, and STAGE must be set before FXML loading calls initialize, which
 * wires everything up.
 */
package com.lorrivia.fxapps.svaplayer.media;

import com.lorrivia.fxapps.svaplayer.coachfx.CoachFxFactory;
import com.lorrivia.fxapps.svaplayer.coachfx.CoachFxI;
import com.lorrivia.fxapps.svaplayer.coachfx.SomePlayerForSva;
import com.lorrivia.fxapps.svaplayer.coachfx.SvaPlayerController;
import com.lorrivia.fxapps.svaplayer.comps.Cowboy;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessConstants;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;
import com.lorrivia.fxapps.svaplayer.utils.KeyCodeMapper;
import com.lorrivia.fxapps.svaplayer.utils.OperationWaiter;
import com.lorrivia.fxapps.svaplayer.utils.SvaPlayerUtils;
import com.lorrivia.fxapps.svaplayer.utils.Translation;
import com.lorrivia.fxapps.svaplayer.utils.ValueChangeEstimator;
import com.lorrivia.fxapps.svaplayer.utils.Vlogger;
import com.lorrivia.fxapps.svaplayer.utils.WorkerPool;
import com.lorrivia.fxapps.svaplayer.xps.XPSConnection;
import com.sun.glass.ui.Application;
import com.sun.media.jfxmedia.MediaManager;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * JavaFX Media Player
 */
public class PlayerController implements Initializable, Cowboy.CowboyVictim, SvaPlayerController {

    /**
     * When true, open first asks CoachFxFactory for a native player and skips the JavaFX
     * MediaManager cleanup; a JavaFX player is still used when the factory returns null or the
     * player reports it is not supported.
     */
    public static boolean NATIVE_PLAYER = false;
    /**
     * Main window; initialize adds resize listeners and the key filter to it, so it must be set
     * before the FXML is loaded.
     */
    public static Stage STAGE;
    /**
     * Set by the constructor; a second construction throws, so there is one controller per run.
     */
    public static PlayerController GENERATED_INSTANCE;
    private SomePlayerForSva _player;
    /**
     * Step of one jump in milliseconds; playerIsReady also turns it into the time slider's block
     * increment as a percentage of the duration, e.g. 2000 ms on a 200 s clip gives 1.
     */
    public static double JUMP_SIZE_MS = 2000.0;
    private static boolean SMOOTH_PLAY = true;

    /**
     * Handed to Cowboy through getCowboySensitivity and getCowboySpeed; setCowboySettings replaces
     * both.
     */
    private int _cowboySensitivity = 100;
    private int _cowboySpeed = 75000;

    /**
     * Set by the end-of-media handler; the next time rPlaying runs it pauses instead of showing
     * the pause icon, then clears the flag.
     */
    private boolean stopRequested = false;
    /**
     * Set by the end-of-media handler and cleared only through setAtEndOfMedia.
     */
    private boolean atEndOfMedia = false;
    /**
     * Volume from 0 to 1, where the slider uses 0 to 100; open applies it to each new player.
     */
    private double _volume = 1.0;
    /**
     * Playback rate, doubled or halved by the speed buttons between 1/8 and 8 (2 on OSXPlatform);
     * setPlayer and resetRate put it back to 1, and checkMarkers divides marker distances by it.
     */
    private double _rate = 1.0;
    /**
     * Position that open stores so playerIsReady can seek there and start playing; only values
     * above 0 act, and user seeks set it to -1 so a later ready event does not jump back.
     */
    private long _immediateSeekTo;
    /**
     * Link used by most handlers without a null check, so setXPSConn must run before user input
     * arrives.
     */
    private XPSConnection _xpsConn;

    /**
     * True while paused for a diagram (pause(true) or markerFound); the play button then only ends
     * this state, and PlaybackMonitor stops reporting status changes.
     */
    public boolean _isInDiagramishPause = false;

    @FXML
    private BorderPane _borderPane;

    @FXML
    private StackPane _stackPane;

    @FXML
    private BorderPane _overlayPane;

    @FXML
    private Pane _mediaViewPane;

    @FXML
    private Label _lblTime;
    @FXML
    private Label _lblSpeed;
    @FXML
    private Label _lblMessage;
    @FXML
    private Slider _timeSlider;
    @FXML
    private Slider _volumeSlider;
    @FXML
    Button _btnPlay;
    @FXML
    private Button _btnStop;
    @FXML
    private Button _btnDecelerate;
    @FXML
    private Button _btnAccelerate;
    @FXML
    private Button _btnJump;
    @FXML
    private Button _btnJumpBack;

    @FXML
    private VBox _bottomComponent;
    @FXML
    private BorderPane _timeButtonsAndVolumePane;
    @FXML
    private BorderPane _volumePane;

    @FXML
    private Button _btnVolumeMin;
    @FXML
    private Button _btnVolumeMax;
    @FXML
    private GridPane _buttonsPane;

    /**
     * Loaded on first use by getDiagramPane.
     */
    private AnchorPane _diagramPane;
    /**
     * Guards initMarkerChecker so the polling is scheduled once.
     */
    private boolean _markerCheckerInited;

    /**
     * Registers this as GENERATED_INSTANCE; if the FXML is loaded a second time, creating another
     * controller throws a RuntimeException.
     */
    public PlayerController() {
        if (GENERATED_INSTANCE != null) {
            throw new RuntimeException();
        }
        GENERATED_INSTANCE = this;
    }

    /**
     * Loads the diagram controls ahead of time so later calls find the pane ready.
     */
    public void initDiagrams() {
        getDiagramPane();
    }

    /**
     * Synchronized lazy load of DiagramControls.fxml; loading it is what makes
     * DiagramControlsController.INSTANCE available, which is then linked back to this controller.
     * On IOException it logs and returns null, and the next call tries the load again.
     */
    private synchronized AnchorPane getDiagramPane() {
        if (_diagramPane == null) {
            try {
                _diagramPane = FXMLLoader.load(DiagramControlsController.class.getResource("DiagramControls.fxml"));
                DiagramControlsController.INSTANCE._mainController = this;
            } catch (IOException ex) {
                Vlogger.log(getClass(), Level.SEVERE, null, ex);
                return null;
            }
        }

        return _diagramPane;
    }

    /**
     * True when a player with a media component exists but that component's parent is not
     * _mediaViewPane, meaning the pane is showing something else (a screenshot or content from
     * showYourselfIn).
     */
    private boolean isShowingDirk() {
        return getPlayer() != null && getPlayer().getMediaComponent() != null && _mediaViewPane != null && _mediaViewPane != getPlayer().getMediaComponent().getParent();
    }

    /**
     * Puts the player's media component back as the only child of the pane; the change is done
     * later on the FX thread, so callers may come from any thread.
     */
    private void removeDirk() {
        if (!isShowingDirk()) {
            return;
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _mediaViewPane.getChildren().clear();
                _mediaViewPane.getChildren().add(getPlayer().getMediaComponent());
            }
        });
    }

    public Pane getPaneForDirk() {
        return _mediaViewPane;
    }

    /**
     * Wires icons, buttons, slider listeners, the shortcut filter and the mouse handlers; it reads
     * STAGE and starts the endless PlaybackMonitor, so it must run once and after STAGE is set.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        _btnVolumeMin.setGraphic(new ImageView(getImage("/com/lorrivia/fxapps/svaplayer/resources/images/volume_down.png")));
        _btnVolumeMax.setGraphic(new ImageView(getImage("/com/lorrivia/fxapps/svaplayer/resources/images/volume_up.png")));

        _btnVolumeMin.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                _volumeSlider.setValue(0);
            }
        });

        _btnVolumeMax.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                _volumeSlider.setValue(100);
            }
        });

        _btnPlay.setGraphic(new ImageView(getImage("/com/lorrivia/fxapps/svaplayer/resources/images/play.png")));

        _btnPlay.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {

                // During a diagram pause the button only ends that state and restores the play
                // icon; it does not start playback.
                if (_isInDiagramishPause) {
                    notifyDiagramPause(false);
                    _btnPlay.setGraphic(new ImageView(getImage("/com/lorrivia/fxapps/svaplayer/resources/images/play.png")));
                } else if (getStatus() != MediaPlayer.Status.PLAYING) {
                    play();
                } else {
                    pause(false);
                }

            }
        });

        initSpeedAndJumpButtons();

        // One id for this listener, so every slider change hands its seek to
        // SvaPlayerUtils.callmeOnce under the same key.
        final long ID = SvaPlayerUtils.create64BitLongGuid();
        final ChangeListener<Number> timeSliderListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                // _isMovingTimeSlider is true while updateValues moves the slider itself, so
                // position updates do not seek back; a disabled slider is ignored too.
                if (_isMovingTimeSlider || _timeSlider.isDisabled()) {
                    return;
                }

                final Duration dur = getDuration();

                if (dur == null) {
                    return;
                }

                // The slider holds a percentage, e.g. a value of 25 on a 120 s clip gives a 30 s
                // target.
                final Duration d = dur.multiply(_timeSlider.getValue() / 100);

                SvaPlayerUtils.callmeOnce(ID, 50, true, new Runnable() {
                    @Override
                    public void run() {
                        // Cleared so a player that becomes ready later does not seek back to the
                        // position open asked for.
                        _immediateSeekTo = -1;
                        seek(d);
                        updateValues();
                    }
                });

            }
        };

        _timeSlider.valueProperty().addListener(timeSliderListener);

        // A press seeks at once to the slider's value at press time, without going through
        // callmeOnce.
        _timeSlider.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                Duration d = getDuration();

                if (d == null) {
                    return;
                }

                d = d.multiply(_timeSlider.getValue() / 100.0);

                _immediateSeekTo = -1;
                seek(d);
                updateValues();
            }
        });

        final InvalidationListener volumeSliderListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable ov) {

                // Same guard as the time slider: updateValues sets _isMovingVolumeSlider while it
                // moves the slider.
                if (_isMovingVolumeSlider || _volumeSlider.isDisabled()) {
                    return;
                }

                // Slider 0 to 100 maps to 0 to 1, e.g. 40 gives 0.4; the change is reported
                // through the XPS connection before the player gets it.
                _volume = _volumeSlider.getValue() / 100.0;
                _xpsConn.answerThreadly("volumeChanged", new String[]{Double.toString(_volume)}, true);

                if (getPlayer() != null) {
                    getPlayer().setVolume(_volume);
                }
            }
        };

        _volumeSlider.valueProperty().addListener(volumeSliderListener);
        _volumeSlider.onMouseClickedProperty().addListener(volumeSliderListener);

        // Starts with no player, which also clears pause markers and resets the rate.
        setPlayer(null);

        // PlaybackMonitor loops forever, so it is pushed once, here.
        WorkerPool.push(_playbackMonitor);

        ChangeListener relocator = new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object t, Object t1) {
                relocate();
            }
        };

        STAGE.widthProperty().addListener(relocator);
        STAGE.heightProperty().addListener(relocator);

        // Sliders and the play button leave focus traversal; keys still reach _shortCutHandler
        // through the stage filter and the sliders' key handlers.
        noFocus(_volumeSlider);
        noFocus(_timeSlider);
        _btnPlay.setFocusTraversable(false);

        STAGE.addEventFilter(KeyEvent.KEY_PRESSED, _shortCutHandler);
        _volumeSlider.onKeyPressedProperty().set(_shortCutHandler);
        _timeSlider.onKeyPressedProperty().set(_shortCutHandler);

        _bottomComponent.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                MouseButton btn = t.getButton();

                // A primary press left of the time slider and within its vertical span rewinds to
                // the start, once media is realized.
                if (btn == MouseButton.PRIMARY && isMediaRealized()) {
                    double x = t.getX();
                    double y = t.getY();
                    if (x < _timeSlider.getLayoutX()) {
                        if (y > _timeSlider.getLayoutY() && y < _timeSlider.getLayoutY() + _timeSlider.getHeight()) {
                            seek(new Duration(0));
                            return;
                        }
                    }
                }
            }

        });
        _overlayPane.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(final MouseEvent t) {

                final MouseButton btn = t.getButton();

                // Clicks are ignored while Cowboy is in action.
                if (Cowboy.isInAction()) {
                    return;
                }

                // The time is read on WorkerPool; with no player the array is empty and nothing is
                // sent. A left click sends the click count and the time in ms, a right click sends
                // a new event and pauses when _pauseOnRightClick is set.
                WorkerPool.push(new Runnable() {
                    @Override
                    public void run() {
                        String[] time = getCurrentTimeInStringArray();
                        if (time == null || time.length == 0) {
                            return;
                        }
                        if (btn == MouseButton.PRIMARY) {
                            _xpsConn.answerThreadly("FROM_FX_LEFT_CLICKED",
                                    new String[]{Integer.toString(t.getClickCount()), time[0]}, true);

                            t.consume();
                        } else if (btn == MouseButton.SECONDARY) {

                            _xpsConn.answerThreadly("FROM_FX_EVENT_NEW_EVENT", time, true);

                            t.consume();

                            if (_pauseOnRightClick) {
                                try {
                                    pause();
                                } catch (Exception ex) {
                                }
                            }

                        }
                    }
                });
            }
        });

        // Hands the overlay pane to Cowboy with this controller as victim, which supplies
        // sensitivity, speed, cursor and updates through the overridden methods below.
        Cowboy.install(_overlayPane, this);
    }

    public Timer timer = new Timer("Marker", true);

    /**
     * On the first call, schedules _markChecker on COMMON_TIMER to run every 10 ms after a 10 ms
     * delay; later calls return at once.
     */
    private void initMarkerChecker() {
        if (_markerCheckerInited) {
            return;
        }
        _markerCheckerInited = true;

        final TimerTask t = new TimerTask() {
            @Override
            public void run() {

                if (_pauses.isEmpty()) {
                    return;
                }

                if (!_markChecker._waitingForExec) {
                    _markChecker._waitingForExec = true;
                    try {
                    	WorkerPool.push(_markChecker);
                    } catch (Exception ex) {
                        _markChecker._waitingForExec = false;
                    }
                }

            }
        };

        SvaPlayerUtils.COMMON_TIMER.scheduleWithFixedDelay(_markChecker, 10, 10, TimeUnit.MILLISECONDS);
    }

    /**
     * The one MarkChecker run by the timer; _waitingForExec is cleared at the start of each run.
     */
    private MarkChecker _markChecker = new MarkChecker();

    /**
     * Request stored by ifTheUserPressesPlayThenPlayMe; play submits it instead of playing, while
     * pause and seek drop it.
     */
    private DirkPlayRequest _dirkPlayRequest;
    /**
     * Newest request ever built; an older request finds it is not this one and does nothing.
     */
    private static DirkPlayRequest LastDirkPlayRequest;
    /**
     * Time in ms since the epoch; for 5 s after it, markerFound does not seek when the player is
     * an FX player.
     */
    public static long PREPARING_FOR_DIRK;

    /**
     * Shows CoachFx content in the media pane, then starts playback after ms milliseconds, unless
     * a newer request was built meanwhile.
     */
    private class DirkPlayRequest implements Runnable {

        private final CoachFxI cfx;
        private final Long id;
        private final String json;
        private final Image img;
        private final long ms;

        private DirkPlayRequest(CoachFxI cfx, Long id, String json, Image img, long ms) {
            // Registering in the constructor means building a request supersedes every earlier
            // one, even before it runs.
            LastDirkPlayRequest = this;
            this.cfx = cfx;
            this.id = id;
            this.json = json;
            this.img = img;
            this.ms = ms;
        }

        @Override
        public void run() {

            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    // A newer request has been built, so this one is stale and stops.
                    if (DirkPlayRequest.this != LastDirkPlayRequest) {
                        return;
                    }

                    _dirkPlayRequest = null;
                    // A null id is passed on as 0.
                    cfx.showYourselfIn(STAGE, id == null ? 0l : id, json, img, _mediaViewPane);

                    // After ms, play runs with _dirkPlayRequest cleared, so it starts real
                    // playback instead of submitting a request again.
                    SvaPlayerUtils.COMMON_TIMER.schedule(new Runnable() {
                        @Override
                        public void run() {
                            if (DirkPlayRequest.this != LastDirkPlayRequest) {
                                return;
                            }
                            _dirkPlayRequest = null;

                            play();
                        }
                    }, ms, TimeUnit.MILLISECONDS);

                }
            });
        }

    }

    /**
     * Without a CoachFx instance nothing is stored and the next play behaves normally.
     */
    public void ifTheUserPressesPlayThenPlayMe(Long id, String json, Image img, long ms) {
        CoachFxI cfx = CoachFxFactory.getCoachFx();
        if (cfx == null) {
            return;
        }
        _dirkPlayRequest = new DirkPlayRequest(cfx, id, json, img, ms);
    }

    /**
     * Runs checkMarkers and logs its failures, so an exception does not reach the scheduler.
     */
    private class MarkChecker implements Runnable {

        boolean _waitingForExec;

        @Override
        public void run() {
            _waitingForExec = false;

            try {
                checkMarkers();
            } catch (Exception e) {
                Vlogger.log(PlayerController.class, Level.WARNING, "MarkerTick", e);
            }
        }
    }

    /**
     * Finds the first marker the playback will reach within 50 ms of wall time, scaling the media
     * distance by the rate. Example: marker 10000, position 9960, rate 2 gives 20 ms, so
     * markerFound runs 10 ms later; at rate 0.5 it gives 80 ms and waits for a later tick. At 10
     * ms or less it fires at once. The found marker is removed, every copy of it, so it fires
     * once; markers already passed (zero or less) stay in the list.
     */
    private void checkMarkers() {

        if (_pauses.isEmpty()) {
            return;
        }

        Duration d = getCurrentTime();

        if (d == null) {
            return;
        }

        // Same lock as pauseAt uses when adding, so the list is not changed during the loop.
        synchronized (_pauses) {
            Long found = null;

            for (final Long next : _pauses) {
                double msToPause = (next - d.toMillis()) / _rate;

                if (msToPause < 50 && msToPause > 0) {

                    if (msToPause <= 10) {
                        markerFound(next);
                    } else {
                        SvaPlayerUtils.COMMON_TIMER.schedule(new Runnable() {
                            @Override
                            public void run() {
                                markerFound(next);
                            }
                        }, (long) msToPause - 10, TimeUnit.MILLISECONDS);
                    }
                    found = next;
                    break;
                }

            }

            while (found != null && _pauses.contains(found)) {
                _pauses.remove(found);
            }
        }

    }

    /**
     * Enables or disables the whole layout at once.
     */
    public void setDisable(boolean b) {
        _borderPane.setDisable(b);
    }

    /**
     * Returns the current time as one string of whole milliseconds, e.g. 12345.9 ms gives "12345";
     * with no player or on any failure the array is empty.
     */
    public String[] getCurrentTimeInStringArray() {
        try {
            Duration duration = getCurrentTime();

            if (duration == null) {
                return new String[0];
            }

            return new String[]{Long.toString((long) duration.toMillis())};
        } catch (Exception ex) {
            Vlogger.log(getClass(), Level.SEVERE, null, ex);
            return new String[0];
        }
    }

    public boolean isDiagramEditorFocused() {
        getDiagramPane();
        return DiagramControlsController.INSTANCE.isDiagramEditorFocused();
    }

    void exportDiagram() {
        _xpsConn.answerThreadly("FROM_FX_EXPORT_DIAGRAM", new String[0], false);
    }

    void closeDiagram() {
        _xpsConn.answerThreadly("FROM_FX_CLOSE_DIAGRAM", new String[0], false);
    }

    void deleteDiagram() {
        _xpsConn.answerThreadly("FROM_FX_DELETE_DIAGRAM", new String[0], false);
    }

    /**
     * Runs on WorkerPool. A big step is a jump in the opposite sense to left; a small step moves
     * 40 ms, clamped at 0 going left, and skipped going right when it would pass the total
     * duration, e.g. 1020 gives 980 and 30 gives 0.
     */
    void step(final boolean left, final boolean big) {
    	WorkerPool.push(new Runnable() {
            @Override
            public void run() {
                final SomePlayerForSva player = getPlayer();
                if (player == null) {
                    return;
                }
                if (big) {
                    if (System.currentTimeMillis() < 1546297200000l)
                        setMessage("Note: You no longer have to have drawings on key frames", 3);
                    jump(!left);
                } else {
                    Duration d = getCurrentTime();
                    d = new Duration(left ? Math.max(0, ((long) d.toMillis()) - 40) : ((long) d.toMillis()) + 40);

                    if (left) {
                        if (d.toMillis() >= 0) {
                            seek(d);
                        }
                    } else {
                        if (d.toMillis() <= player.getTotalDuration().toMillis()) {
                            seek(d);
                        }
                    }
                }
            }
        });
    }

    /**
     * Asks the XPS connection for the neighbouring frame time and parses the first answer; on any
     * failure it falls back to a 40 ms step clamped at 0, the same as step.
     */
    private long nextFrame(Duration d, boolean left) {

        String[] ss;

        try {
            ss = _xpsConn._cas.answer(InterProcessConstants
                    .FROM_FX_GET_NEXT_FRAME, new String[]{String.valueOf((long) d.toMillis()), String.valueOf(left)}, false);
            return Long.parseLong(ss[0]);
        } catch (Exception ex) {
            Vlogger.log(getClass(), Level.SEVERE, null, ex);
            return left ? Math.max(0, ((long) d.toMillis()) - 40) : ((long) d.toMillis()) + 40;

        }
    }

    /**
     * Swaps the bottom bar for the diagram controls and shows the exact time there; while they are
     * shown, _shortCutHandler ignores keys.
     */
    public void goToDiagramMode() {
        final AnchorPane diagramPane = getDiagramPane();
        if (diagramPane != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    DiagramControlsController.INSTANCE._lblTime.setText(PlayerController.formatTimeWithMs(
                            getCurrentTime()));
                    if (_borderPane.bottomProperty().get() != diagramPane) {
                        _borderPane.bottomProperty().set(diagramPane);
                    }
                }
            });
        }
    }

    /**
     * Pause marker positions in ms; duplicates are allowed, and adding and scanning lock on the
     * list itself.
     */
    private final LinkedList<Long> _pauses = new LinkedList<>();

    /**
     * Adds a pause marker at the given position. Playback is paused when the
     * playing position reaches the marker.
     *
     * @param ms position in milliseconds
     */
    public void pauseAt(final long ms) {
    	if (InterProcessConstants.DEBUG) {
    		setMessage("pause at " + ms, 1);
    	}
        // Starts polling before the marker is queued, so the first marker is seen without a
        // separate start call.
        initMarkerChecker();

        WorkerPool.push(new Runnable() {
            @Override
            public void run() {
                synchronized (_pauses) {
                    _pauses.add(ms);
                }
            }
        });

    }

    public void setSmoothPlay(boolean smoothPlay) {
    }

    public void setXPSConn(XPSConnection xps) {
        _xpsConn = xps;
    }

    /**
     * Walks the whole subtree so no child of a slider takes focus either.
     */
    private static void noFocus(Parent p) {
        p.setFocusTraversable(false);

        for (Node next : p.getChildrenUnmodifiable()) {
            if (next instanceof Parent) {
                noFocus((Parent) next);
            } else {
                next.setFocusTraversable(false);
            }
        }
    }

    /**
     * Default keys, replaced through setShortcuts.
     */
    private KeyCode _shortcutFaster = KeyCode.UP;
    private KeyCode _shortcutSlower = KeyCode.DOWN;
    private KeyCode _shortcutJump = KeyCode.RIGHT;
    private KeyCode _shortcutJumpBack = KeyCode.LEFT;
    private KeyCode _shortcutRecordStart = KeyCode.COMMA;
    private KeyCode _shortcutAddEvent = KeyCode.PERIOD;
    private KeyCode _shortcutAddDiagram = KeyCode.X;
    private KeyCode _shortcutPlayPrevious = KeyCode.W;
    private KeyCode _shortcutPlayNext = KeyCode.E;
    private KeyCode _hideShowDiagrams = KeyCode.D;
    private boolean _pauseOnRightClick = true;

    /**
     * Maps int key codes through KeyCodeMapper; -1 for previous or next keeps the current key,
     * while every other argument is always mapped.
     */
    public void setShortcuts(
            final int faster, final int slower, final int jump, final int jumpBack,
            final int recordStart, final int addEvent,
            final int addDiagram, int playPrevious, int playNext, boolean pauseOnRightClick, int hidShowDrawings) {
        _shortcutFaster = KeyCodeMapper.toCode(faster);
        _shortcutSlower = KeyCodeMapper.toCode(slower);
        _shortcutJump = KeyCodeMapper.toCode(jump);
        _shortcutJumpBack = KeyCodeMapper.toCode(jumpBack);
        _shortcutRecordStart = KeyCodeMapper.toCode(recordStart);
        _shortcutAddEvent = KeyCodeMapper.toCode(addEvent);
        _shortcutAddDiagram = KeyCodeMapper.toCode(addDiagram);
        if (playPrevious == -1) {
        } else {
            _shortcutPlayPrevious = KeyCodeMapper.toCode(playPrevious);
        }

        if (playNext == -1) {
        } else {
            _shortcutPlayNext = KeyCodeMapper.toCode(playNext);
        }
        _pauseOnRightClick = pauseOnRightClick;
        _hideShowDiagrams = KeyCodeMapper.toCode(hidShowDrawings);
    }

    /**
     * Acts only while the normal bottom bar is shown. Ctrl+Enter toggles maximizing, Shift with a
     * single character sends that character's code, keys without modifiers are matched against
     * each shortcut in turn, and the shortcut modifier with E or R sends to the event set or
     * reloads.
     */
    private EventHandler _shortCutHandler = new EventHandler<KeyEvent>() {
        @Override
        public void handle(KeyEvent t) {
            if (_borderPane.bottomProperty().get() != _bottomComponent) {
                return;
            }

            // Windows maximizes through the stage; macOS 10.10 and later without Alt only shows a
            // message; other cases click the title bar with a Robot.
            if (t.isControlDown() && t.getCode() == KeyCode.ENTER) {
                if (InterProcessVeryCleanUtils.isWindows()) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            STAGE.setMaximized(!STAGE.isMaximized());
                            relocate();
                        }
                    });
                } else if (InterProcessVeryCleanUtils.isMacMavericksOrLater() && !t.isAltDown()) {
                    setMessage(Translation.translate("OS X 10.10 and later requires that ALT is pressed too", "OS X 10.10 and later requires that ALT is pressed too"), 3);
                } else {
                    try {
                        // Needs an AWT Robot; failures such as a headless environment are logged
                        // and the key is still consumed.
                        Robot r = new Robot();
                        Point p = MouseInfo.getPointerInfo().getLocation();

                        if (InterProcessVeryCleanUtils.isMacMavericksOrLater()) {
                            STAGE.toFront();
                        }

                        // click on the window's title bar to toggle maximizing, then restore the pointer
                        r.mouseMove(((int) STAGE.getX()) + 54, ((int) STAGE.getY()) + 10);
                        r.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
                        r.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
                        r.mouseMove(p.x, p.y);
                    } catch (Exception ex) {
                        Vlogger.log(PlayerController.class, Level.WARNING, "maximize", ex);
                    }
                }
                t.consume();
            }

            if (t.isShiftDown()) {
                if (_xpsConn != null && t.getText() != null && t.getText().length() == 1) {
                    // The character's code, e.g. "A" sends 65.
                    int ck = t.getText().charAt(0);

                    _xpsConn.answerThreadly("FROM_FX_EVENT_SHORTCUT", new String[]{Integer.toString(ck)}, false);

                }

            } else if (!t.isAltDown() && !t.isControlDown() && !t.isMetaDown() && !t.isShiftDown() && !t.isShortcutDown()) {
            	// Each check below is separate, so a key bound to two actions fires both.
            	if (InterProcessConstants.DEBUG) setMessage("key: " + t.toString(), 1);
                // Space presses play only while the play button is enabled.
                if (t.getCode() == KeyCode.SPACE) {
                    if (!_btnPlay.isDisabled()) {
                    	if (InterProcessConstants.DEBUG) setMessage("_btnPlay", 5);
                        _btnPlay.fire();
                        t.consume();
                        SvaPlayerUtils.shakeMouse();
                    }
                }

                if (t.getCode() == _shortcutJumpBack) {
                    if (!_btnJumpBack.isDisabled()) {
                    	if (InterProcessConstants.DEBUG) setMessage("_btnJumpBack", 5);
                        _btnJumpBack.fire();
                        t.consume();
                        SvaPlayerUtils.shakeMouse();
                    }
                }

                if (t.getCode() == _shortcutJump) {
                    if (!_btnJump.isDisabled()) {
                    	if (InterProcessConstants.DEBUG) setMessage("_btnJump", 5);
                        _btnJump.fire();
                        t.consume();
                        SvaPlayerUtils.shakeMouse();
                    }
                }

                if (t.getCode() == _shortcutFaster) {
                    if (!_btnAccelerate.isDisabled()) {
                    	if (InterProcessConstants.DEBUG) setMessage("_btnAccelerate", 5);
                        _btnAccelerate.fire();
                        t.consume();
                        SvaPlayerUtils.shakeMouse();
                    }
                }

                if (t.getCode() == _shortcutSlower) {
                    if (!_btnDecelerate.isDisabled()) {
                    	if (InterProcessConstants.DEBUG) setMessage("_btnDecelerate", 5);
                        _btnDecelerate.fire();
                        t.consume();
                        SvaPlayerUtils.shakeMouse();
                    }
                }

                // Sends the same message as a single left click on the video, with the current
                // time.
                if (t.getCode() == _shortcutRecordStart) {
                	if (InterProcessConstants.DEBUG) setMessage("_shortcutRecordStart", 5);
                    String[] time = getCurrentTimeInStringArray();
                    if (time.length > 0) {
                        _xpsConn.answerThreadly("FROM_FX_LEFT_CLICKED", new String[]{Integer.toString(1), time[0]}, true);
                    }
                    t.consume();
                    SvaPlayerUtils.shakeMouse();
                }

                if (t.getCode() == _shortcutAddEvent) {
                	if (InterProcessConstants.DEBUG) setMessage("_shortcutAddEvent", 5);
                    _xpsConn.answerThreadly("FROM_FX_EVENT_NEW_EVENT", getCurrentTimeInStringArray(), true);
                    t.consume();
                    SvaPlayerUtils.shakeMouse();
                }

                if (t.getCode() == _shortcutPlayPrevious) {
                	if (InterProcessConstants.DEBUG) setMessage("_shortcutPlayPrevious", 5);
                    _xpsConn.answerThreadly("FROM_FX_EVENT_PLAY_PREVIOUS", new String[0], false);
                    t.consume();
                    SvaPlayerUtils.shakeMouse();
                }

                if (t.getCode() == _shortcutPlayNext) {
                	if (InterProcessConstants.DEBUG) setMessage("_shortcutPlayNext", 5);
                    _xpsConn.answerThreadly("FROM_FX_EVENT_PLAY_NEXT", new String[0], false);
                    t.consume();
                    SvaPlayerUtils.shakeMouse();
                }

                if (t.getCode() == _hideShowDiagrams) {
                    if (InterProcessConstants.DEBUG) setMessage("_hideShowDiagrams", 5);
                    _xpsConn.answerThreadly("hideOrShowDiagrams", new String[0], false);

                    t.consume();
                }

                if (t.getCode() == _shortcutAddDiagram) {
                	if (InterProcessConstants.DEBUG) setMessage("_shortcutAddDiagram", 5);
                    _xpsConn.addDrawing();

                    t.consume();
                    SvaPlayerUtils.shakeMouse();
                }

            } else if (t.isShortcutDown()) {
                // Shortcut with E is consumed; with R the reload runs and the key is not consumed.
                if (t.getText() != null && t.getText().equalsIgnoreCase("e")) {
                    _xpsConn.sendToEventSet();
                    t.consume();
                } else if (t.getText() != null && t.getText().equalsIgnoreCase("r")) {
                    reload();
                }
            }
        }
    };

    public SomePlayerForSva getPlayer() {
        return _player;
    }

    /**
     * Last result of isUsingLargePortionOfScreen; a change in it triggers relocate.
     */
    private boolean _wasFakeFullscreen = false;

    /**
     * Runs the check on the FX thread through Application.invokeAndWait and blocks until it
     * finishes. The screen is the one holding the stage's top-left corner, clamped to 0 or more;
     * the stage counts as large when both sides are within 100 px of that screen's visual bounds,
     * e.g. 1900x1000 on 1920x1040 is true.
     */
    public boolean isUsingLargePortionOfScreen() {
        if (STAGE == null) {
            return false;
        }

        final AtomicBoolean ab = new AtomicBoolean();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                int x = (int) Math.max(0, STAGE.getX());
                int y = (int) Math.max(0, STAGE.getY());
                ObservableList<Screen> screens = Screen.getScreensForRectangle(x, y, 1, 1);

                if (screens.isEmpty()) {
                    ab.set(false);
                } else {
                    Screen screen = screens.get(0);
                    boolean b = STAGE.getWidth() > (screen.getVisualBounds().getWidth() - 100) && STAGE.getHeight() > (screen.getVisualBounds().getHeight() - 100);

                    if (b != _wasFakeFullscreen) {
                        relocate();
                    }

                    _wasFakeFullscreen = b;

                    ab.set(b);
                }

            }
        };

        Application.invokeAndWait(r);

        return ab.get();

    }

    private PlaybackMonitor _playbackMonitor = new PlaybackMonitor();

    /**
     * Endless polling loop: records the position, refreshes the UI while it moves, and runs
     * rPaused or rPlaying on the FX thread when the status changes.
     */
    private class PlaybackMonitor implements Runnable {

        private ValueChangeEstimator _monitor = new ValueChangeEstimator(10);
        private Status _lastStatus;

        @Override
        public void run() {
            while (true) {
                try {
                    // Each round waits 100 ms, so the UI is refreshed at most ten times a second.
                    Thread.sleep(100);
                    tick();

                    if (isMoving()) {
                        updateValues();
                    }

                    Status s = getStatus();

                    // During a diagram pause status changes are neither reported nor stored, so a
                    // change is picked up after the pause ends.
                    if (!_isInDiagramishPause) {
                        if (s != _lastStatus) {

                            if (s == Status.PAUSED) {
                                Platform.runLater(rPaused);
                            } else if (s == Status.PLAYING) {
                                Platform.runLater(rPlaying);
                            }
                        }

                        _lastStatus = s;
                    }
                } catch (Throwable any) {
                    // Any Throwable is logged so the loop keeps running.
                    Vlogger.log(getClass(), Level.WARNING, null, any);
                }
            }
        }

        /**
         * A missing time is recorded as 0.
         */
        private void setTime(Duration d) {
            double t = d == null ? 0 : d.toMillis();
            _monitor.tick((long) t);
        }

        /**
         * Moving means the estimator reports movement via hasAnyMovingLast(201) and Cowboy is not
         * in action.
         */
        private boolean isMoving() {
            return _monitor.hasAnyMovingLast(201) && !Cowboy.isInAction();
        }

        /**
         * Asks the player directly (mustAskPlayer true); no player or an error records 0.
         */
        private void tick() {

            SomePlayerForSva mp = getPlayer();
            if (mp == null) {
                setTime(null);
                return;
            }

            try {
                setTime(getCurrentTime(true));
            } catch (Exception ex) {
                setTime(null);
            }
        }

    }

    /**
     * UNKNOWN when there is no player.
     */
    public Status getStatus() {
        return getPlayer() == null ? Status.UNKNOWN : getPlayer().getStatus();
    }

    @Override
    public void setMessage(String m) {
        setMessage(m, null);
    }

    /**
     * Null or empty text becomes a single space. With seconds, a worker sleeps that long and
     * clears the label only if it still shows m, so a newer message is left alone.
     */
    public void setMessage(final String m, final Integer seconds) {

        final String s = m == null || m.isEmpty() ? " " : m;

        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                _lblMessage.setText(s);
            }
        });

        if (seconds != null) {
        	WorkerPool.push(new Runnable() {
                @Override
                public void run() {
                    InterProcessVeryCleanUtils.tryToSleep(seconds * 1000);
                    if (_lblMessage.getText().equals(m)) {
                        setMessage(null);
                    }
                }
            });
        }
    }

    /**
     * Puts a non-FX player's component in the pane in place of its content; an FX player's
     * component is only added when the pane is empty. It clears the position override and markers,
     * disables the bottom bar until playerIsReady enables it, resets the rate, prepares the new
     * player before disposing the old, and disposes only when the two differ.
     */
    public void setPlayer(final SomePlayerForSva sp) {

        if (sp != null && !sp.isFx() && sp != _player) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    _mediaViewPane.getChildren().clear();
                    _mediaViewPane.getChildren().add(sp.getMediaComponent());
                }
            });
        } else if (sp != null && _mediaViewPane.getChildren().isEmpty()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    _mediaViewPane.getChildren().add(sp.getMediaComponent());
                }
            });
        }

        _realPositionDontListenToAnythingElse = null;
        clearPauseMarkers();

        if (_player != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    _bottomComponent.setDisable(true);
                }
            };

            // Runs at once on the FX thread, so the bar is disabled before this method returns
            // there.
            if (Platform.isFxApplicationThread()) {
                r.run();
            } else {
                Platform.runLater(r);
            }
        }

        _rate = 1;

        if (sp != null) {
            sp.prepare();
        }
        if (_player != null && _player != sp) {
            _player.dispose();
        }

        this._player = sp;
    }

    /**
     * Static cache of loaded images keyed by resource path, filled by getImage so each path is
     * loaded once.
     */
    private static HashMap<String, Image> _images = new HashMap<>();

    synchronized private Image getImage(String path) {
        Image i = _images.get(path);
        if (i == null) {
            i = new Image(getClass().getResourceAsStream(path));
            _images.put(path, i);
        }
        return i;
    }
    /**
     * One shared ImageView per icon; the handlers compare the button's graphic against it by
     * identity.
     */
    private ImageView _pauseIcon = new ImageView(getImage("/com/lorrivia/fxapps/svaplayer/resources/images/pause.png"));

    /**
     * Runs on the FX thread; with stopRequested set it pauses and clears the flag, otherwise it
     * shows the pause icon.
     */
    Runnable rPlaying = new Runnable() {
        @Override
        public void run() {

            if (stopRequested) {
                pause();
                stopRequested = false;

            } else if (_btnPlay != _btnPlay.getGraphic()) {

                _btnPlay.setGraphic(_pauseIcon);
            }

        }
    };

    /**
     * The pause icon is shown while playing and also during a diagram pause.
     */
    @Override
    public void setPlaying(boolean playing) {
        if (!playing && !_isInDiagramishPause) {
            _btnPlay.setGraphic(_playIcon);
        } else {
            _btnPlay.setGraphic(_pauseIcon);
        }
    }

    /**
     * A screenshot replaces the pane's content; null restores the media component, and nothing
     * changes when neither exists.
     */
    @Override
    public void setScreenShot(Image screenShot) {
        Node n = screenShot != null ? new ImageView(screenShot) : getPlayer() != null ? getPlayer().getMediaComponent() : null;
        if (n != null) {
            _mediaViewPane.getChildren().setAll(n);
            relocate();
        }
    }
    private ImageView _playIcon = new ImageView(getImage("/com/lorrivia/fxapps/svaplayer/resources/images/play.png"));
    /**
     * Shows the play icon only when another graphic is set.
     */
    Runnable rPaused = new Runnable() {
        @Override
        public void run() {
            if (_btnPlay.getGraphic() != _playIcon) {
                _btnPlay.setGraphic(_playIcon);
            }
        }
    };

    /**
     * _doNotUseMarkers holds markers that have already fired; 0 clears it now, any other value
     * clears it after that many ms on COMMON_TIMER.
     */
    private void clearInvalidMarkers(long ms) {
        if (ms == 0) {
            _doNotUseMarkers.clear();
        } else {
            SvaPlayerUtils.COMMON_TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    _doNotUseMarkers.clear();
                }
            }, ms, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * With a pending request, the call only submits it on COMMON_EXE and returns; otherwise it
     * restores the media view, clears fired markers after 500 ms, drops the position override,
     * plays and ends any diagram pause.
     */
    public void play() {
        if (_dirkPlayRequest != null) {
        	SvaPlayerUtils.COMMON_EXE.submit(_dirkPlayRequest);
            _dirkPlayRequest = null;
            return;
        }

        removeDirk();

        if (InterProcessConstants.DEBUG) {
            setMessage("play()", 1);
        }

        clearInvalidMarkers(500);

        _realPositionDontListenToAnythingElse = null;

        if (getPlayer() != null) {
            getPlayer().play();
        }

        notifyDiagramPause(false);
    }

    public void clearDiagramPause() {
        notifyDiagramPause(false);
    }

    /**
     * Sends the flag through the XPS connection on every call, even when unchanged. On a change, a
     * worker waits 200 ms and then picks the icon from the status and the new flag, which is set
     * right after the worker is queued.
     */
    public void notifyDiagramPause(boolean b) {

        _xpsConn._cas.answerThreadly("FROM_FX_NOTIFY_DIAGRAM_PAUSE", new String[]{Boolean.toString(b)}, false);

        if (b == _isInDiagramishPause) {
            return;
        }

        WorkerPool.push(new Runnable() {
            @Override
            public void run() {
                InterProcessVeryCleanUtils.tryToSleep(200);

                if (getStatus() != Status.PLAYING && !_isInDiagramishPause) {
                    Platform.runLater(rPaused);
                } else {
                    Platform.runLater(rPlaying);
                }
            }
        });

        _isInDiagramishPause = b;
    }

    public void pauseForDiagram() {
        pause(true);
    }

    @Override
    public void pause() {
        pause(false);
    }

    /**
     * Drops any pending request so a later play does not show it.
     */
    public void pause(boolean forDiagram) {
        _dirkPlayRequest = null;
        if (getPlayer() != null) {
            getPlayer().pause();
        }

        notifyDiagramPause(forDiagram);
    }

    @Override
    public Duration getCurrentTime() {
        return getCurrentTime(false);
    }

    /**
     * mustAskPlayer is passed on to the player; null when there is no player.
     */
    public Duration getCurrentTime(boolean mustAskPlayer) {
        if (getPlayer() != null) {
            return getPlayer().getCurrentTime(mustAskPlayer);
        }
        return null;
    }

    public Duration getDuration() {
        if (getPlayer() == null) {
            return null;
        }
        return getPlayer().getDuration();
    }

    /**
     * Called once the player is ready; getDuration must be non-null here. E.g. JUMP_SIZE_MS 2000
     * on a 600 s clip sets the block increment to about 0.33.
     */
    @Override
    public void playerIsReady() {

        _bottomComponent.setDisable(false);

        _timeSlider.setBlockIncrement(100 * JUMP_SIZE_MS / getDuration().toMillis());

        updateValues();

        // A stored open position seeks there and starts playing; -1 or 0 leaves the player where
        // it is.
        if (_immediateSeekTo > 0) {
            seek(new Duration(_immediateSeekTo));
            play();
        }

        // Icons are matched to the current status because the player may already be playing or
        // paused.
        if (getStatus() == Status.PLAYING) {
            rPlaying.run();
        }
        
        if (getStatus() == Status.PAUSED) {
            rPaused.run();
        }

        final Runnable rStopped = new Runnable() {
            @Override
            public void run() {

                if (_btnPlay.getGraphic() != _playIcon) {
                    _btnPlay.setGraphic(_playIcon);
                }
            }
        };

        // The handler is installed and also run now if the player is already stopped.
        getPlayer().setOnStopped(rStopped);
        if (getStatus() == Status.STOPPED) {
            rStopped.run();
        }

        // At the end the play icon is shown and stopRequested makes the next rPlaying pause at
        // once.
        getPlayer().setOnEndOfMedia(new Runnable() {
            @Override
            public void run() {
                _btnPlay.setGraphic(_playIcon);
                stopRequested = true;
                atEndOfMedia = true;
            }
        });

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                relocate();
            }
        });
    }

    private boolean _isMovingTimeSlider = false;
    private boolean _isMovingVolumeSlider = false;

    /**
     * Can be called from any thread: values are read here and the controls are changed on the FX
     * thread. The speed label is empty at rate 1 and reads "Speed: x2.0" at 2; the time reads like
     * "01:05/10:00".
     */
    @Override
    public void updateValues() {

        if (_lblTime == null || _timeSlider == null || _volumeSlider == null) {
            return;
        }

        final SomePlayerForSva p = getPlayer();

        if (p == null) {
            return;
        }

        final Duration currentTime = getCurrentTime();

        if (currentTime == null) {
            return;
        } else if (getDuration() == null) {
            return;
        }

        final int volume = (int) Math.round(p.getVolume() * 100);

        final String r = _rate == 1 ? "" : "Speed: x" + Double.toString(_rate);
        final String t = formatTime(currentTime, getDuration());
        final String tExact = formatTimeWithMs(currentTime);

        // While a position override is set, a worker waits 351 ms and, when the position has moved
        // steadily for 250 ms and the same override is still set, clears it and shows the playing
        // icon.
        final Duration d = _realPositionDontListenToAnythingElse;

        if (d != null) {
            WorkerPool.push(new Runnable() {
                @Override
                public void run() {
                    InterProcessVeryCleanUtils.tryToSleep(351);
                    if (_playbackMonitor._monitor.hasConstantMovingLastMs(250) && d == _realPositionDontListenToAnythingElse) {
                        _realPositionDontListenToAnythingElse = null;

                        Platform.runLater(rPlaying);

                    }
                }
            });
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                _lblSpeed.setText(r);
                _lblTime.setText(t);
                // The slider stays disabled while the duration is missing or unknown.
                _timeSlider.setDisable(getDuration() == null || getDuration().isUnknown());

                if (!_timeSlider.isDisabled() && getDuration().greaterThan(Duration.ZERO) && !_timeSlider.isValueChanging()) {
                    _isMovingTimeSlider = true;
                    // The ratio of the two durations times 100, e.g. 30 s of 120 s gives 25; the
                    // flag keeps the slider listener from seeking.
                    _timeSlider.setValue(currentTime.divide(getDuration()).toMillis() * 100.0);
                    _isMovingTimeSlider = false;
                }

                // The volume slider is moved only when off by more than one point and not being
                // dragged.
                if (!_volumeSlider.isValueChanging() && Math.abs(_volumeSlider.getValue() - volume) > 1) {
                    _isMovingVolumeSlider = true;
                    _volumeSlider.setValue(volume);
                    _isMovingVolumeSlider = false;
                }

                if (DiagramControlsController.INSTANCE != null && DiagramControlsController.INSTANCE._lblTime != null) {
                    DiagramControlsController.INSTANCE._lblTime.setText(tExact);
                }
            }
        });
    }

    /**
     * Seconds are floored and hours shown only when above zero, e.g. 3725.9 s gives "1:02:05" and
     * 65 s gives "01:05"; null gives an empty string.
     */
    public static String formatTime(final Duration d) {

        if (d == null) {
            return "";
        }

        final int secs = (int) Math.floor(d.toSeconds());
        final int minutes = secs / 60;
        final int hours = minutes / 60;
        final int secsOff = secs % 60;
        final int minsOff = minutes % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minsOff, secsOff);
        } else {
            return String.format("%02d:%02d", minsOff, secsOff);
        }
    }

    /**
     * Returns "hours:mins:secs millis"
     */
    public static String formatTimeWithMs(final Duration d) {
        // Hours are always shown, e.g. 3725.042 s gives "1:02:05 042"; null gives an empty string.
        if (d == null) {
            return "";
        }
        final long ms = (int) Math.floor(d.toMillis());
        final int secs = (int) Math.floor(d.toSeconds());
        final int minutes = secs / 60;
        final int hours = minutes / 60;
        final int msOff = (int) (ms % 1000);
        final int secsOff = secs % 60;
        final int minsOff = minutes % 60;

        return String.format("%d:%02d:%02d %03d", hours, minsOff, secsOff, msOff);
    }

    /**
     * Appends "/duration" when the duration is above zero, using "00:00" if the elapsed part was
     * empty; otherwise only the elapsed part is returned.
     */
    private static String formatTime(Duration elapsed, Duration duration) {
        String ret = formatTime(elapsed);

        if (duration != null && duration.greaterThan(Duration.ZERO)) {

            if (ret.isEmpty()) {
                ret = "00:00";
            }
            ret += "/" + formatTime(duration);
        }

        return ret;
    }

    /**
     * Drops an object with a finalizer, requests a collection, then checks every 25 ms until the
     * finalizer has run; there is no timeout, so the call blocks until then.
     */
    private void forceGc() {
        final AtomicBoolean fin = new AtomicBoolean(false);

        Object o = new Object() {
            @Override
            protected void finalize() throws Throwable {
                super.finalize();
                fin.set(true);
            }
        };

        o = null;
        System.gc();

        while (!fin.get()) {
            InterProcessVeryCleanUtils.tryToSleep(25);
        }

    }

    private void reload() {
    	// Reopens the current file at the current position with no retries, on WorkerPool.
    	WorkerPool.push(new Runnable() {
            @Override
            public void run() {
                // Forgets the open file first, or open would take it as already open and only seek.
                String file = _openFile;
                _openFile = null;
                open(file, (long) getCurrentTime().toMillis(), 0);
            }
        });
    }

    /**
     * Media players seen by open, with weak keys: FALSE after the first open disposed the player,
     * TRUE after the next open also registered it with MediaManager for disposal; after that it is
     * left alone.
     */
    private final static WeakHashMap<Object, Boolean> DISPOSED_PLAYERS_FOR_GOOD = new WeakHashMap<>();

    /**
     * The file string exactly as open received it, before conversion to a URI; open compares
     * against it.
     */
    private String _openFile;

    /**
     * Reopening the same string only pauses, seeks when seekTo is -1 or more, and relocates after
     * 200 ms. Otherwise it stops and drops the old player, disposes leftover JavaFX players,
     * builds a new player and stores seekTo for playerIsReady. retries counts how many times a
     * JavaFX media error reopens the file.
     */
    public void open(String file, final long seekTo, final int retries) {
        if (file != null && file.equals(_openFile)) {
            pause();

            if (seekTo > -1) {
                seek(Duration.millis(seekTo));
            }

            SvaPlayerUtils.COMMON_TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    relocate();
                }
            }, 200, TimeUnit.MILLISECONDS);

            return;
        }
        _openFile = file;

        if (InterProcessConstants.DEBUG) {
            Vlogger.log(getClass(), Level.INFO, "opening " + file);
        }

        setMessage(null);

        if (getPlayer() != null) {
            try {
                pause();
            } catch (Exception ex) {
            }
        }

        if (!file.toLowerCase().startsWith("http")) {
            try {

                String f = file.toLowerCase().startsWith("file://") ? file.substring("file://".length()) : file;
                File fileObject = new File(f);
                file = fileObject.toURI().toString();

                if (!fileObject.exists()) {
                    Logger.getLogger(PlayerController.class.getName()).log(Level.INFO, "Cannot find " + file);
                }

            } catch (Exception ex) {
                Vlogger.log(getClass(), Level.SEVERE, null, ex);
            }
        }

        try {

            if (getPlayer() != null) {
                try {
                    getPlayer().stop();
                } catch (Exception ex) {
                }
            }

            // Disposes the old player and clears markers and the position override before the new
            // one is built.
            setPlayer(null);

            if (!NATIVE_PLAYER && MediaManager.getAllMediaPlayers() != null) {
                for (com.sun.media.jfxmedia.MediaPlayer m : MediaManager.getAllMediaPlayers()) {
                    // Each open moves a player one state further, as described for
                    // DISPOSED_PLAYERS_FOR_GOOD.
                    final Boolean disposed = DISPOSED_PLAYERS_FOR_GOOD.get(m);

                    if (disposed != null) {

                        if (!disposed) {
                            MediaManager.registerMediaPlayerForDispose(this, m);
                            DISPOSED_PLAYERS_FOR_GOOD.put(m, Boolean.TRUE);
                        }

                    } else {
                        m.dispose();
                        DISPOSED_PLAYERS_FOR_GOOD.put(m, Boolean.FALSE);
                    }
                }
            }
            // Waits for a finished collection, so the disposed players can be reclaimed before the
            // new one is created.
            forceGc();

        } catch (Throwable t) {
            Vlogger.log(getClass(), Level.SEVERE, null, t);
        }

        SomePlayerForSva player = null;

        if (NATIVE_PLAYER) {
            player = CoachFxFactory.createNativePlayer(file, this, seekTo == 0);
        }

        // The JavaFX player is used when native playback is off or its player is missing or
        // unsupported.
        if (player == null || !player.isSupported()) {
            final Media media = new Media(file);
            final MediaPlayer mp = new MediaPlayer(media);
            player = new FxPlayerForSva(mp, this);

            // On error, the same file is opened again with one retry fewer, down to 0.
            if (retries > 0) {
                // Holds the name as received, since file now holds the URI form.
                final String ffile = _openFile;

                // A listener, not onError, which FxPlayerForSva.prepare takes for its message.
                mp.errorProperty().addListener(new InvalidationListener() {
                    @Override
                    public void invalidated(Observable o) {

                        if (mp.getError() != null && mp.getError().getMessage() != null && mp.getError().getMessage().contains("ERROR_MEDIA_INVALID")) {
                            System.err.println("ERROR_MEDIA_INVALID ");
                        }

                        // _openFile is cleared so the reopen is not taken for the already-open
                        // file, e.g. retries 2 allows up to two more opens.
                        _openFile = null;
                        open(ffile, seekTo, retries - 1);
                    }
                });
            }
        }

        // Volume is set and the seek stored before setPlayer hands over the player, so
        // playerIsReady finds both.
        player.setVolume(_volume);
        _immediateSeekTo = seekTo;
        setPlayer(player);
    }

    /**
     * Concurrent set, since markerFound and clearInvalidMarkers run on timer and worker threads.
     */
    private Set<Long> _doNotUseMarkers = ConcurrentHashMap.newKeySet();
    /**
     * Sizes given through setBetterIndicatedTrackSize, read back through the getters at the end;
     * null when unset.
     */
    private Integer _fixedTrackWidth;
    private Integer _fixedTrackHeight;

    /**
     * Each position acts once until clearInvalidMarkers clears the set. It pauses for a diagram
     * and seeks exactly to the marker, except with an FX player within 5 s after
     * PREPARING_FOR_DIRK; the override then makes the marker the reported position.
     */
    public void markerFound(long ms) {
        if (_doNotUseMarkers.contains(ms)) {
        	if (InterProcessConstants.DEBUG) {
        		System.err.println("_doNotUseMarkers.contains(" + ms + ")");
        	}
            return;
        }

        _doNotUseMarkers.add(ms);

        if (InterProcessConstants.DEBUG) {
            System.err.println("markerFound(" + ms + ")");
        }
        pauseForDiagram();

        if (PREPARING_FOR_DIRK < (System.currentTimeMillis() - 5000) || !getPlayer().isFx()) {
            seek(new Duration(ms));
        }

        _realPositionDontListenToAnythingElse = new Duration(ms);
    }

    /**
     * Drops every marker; setPlayer calls it so markers do not carry over to the next file.
     */
    public void clearPauseMarkers() {
        _pauses.clear();
    }

    /**
     * With no player it retries through callmeOnce under a fixed key; with a player, the player
     * lays itself out in the pane and then the video bounds are sent through the XPS connection.
     */
    private void relocate() {

        SomePlayerForSva p = getPlayer();

        if (p == null) {
            SvaPlayerUtils.callmeOnce(90239032, 50, true, new Runnable() {
                @Override
                public void run() {
                    relocate();
                }
            });
            return;
        }

        p.relocate(_mediaViewPane, new Runnable() {
            @Override
            public void run() {

                if (_xpsConn != null) {
                    _xpsConn.notifyVideoBounds();
                }
            }
        });
    }

    /**
     * Null when there is no player; otherwise the player measures itself in the pane.
     */
    public Rectangle getMediaBounds() {
        if (getPlayer() == null) {
            return null;
        }

        return getPlayer().getMediaBounds(_mediaViewPane);
    }

    /**
     * Null values are allowed; the layout is redone at once only when media is realized.
     */
    public void setBetterIndicatedTrackSize(Integer w, Integer h) {

        _fixedTrackHeight = h;
        _fixedTrackWidth = w;

        if (getPlayer() != null && getPlayer().isMediaRealized()) {
            relocate();
        }
    }

    void initSpeedAndJumpButtons() {

        doSpeedButton(_btnDecelerate, false);
        doSpeedButton(_btnAccelerate, true);

        doJumpButton(_btnJumpBack, false);
        doJumpButton(_btnJump, true);

    }

    /**
     * Puts the normal bottom bar back, which lets _shortCutHandler act again.
     */
    public void closeDiagramEditor() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _borderPane.bottomProperty().set(_bottomComponent);
                _bottomComponent.requestFocus();
            }
        });
    }

    /**
     * Up doubles up to the maximum and down halves down to 1/8: from 1 the steps are 2, 4, 8 (2 on
     * OSXPlatform) and 0.5, 0.25, 0.125; at a limit the press changes nothing.
     */
    private void doSpeedButton(final Button btn, final boolean up) {
        btn.setFocusTraversable(false);
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {

                if (getPlayer() == null) {
                    return;
                }

                double max = System.getProperty("jfxmedia.platforms") != null && System.getProperty("jfxmedia.platforms").equals("OSXPlatform") ? 2 : 8;

                if (up) {
                    if (_rate < max) {
                        _rate *= 2;
                    }
                } else {
                    if (_rate > 1 / 8.0) {
                        _rate /= 2;
                    }
                }

                getPlayer().setRate(_rate);

                updateValues();

            }
        });
    }

    /**
     * The counter changes on the caller's thread and a worker takes and zeroes it, so presses made
     * before a worker runs become one seek, e.g. three forward and one back give 2, or +4000 ms.
     * The target is clamped between 0 and the total duration; workers that find 0 return.
     */
    private void jump(final boolean fwd) {

        if (fwd) {
            _pendingJumps.incrementAndGet();
        } else {
            _pendingJumps.decrementAndGet();
        }

        WorkerPool.push(new Runnable() {
            @Override
            public void run() {

                if (InterProcessConstants.DEBUG) {
                    setMessage("jump, fwd=" + fwd, 5);
                }

                Duration d = getCurrentTime();

                if (d == null) {
                    return;
                }

                // pending jumps are summed up and performed as one seek
                int sign = _pendingJumps.getAndSet(0);
                if (sign == 0) {
                    return;
                }

                if (InterProcessConstants.DEBUG) {
                    setMessage("jump, fwd=" + fwd + ", duration=" + d, 5);
                }

                final Duration diff = new Duration(JUMP_SIZE_MS * sign);
                d = d.add(diff);

                if (d.lessThan(Duration.ZERO)) {
                    d = Duration.ZERO;
                }

                if (d.greaterThan(getPlayer().getTotalDuration())) {
                    d = getPlayer().getTotalDuration();
                }

                if (InterProcessConstants.DEBUG) {
                    setMessage("jump, fwd=" + fwd + ", seek to =" + d + ", diff=" + diff, 5);
                }
                seek(d);
                _immediateSeekTo = -1;
            }
        });
    }

    /**
     * Net count of jump presses not yet performed, forward positive.
     */
    private final AtomicInteger _pendingJumps = new AtomicInteger(0);

    private void doJumpButton(final Button btn, final boolean fwd) {
        btn.setFocusTraversable(false);
        btn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                jump(fwd);
            }
        });

    }

    public void resetRate() {
        if (_rate != 1) {
            _rate = 1;

            if (getPlayer() != null) {
                getPlayer().setRate(_rate);
            }

            updateValues();
        }
    }

    /**
     * Latest seek handed to _seekService; seek reuses it while it has not started.
     */
    private SeekRunnable _currentSeeker;
    /**
     * Position reported as the real one while paused after a seek or at a marker; play, setPlayer
     * and the check in updateValues clear it.
     */
    private Duration _realPositionDontListenToAnythingElse;

    /**
     * Seek for one player: _progress is 0 before it starts, 1 once started and 2 when done;
     * _cancel stops a seek that has not yet called the player.
     */
    private class SeekRunnable implements Runnable {

        private final SomePlayerForSva _player;
        private Duration _duration;
        private boolean _cancel = false;
        private int _progress = 0;
        private long _created = System.currentTimeMillis();

        private SeekRunnable(Duration d, SomePlayerForSva player) {
            this._duration = d;
            this._player = player;
        }

        @Override
        public void run() {
            if (!_cancel) {

                // The player's seek runs inside an OperationWaiter built with 500, with _progress
                // marking its start and end.
                new OperationWaiter<Object>(500) {
                    @Override
                    public Object invoke() {
                        // Under seek's lock, so a retarget happens wholly before this or not at all.
                        synchronized (PlayerController.this) {
                            _progress = 1;
                        }
                        if (!_cancel) {
                            _player.seek(_duration);
                        }
                        _progress = 2;
                        return null;
                    }
                }.invokeInThread();

                // Holds the single seek thread 100 ms after each seek before the next queued one.
                InterProcessVeryCleanUtils.tryToSleep(100);
            } else {
                // A seeker cancelled before it starts is marked done.
                _progress = 2;
            }
        }
    }

    /**
     * Synchronized with the progress step in SeekRunnable. Whole positive millisecond values get
     * 0.0001 ms added, e.g. 5000.0 becomes 5000.0001; 0 and fractional values stay as they are.
     */
    @Override
    public synchronized void seek(Duration dur) {
        String deb = "seek ";

        _dirkPlayRequest = null;
        clearInvalidMarkers(0);

        final Duration d = dur.toMillis() > 0 && dur.toMillis() - ((long) dur.toMillis()) <= 0d ? dur.add(
                new Duration(0.0001)) : dur;
        deb += d.toString();

        Duration pos = getCurrentTime();

        // A move of more than 100 ms while other content is shown restores the media component.
        if (pos != null && Math.abs(dur.toMillis() - getCurrentTime().toMillis()) > 100
                && isShowingDirk()) {
            removeDirk();
        }

        if (_currentSeeker != null) {
            // A seeker that has not started on the current player is retargeted below instead, so
            // it must never see a cancel, not even for a moment.
            if (_currentSeeker._progress != 0 || _currentSeeker._player != getPlayer()) {
                _currentSeeker._cancel = true;
            }
            // A seeker older than 5 s that has not finished is logged and forgotten, so a new one
            // is created.
            if (_currentSeeker._created < System.currentTimeMillis() - 5000 && _currentSeeker._progress < 2) {
                Vlogger.log(getClass(), Level.WARNING, "_currentSeeker eldgamall! \u00deori ekki a\u00f0 nota hann.");
                _currentSeeker = null;
            }
        }

        SomePlayerForSva p = getPlayer();

        if (p != null) {
            if (p.isFx()) {
                deb += " a";

                final Status s = getStatus();
                // When paused, ready or in a diagram pause, the target becomes the reported
                // position until playback moves again.
                if (s == Status.PAUSED || s == Status.READY || _isInDiagramishPause) {
                    _realPositionDontListenToAnythingElse = d;
                }
                // A new seeker is queued when none exists, it belongs to another player, or it has
                // already started; otherwise the waiting one just gets the new target.
                if (_currentSeeker == null || _currentSeeker._player != p || _currentSeeker._progress != 0) {
                    deb += " c";
                    _currentSeeker = new SeekRunnable(d, p);
                    _seekService.execute(_currentSeeker);
                } else {
                    deb += " b";

                    // the pending seek has not started yet, so just retarget it
                    _currentSeeker._duration = d;
                    _currentSeeker._cancel = false;

                }

            } else {
                // A non-FX player seeks through callmeOnce under a fixed key, reading the player
                // when it runs.
                SvaPlayerUtils.callmeOnce(239038383, 50, false, new Runnable() {
                    @Override
                    public void run() {
                        getPlayer().seek(d);
                    }
                });
            }
        }

        if (InterProcessConstants.DEBUG) {
        	setMessage(deb);
        }
    }

    /**
     * One thread, so FX seeks run one at a time and in order.
     */
    private ExecutorService _seekService = Executors.newFixedThreadPool(1);

    @Override
    public boolean isMediaRealized() {
        if (getPlayer() == null) {
            return false;
        }

        return getPlayer().isMediaRealized();
    }

    public void setCowboySettings(int sensitivity, int speed) {
        _cowboySensitivity = sensitivity;
        _cowboySpeed = speed;
    }

    @Override
    public int getCowboySensitivity() {
        return _cowboySensitivity;
    }

    @Override
    public int getCowboySpeed() {
        return _cowboySpeed;
    }

    /**
     * The cursor is set on the media pane, the area Cowboy works over.
     */
    @Override
    public void setCowboyCursor(Cursor c) {
        _mediaViewPane.setCursor(c);
    }

    @Override
    public void updateValuesOrWhateverYouDowWhenCowboyHasBeenTriggered() {
        updateValues();
    }

    /**
     * Changing the slider runs the volume listener, which reports the change through the XPS
     * connection and applies it to the player.
     */
    public void setVolume(final double volume) {
        _volume = volume;

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _volumeSlider.setValue(volume * 100);
            }
        });
    }

    @Override
    public Button getPlayButton() {
        return _btnPlay;
    }

    @Override
    public boolean isInDiagramishPause() {
        return _isInDiagramishPause;
    }

    @Override
    public long getImmediateSeekTo() {
        return _immediateSeekTo;
    }

    @Override
    public void setImmediateSeekTo(long t) {
        _immediateSeekTo = t;
    }

    @Override
    public boolean isAtEndOfMedia() {
        return atEndOfMedia;
    }

    @Override
    public void setAtEndOfMedia(boolean b) {
        atEndOfMedia = b;
    }

    @Override
    public boolean isMoving() {
        return _playbackMonitor.isMoving();
    }

    @Override
    public void tick() {
        _playbackMonitor.tick();
    }

    @Override
    public Duration getRealPositionDontListenToAnythingElse() {
        return _realPositionDontListenToAnythingElse;
    }

    @Override
    public Integer getFixedTrackHeight() {
        return _fixedTrackHeight;
    }

    @Override
    public Integer getFixedTrackWidth() {
        return _fixedTrackWidth;
    }
}
