/*
 * Connects the JavaFX player window to a peer process over a ClientAndServerI channel. Outgoing,
 * it sends the window's bounds, state, focus and close events, video area and drawing actions by
 * method name. Incoming, answer() carries out playback, window, recording, diagram and plugin
 * commands by name and returns string arrays. The counter _isFollowing is raised while a command
 * from the peer is being applied to the window, so the listeners do not send that change back.
 * Bounds updates are debounced through _pendingBoundsParams, and a watchdog thread can end the
 * process when the peer stays disconnected.
 */
package com.lorrivia.fxapps.svaplayer.xps;

import com.lorrivia.fxapps.svaplayer.coachfx.CoachFxFactory;
import com.lorrivia.fxapps.svaplayer.coachfx.CoachFxI;
import com.lorrivia.fxapps.svaplayer.interprocess.AnswerGiver;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer4;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServerI;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessConstants;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessUtils;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;
import com.lorrivia.fxapps.svaplayer.media.DiagramControlsController;
import com.lorrivia.fxapps.svaplayer.media.PlayerController;
import com.lorrivia.fxapps.svaplayer.utils.SvaPlayerUtils;
import com.lorrivia.fxapps.svaplayer.utils.Translation;
import com.lorrivia.fxapps.svaplayer.utils.Vlogger;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.image.Image;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Acts as the AnswerGiver for its own _cas, so incoming calls on the channel arrive in answer();
 * outgoing calls go through _cas.answerThreadly with a method name and string parameters.
 */
public class XPSConnection implements AnswerGiver {

    /**
     * Set to the most recently constructed instance at the start of the constructor, before the
     * channel or any listener exists.
     */
    public static XPSConnection INSTANCE;
    public ClientAndServerI _cas;

    /**
     * Wiring order matters: the instance is registered with the PlayerController before the
     * channel is created, and the first bounds messages are sent before any listener is attached.
     * When killIfXpsGoneFor10seconds is true, a watchdog thread exits the process after ten
     * straight seconds without a connection.
     */
    public XPSConnection(final Stage window, PlayerController mc, boolean killIfXpsGoneFor10seconds) throws Exception {
        INSTANCE = this;
        SvaPlayerUtils.doAwtClassLoading();
        _window = window;

        if (InterProcessConstants.DEBUG) {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    Vlogger.log(XPSConnection.class, Level.INFO, "SHUTDOWN HOOK CALLED");
                }
            });
        }
        this._mediaControl = mc;
        mc.setXPSConn(this);
        // Picks the shared-memory implementation when ClientAndServer.useSharedMemory() says so,
        // and otherwise the default ClientAndServer; both get this object as answer giver.
        this._cas = ClientAndServer.useSharedMemory()
                ? new ClientAndServer4(this, "SvaPlayer", "XPS", false)
                : new ClientAndServer(this, "SvaPlayer", "XPS");

        boolean followMe = false;

        // Like every call to notifyVideoBounds, this sends nothing unless _cas already reports a
        // live connection.
        notifyVideoBounds();

        // Announces the starting bounds with followMe false, casting each double to int, so a
        // window at x=12.7 is reported as 12.
        this._cas.answerThreadly("IVE_MOVED_TO", InterProcessUtils.toStringParams((int) this._window.getX(), (int) this._window.getY(), (int) this._window.getWidth(), (int) _window.getHeight(), followMe), false);

        ChangeListener clState = new ChangeListener() {
            @Override
            public void changed(
                    ObservableValue ov,
                    Object t,
                    Object t1) {
                makeOtherFrameState();
            }
        };
        ChangeListener clFollowMovement = new ChangeListener() {
            @Override
            public void changed(
                    ObservableValue ov,
                    Object t,
                    Object t1) {
                notifyBoundsChanged(false);
            }
        };
        ChangeListener clFollowResize = new ChangeListener() {
            @Override
            public void changed(
                    ObservableValue ov,
                    Object t,
                    Object t1) {
                notifyBoundsChanged(true);
            }
        };

        // On each focus change, tells the peer whether this window now has focus (as
        // FROM_FX_SET_DIAGRAM_ON_TOP), and on gaining focus also asks the peer to activate its
        // frame.
        final ChangeListener<? super Boolean> clActive = new ChangeListener<Boolean>() {
            @Override
            public void changed(
                    ObservableValue<? extends Boolean> ov,
                    Boolean t,
                    Boolean t1) {

                if (_cas.isConnectedAndCommunicating()) {
                    _cas.answerThreadly("FROM_FX_SET_DIAGRAM_ON_TOP", new String[]{String.valueOf(ov.getValue())}, false);
                }
                if (ov.getValue()) {
                    makeOtherActive();
                }
            }
        };

        if (killIfXpsGoneFor10seconds) {
            new Thread("XpsLifeMonitor") {
                @Override
                public void run() {
                    // Counts consecutive seconds without a connection; any connected sample resets
                    // it to 0, so only an unbroken outage ends the process.
                    int secondsDead = 0;
                    for (;;) {
                        try {
                            Thread.sleep(1000);
                            if (!_cas.isConnected()) {
                                secondsDead++;
                            } else {
                                secondsDead = 0;
                            }
                            // The test is > 9, so exit() runs on the tenth disconnected second in
                            // a row, for example after samples 1 to 10 all see no connection.
                            if (secondsDead > 9) {
                                exit();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }.start();
        }

        // Sends the argument-free FROM_WINDOW_STATE_CHANGED for every maximize and iconify change
        // and for every change of the close-request handler property.
        ChangeListener windowStateListener = new ChangeListener() {
            @Override
            public void changed(final ObservableValue observable, final Object oldValue, final Object newValue) {
                _cas.answerThreadly("FROM_WINDOW_STATE_CHANGED", new String[]{}, false);
            };
        };
        this._window.maximizedProperty().addListener(windowStateListener);
        this._window.iconifiedProperty().addListener(windowStateListener);
        this._window.onCloseRequestProperty().addListener(windowStateListener);

        this._window.onCloseRequestProperty().set(new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent e) {

                // A close request that comes while SvaPlayerUtils reports robot clicking is
                // ignored entirely: the window stays open and nothing is sent.
                if (SvaPlayerUtils.wasRobotClicking()) {
                    return;
                }

                _cas.answerThreadly("FROM_WINDOW_STATE_CHANGED", new String[]{}, false);
                _isSupposedToBeHidden = true;
                // only exit when the close was not triggered via notifyClose
                boolean exit = true;
                // Walks the current call stack; if any frame's text contains notifyClose, exit
                // stays false, so the window is only hidden and the process keeps running.
                try {
                    StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                    for (StackTraceElement next : stack) {
                        exit &= !next.toString().contains("notifyClose");
                    }
                } catch (Exception ex) {
                    Vlogger.log(getClass(), Level.SEVERE, "exit thread stunt", ex);
                }
                try {
                    if (_cas.isConnected()) {
                        _cas.answerThreadly("FROM_FX_CLOSED", new String[]{}, false);
                    }
                    // Waits 50 ms after the close notice before hiding the window.
                    InterProcessVeryCleanUtils.tryToSleep(50);
                    _window.hide();
                    // Pauses playback on a separate thread, and only when a player exists.
                    new Thread() {
                        @Override
                        public void run() {
                            if (_mediaControl.getPlayer() != null) {
                                _mediaControl.pause();
                            }
                        };
                    }.start();
                } finally {
                    // Runs in finally, so when exit is true the process shuts down even if
                    // notifying or hiding threw.
                    if (exit) {
                        exit();
                    }
                }
            }
        });

        this._window.focusedProperty().addListener(clActive);
        this._window.iconifiedProperty().addListener(clState);

        // The maximized property is looked up again by reflection; if that lookup fails, the error
        // is logged and clState simply is not attached to it.
        ReadOnlyBooleanProperty max = null;
        try {
            max = (ReadOnlyBooleanProperty) this._window.getClass().getMethod("maximizedProperty").invoke(this._window);
        } catch (Exception e) {
            Vlogger.log(getClass(), Level.SEVERE, null, e);
        }

        if (max != null) {
            max.addListener(clState);
        }
        // Size changes report with resizing true and moves with false; both go through the 500 ms
        // debounce in notifyBoundsChanged.
        this._window.widthProperty().addListener(clFollowResize);
        this._window.heightProperty().addListener(clFollowResize);

        this._window.xProperty().addListener(clFollowMovement);
        this._window.yProperty().addListener(clFollowMovement);

        // After 10 seconds, calls CoachFxFactory.hasCoachFx() once and discards the result,
        // keeping that call off the constructor's path.
        new Thread("CoachFXWarmup") {
            @Override
            public void run() {
                InterProcessVeryCleanUtils.tryToSleep(10000L);
                CoachFxFactory.hasCoachFx();
            }
        }.start();
    }

    /**
     * Reports the media area inside the window as FROM_FX_VIDEO_BOUNDS_CHANGING with int-truncated
     * x, y, width and height. The work always runs on the FX application thread: directly when
     * already there, otherwise through Platform.runLater.
     */
    public void notifyVideoBounds() {
        if (this._cas.isConnectedAndCommunicating()) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    Rectangle r = _mediaControl.getMediaBounds();
                    // No media bounds yet: a rerun of notifyVideoBounds is handed to
                    // SvaPlayerUtils.callmeOnce, so the message goes out later, once bounds exist.
                    if (r == null) {
                        SvaPlayerUtils.callmeOnce(45159657, 100, true, new Runnable() {
                            @Override
                            public void run() {
                                notifyVideoBounds();
                            }
                        });
                    } else {
                        int x = (int) r.getX();
                        int y = (int) r.getY();
                        int w = (int) r.getWidth();
                        int h = (int) r.getHeight();
                        _cas.answerThreadly("FROM_FX_VIDEO_BOUNDS_CHANGING", InterProcessUtils.toStringParams(x, y, w, h), false);
                    }
                }
            };
            if (Platform.isFxApplicationThread()) {
                run.run();
            } else {
                Platform.runLater(run);
            }

        }
    }

    /**
     * Each cleanup step swallows any Throwable so that a failing close or stop cannot block
     * shutdown; the exit itself runs on the FX thread, first Platform.exit() and then
     * System.exit(0).
     */
    private void exit() {

        try {
            this._cas.close();
        } catch (Throwable e) {

        }
        try {
            if (this._mediaControl.getPlayer() != null) {
                this._mediaControl.getPlayer().stop();
            }
        } catch (Throwable e) {

        }

        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                Platform.exit();
                System.exit(0);
            }
        });
    }

    /**
     * Asks the peer to activate its frame, with retry, but only when no command from the peer is
     * currently being applied and the player is not using a large portion of the screen.
     */
    private void makeOtherActive() {
        if (0 == this._isFollowing.get()) {
            if (!_mediaControl.isUsingLargePortionOfScreen()) {
                this._cas.answerThreadly("FRAME_ACTIVATED", new String[]{}, true);
            }
        }
    }

    /**
     * Reports only iconified versus normal as an AWT Frame state, even when the trigger was a
     * maximize change. Clearing _pendingBoundsParams makes every bounds thread still waiting in
     * notifyBoundsChanged send nothing.
     */
    private void makeOtherFrameState() {
        if (0 == this._isFollowing.get()) {
            this._pendingBoundsParams = null;
            int state = this._window.isIconified() ? Frame.ICONIFIED : Frame.NORMAL;
            this._cas.answerThreadly("FRAME_STATE", new String[]{Integer.toString(state)}, true);
        }
    }

    /**
     * Debounces bounds reports. Each call stores a fresh params array; after 500 ms its thread
     * checks by identity whether that array is still the newest. Example: moves at 0, 100 and 200
     * ms start three threads; the first two find a newer array and send their own bounds with
     * followMe false, and only the third sends its bounds with followMe as computed.
     */
    private void notifyBoundsChanged(boolean resizing) {

        // followMe is true only when no peer command is being applied, the player is not using a
        // large portion of the screen, and the window's top-left corner is no more than 50 pixels
        // off screen (x and y both at least -50).
        boolean followMe = ((0 == this._isFollowing.get()) && !_mediaControl.isUsingLargePortionOfScreen() && null != this._window && ((this._window.getX()) >= -50) && ((this._window.getY()) >= -50));

        int w = (int) this._window.getWidth();
        // A window narrower than 10 falls back to its scene width; a window shorter than 10 falls
        // back to the scene height plus 15.
        if (w < 10) {
            w = (int) this._window.getScene().getWidth();
        }
        int h = (int) this._window.getHeight();
        if (h < 10) {
            h = (int) this._window.getScene().getHeight() + 15;
        }
        notifyVideoBounds();

        final String[] params = InterProcessUtils.toStringParams((int) this._window.getX(), (int) this._window.getY(), w, h, followMe);
        final String[] paramsNotToFollow = InterProcessUtils.toStringParams((int) this._window.getX(), (int) this._window.getY(), w, h, false);
        // Must be set before the thread starts, because the thread compares its own array with
        // this field by identity.
        _pendingBoundsParams = params;

        // only the latest bounds change within 500 ms is sent with followMe
        new Thread() {
            @Override
            public void run() {
                InterProcessVeryCleanUtils.tryToSleep(500);
                if (_pendingBoundsParams == params) {
                    _cas.answerThreadly("IVE_MOVED_TO", params, false);
                } else {
                    // Null here means makeOtherFrameState cleared the pending bounds, so this
                    // thread sends no bounds at all.
                    if (_pendingBoundsParams != null) {
                        _cas.answerThreadly("IVE_MOVED_TO", paramsNotToFollow, false);
                    }
                }
            };
        }.start();

    }
    private Stage _window;
    private PlayerController _mediaControl;
    /**
     * Playback position in whole milliseconds when START_RECORDING was received; null when no
     * recording start is set.
     */
    private Integer _recordingStartsAt;

    @Override
    public void logErr(String err) {
        Vlogger.log(getClass(), Level.SEVERE, err);
    }

    @Override
    public void logErr(Exception err) {
        Vlogger.log(getClass(), Level.SEVERE, "from _cas", err);
    }
    private boolean _isSupposedToBeHidden = false;
    /**
     * Newest debounced bounds array from notifyBoundsChanged; written on FX listener threads and
     * read by the delayed sender threads.
     */
    private String[] _pendingBoundsParams;

    /**
     * Parses _latestShortcuts as ints. The first six entries (faster, slower, jump, jump back,
     * record start, add event) are required; the later ones are optional and default to X, W, E,
     * pause-on-right-click true, and D. Example: eight entries set add drawing and play previous
     * from the array, while play next stays E. It needs SET_SHORTCUTS to have arrived first,
     * because dirkClosed also calls it.
     */
    private void refreshShortcuts() {
        int i = 0;
        int faster = Integer.parseInt(this._latestShortcuts[i++]);
        int slower = Integer.parseInt(this._latestShortcuts[i++]);
        int jump = Integer.parseInt(this._latestShortcuts[i++]);
        int jumpBack = Integer.parseInt(this._latestShortcuts[i++]);
        int recordStart = Integer.parseInt(this._latestShortcuts[i++]);
        int addEvent = Integer.parseInt(this._latestShortcuts[i++]);
        int addDrawing = this._latestShortcuts.length > i ? Integer.parseInt(this._latestShortcuts[i++]) : KeyEvent.VK_X;
        int playPrevious = this._latestShortcuts.length > i ? Integer.parseInt(this._latestShortcuts[i++]) : KeyEvent.VK_W;
        int playNext = this._latestShortcuts.length > i ? Integer.parseInt(this._latestShortcuts[i++]) : KeyEvent.VK_E;
        boolean pauseOnRightClick = this._latestShortcuts.length > i ? Boolean.parseBoolean(this._latestShortcuts[i++]) : true;

        int hideShowDiagrams = this._latestShortcuts.length > i ? Integer.parseInt(this._latestShortcuts[i++]) : KeyEvent.VK_D;

        this._mediaControl.setShortcuts(faster, slower,
                jump, jumpBack, recordStart, addEvent, addDrawing, playPrevious, playNext, pauseOnRightClick, hideShowDiagrams);
    }

    /**
     * Last raw parameter array from SET_SHORTCUTS, kept so the shortcuts can be applied again
     * later by dirkClosed.
     */
    private String[] _latestShortcuts;

    /**
     * Dispatches on the exact method string. Commands return an empty array; queries return their
     * values as strings. Unknown names are logged and answered with an empty array. Any Throwable
     * is logged together with its method and params, shown in the player as an ERROR message, and
     * rethrown: an IOException as it is, anything else wrapped in a RuntimeException.
     */
    @Override
    public String[] answer(String method, String[] params, boolean retry) throws IOException {
        try {
            if (method.equals("SET_JUMP_DISTANCE")) {
                // Writes a static field, so the jump size applies to every PlayerController in
                // this process.
                PlayerController.JUMP_SIZE_MS = Double.parseDouble(params[0]);
                return new String[]{};
            } else if (method.equals("SET_SHORTCUTS")) {
                this._latestShortcuts = params;
                refreshShortcuts();
                return new String[]{};
            } else if (method.equals("IVE_MOVED_TO")) {
                // Expects x, y, width and height as integer strings in that order.
                java.awt.Rectangle coords = new java.awt.Rectangle(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]));
                this.iveMovedTo(coords);
                return new String[]{};
            } else if (method.equals("DOCK_TO")) {
                this.dockTo(params[0]);
                return new String[]{};
            } else if (method.equals("FRAME_STATE")) {
                this.setFrameState(Integer.parseInt(params[0]));
                return new String[]{};
            } else if (method.equals("FRAME_ACTIVATED")) {
                // Robot activation is used only when the first parameter is exactly "true"; a
                // missing or other value means false.
                boolean robotize = params.length > 0 && params[0].equals("true");
                return new String[]{Boolean.toString(this.setFrameActive(robotize))};
            } else if (method.equals("CLEAR_RECORDING")) {
                this._recordingStartsAt = null;
                this._mediaControl.setMessage(null);
                return new String[]{};
            } else if (method.equals("CLOSE_PLAYER")) {

                // Hides on the FX thread without going through the close-request handler, so the
                // process stays alive and can be reopened with OPEN.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        _isSupposedToBeHidden = true;
                        _window.hide();
                    }
                });

                return new String[]{};
            } else if (method.equals("GET_CURRENT_POS_MS")) {

                // A hidden window answers with an empty array instead of a position.
                if (!this._window.isShowing()) {
                    return new String[]{};
                }
                return this._mediaControl.getCurrentTimeInStringArray();
            } else if (method.equals("setVolume")) {
                double volume = (Double.parseDouble(params[0]));

                this._mediaControl.setVolume(volume);
                return new String[]{};
            } else if (method.equals("GET_RECORDING_TIME")) {
                if (this._recordingStartsAt == null) {
                    return new String[]{};
                }

                return new String[]{Integer.toString(this._recordingStartsAt)};
            } else if (method.equals("RESET_RATE")) {
                this._mediaControl.resetRate();
                return new String[]{};
            } else if (method.equals("GET_LOWER_RIGHT_CORNER")) {
                // Returns seven values in this order: right edge, bottom edge, x, y, width,
                // height, and whether a large portion of the screen is used.
                return new String[]{
                    Integer.toString((int) (this._window.getX() + this._window.getWidth())),
                    Integer.toString((int) (this._window.getY() + this._window.getHeight())),
                    Integer.toString((int) this._window.getX()),
                    Integer.toString((int) this._window.getY()),
                    Integer.toString((int) this._window.getWidth()),
                    Integer.toString((int) this._window.getHeight()),
                    Boolean.toString(this._mediaControl.isUsingLargePortionOfScreen())
                };
            } else if (method.equals("GET_ACTIVATION_POINT_2016")) {
                // Returns the horizontal centre and a point 70 pixels above the bottom edge; for
                // x=100, width=800, y=50, height=600 this gives 500 and 580.
                return new String[]{ //
                    Integer.toString((int) (this._window.getX() + this._window.getWidth() / 2.)), //
                    Integer.toString((int) (this._window.getY() + this._window.getHeight()) - 70) //
                };
            } else if (method.equals("GET_UPPER_RIGHT_CORNER")) {
                return new String[]{Integer.toString((int) (this._window.getX() + this._window.getWidth())), Integer.toString((int) this._window.getY())};
            } else if (method.equals("IS_MEDIA_REALIZED")) {

                // Reports false when the window or controller is missing instead of failing.
                Boolean ret = Boolean.FALSE;
                if (this._window != null && this._mediaControl != null) {
                    ret = this._mediaControl.isMediaRealized();
                }
                return new String[]{ret.toString()};
            } else if (method.equals("TRANSLATE")) {
                Translation.setData(params);
                return new String[]{};
            } else if (method.equals("OPEN")) {
                if (InterProcessConstants.DEBUG) {
                    Vlogger.log(getClass(), Level.INFO, "OPEN");
                }
                // The window is shown on the FX thread, while opening the media below continues at
                // once on the calling thread.
                this._isSupposedToBeHidden = false;
                if (!this._window.isShowing()) {
                    if (InterProcessConstants.DEBUG) {
                        Vlogger.log(getClass(), Level.INFO, "!_window.isShowing()");
                    }
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (InterProcessConstants.DEBUG) {
                                    Vlogger.log(getClass(), Level.INFO, "_window.show() 1 !!!");
                                }
                                _window.show();
                                if (InterProcessConstants.DEBUG) {
                                    Vlogger.log(getClass(), Level.INFO, "_window.show() 2");
                                }
                                _mediaControl.closeDiagramEditor();
                                if (InterProcessConstants.DEBUG) {
                                    Vlogger.log(getClass(), Level.INFO, "_window.show() 3");
                                }
                                InterProcessUtils.toFront(_window, false, false);
                                if (InterProcessConstants.DEBUG) {
                                    Vlogger.log(getClass(), Level.INFO, "_window.show() 4 with x=" + _window.getX());
                                }
                            } catch (Throwable e) {
                                Vlogger.log(getClass(), Level.SEVERE, null, e);
                            }

                        }
                    });

                }
                String video = params[0];
                // With only a video path, playback starts at 0 ms; the 10 is passed through to
                // open as given.
                long seekTo = params.length < 2 ? 0 : Long.parseLong(params[1]);
                this._mediaControl.open(video, seekTo, 10);
                // A track size is applied only when both params[2] and params[3] exist and neither
                // is "-"; otherwise it is reset to null. A parse failure is only logged, so OPEN
                // still returns normally.
                if (params.length > 3 && params[2] != null && !params[2].equals("-") && params[3] != null && !params[3].equals("-")) {
                    try {
                        int w = Integer.parseInt(params[2]);
                        int h = Integer.parseInt(params[3]);
                        setBetterIndicatedTrackSize(w, h);
                    } catch (Exception e) {
                        Vlogger.log(getClass(), Level.SEVERE, null, e);
                    }
                } else {
                    setBetterIndicatedTrackSize(null, null);
                }

                return new String[]{};
            } else if (method.equals("SET_BETTER_INDICATED_TRACK_SIZE")) {
                // Same rule as in OPEN but reading params[0] and params[1]: both present and not
                // "-" sets the size, anything else clears it.
                if (params.length > 1 && params[0] != null && !params[0].equals("-") && params[1] != null && !params[1].equals("-")) {
                    try {
                        int w = Integer.parseInt(params[0]);
                        int h = Integer.parseInt(params[1]);
                        setBetterIndicatedTrackSize(w, h);
                    } catch (Exception e) {
                        Vlogger.log(getClass(), Level.SEVERE, null, e);
                    }
                } else {
                    setBetterIndicatedTrackSize(null, null);
                }
                return new String[]{};
            } else if (method.equals("PAUSE")) {
                if (this._mediaControl.getPlayer() != null) {
                    this._mediaControl.pause();
                }
                return new String[]{};
            } else if (method.equals("PAUSE_FOR_DIAGRAM")) {
                if (this._mediaControl.getPlayer() != null) {
                    if (InterProcessConstants.DEBUG) {
                        this._mediaControl.setMessage("PAUSE_FOR_DIAGRAM", 1);
                    }

                    this._mediaControl.pauseForDiagram();
                }
                return new String[]{};
            } else if (method.equals("CLEAR_PAUSE_MARKERS")) {
                if (this._mediaControl.getPlayer() != null) {
                    this._mediaControl.clearPauseMarkers();
                }
                return new String[]{};
            } else if (method.equals("PLAY")) {
                // PLAY acts only on a visible window with a player, and unlike PLAY_IF_RUNNING
                // also clears the diagram pause notice.
                if (this._window.isShowing()) {
                    if (this._mediaControl.getPlayer() != null) {
                        this._mediaControl.play();
                        this._mediaControl.notifyDiagramPause(false);
                    }
                }
                return new String[]{};
            } else if (method.equals("PLAY_IF_RUNNING")) {
                if (this._window.isShowing()) {
                    if (this._mediaControl.getPlayer() != null) {
                        this._mediaControl.play();
                    }
                }
                return new String[]{};
            } else if (method.equals("SEEK_TO")) {
                // Seeks once per parameter in order, so with several values the last one decides
                // the final position.
                for (String next : params) {
                    double millis = Double.parseDouble(next);
                    Duration d = new Duration(millis);
                    this._mediaControl.seek(d);
                }
                return new String[]{};
            } else if (method.equals("SET_COWBOY_SETTINGS")) {
                this._mediaControl.setCowboySettings(Integer.parseInt(params[0]), Integer.parseInt(params[1]));
                return new String[]{};
            } else if (method.equals("SET_MESSAGE")) {
                // Both parameters are optional; missing ones pass null for message text and
                // duration.
                String msg = params.length > 0 ? params[0] : null;
                Integer secs = params.length > 1 ? new Integer(params[1]) : null;
                this._mediaControl.setMessage(msg, secs);
                return new String[]{};
            } else if (method.equals("SET_PLAYER_ENABLED")) {
                final boolean enabled = Boolean.parseBoolean(params[0]);

                // The enabled flag is parsed here but applied on the FX thread; any string other
                // than "true", ignoring case, disables the player.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        _mediaControl.setDisable(!enabled);
                    }
                });

                return new String[]{};
            } else if (method.equals("START_RECORDING")) {
                // With no current time, the recording start is cleared; otherwise it is stored as
                // truncated milliseconds and shown as a message.
                Duration duration = this._mediaControl.getCurrentTime();
                if (duration == null) {
                    this._recordingStartsAt = null;
                    this._mediaControl.setMessage(null);
                } else {
                    this._recordingStartsAt = (int) duration.toMillis();
                    this._mediaControl.setMessage("Recording starts at " + PlayerController.formatTime(duration));
                }
                return new String[]{};
            } else if (method.equals("STOP")) {
                if (this._mediaControl != null && this._mediaControl.getPlayer() != null) {
                    this._mediaControl.getPlayer().stop();
                }
                return new String[]{};
            } else if (method.equals("REFLECT_GETTER_ON_WINDOW")) {
                try {
                    // Calls the public no-argument method named by params[0] on the window and
                    // returns its toString(). Any failure, including a null result, is returned as
                    // the exception's class name and message rather than thrown.
                    return new String[]{this._window.getClass().getMethod(params[0]).invoke(this._window).toString()};
                } catch (Exception e) {
                    return new String[]{e.getClass().getName(), e.getMessage()};
                }
            } else if (method.equals("IS_DIAGRAM_EDITOR_FOCUSED")) {
                return new String[]{String.valueOf(this._mediaControl.isDiagramEditorFocused())};
            } else if (method.equals("CLOSE_DIAGRAM_EDITOR")) {
                this._mediaControl.closeDiagramEditor();
                this._mediaControl.clearDiagramPause();
                return new String[]{};
            } else if (method.equals("GET_DIAGRAM_INFO")) {
                // Diagrams are initialised first so that DiagramControlsController.INSTANCE can
                // supply the info.
                this._mediaControl.initDiagrams();
                return DiagramControlsController.INSTANCE.getDiagramInfo();
            } else if (method.equals("SET_DIRKS_PREFERENCES")) {
                DIRKS_PREFERENCES = params[0];
                return new String[]{};
            } else if (method.equals("PREPARE_FOR_DIRK")) {
                final long id = Long.parseLong(params[0]);
                final String json = params[1];
                final File imageWillSoonBeReady = new File(params[2]);
                // Records when preparation was requested in the static PREPARING_FOR_DIRK, then
                // does the plugin work on a new thread so the answer returns without waiting for
                // it.
                PlayerController.PREPARING_FOR_DIRK = System.currentTimeMillis();
                new Thread() {
                    @Override
                    public void run() {
                        CoachFxI cfx = CoachFxFactory.getCoachFx();
                        if (cfx != null) {
                            cfx.prepareFor(id, json, imageWillSoonBeReady);
                        }
                    }
                }.start();
                return new String[]{};
            } else if (method.equals("SHOW_EMBEDDED_DIRK")) {
                final long id = Long.parseLong(params[0]);
                final String json = params[1];
                final File imageWillSoonBeReady = new File(params[2]);
                // Without a CoachFx plugin, a five-second message is shown instead; otherwise the
                // plugin is shown on the FX thread in the controller's pane.
                final CoachFxI cfx = CoachFxFactory.getCoachFx();
                if (cfx == null) {
                    this._mediaControl.setMessage("DrawFX plugin not found", 5);
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            cfx.showYourselfIn(_window, id, json, imageWillSoonBeReady, _mediaControl.getPaneForDirk());
                        }

                    });
                }
                return new String[]{};
            } else if (method.equals("MODIFY_DIRK")) {
                final long id = Long.parseLong(params[0]);
                final String json = params[1];
                final File imageWillSoonBeReady = new File(params[2]);
                final long pos = Long.parseLong(params[3]);
                // Pauses and seeks to the given position before the editor opens on the FX thread.
                this._mediaControl.pause();
                this._mediaControl.seek(Duration.millis(pos));
                final CoachFxI cfx = CoachFxFactory.getCoachFx();
                if (cfx == null) {
                    this._mediaControl.setMessage("DrawFX plugin not found", 5);
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            cfx.showEditor(_window, imageWillSoonBeReady, json, id);
                        }

                    });
                }

                return new String[]{};

            } else if (method.equals("ADD_OR_MODIFY_DIRK")) {
                // Pauses and seeks to params[0] before the plugin is asked to add or modify on the
                // FX thread.
                final long pos = Long.parseLong(params[0]);
                this._mediaControl.pause();
                this._mediaControl.seek(Duration.millis(pos));
                final File imageWillSoonBeReady = new File(params[1]);
                final CoachFxI cfx = CoachFxFactory.getCoachFx();
                if (cfx == null) {
                    this._mediaControl.setMessage("DrawFX plugin not found", 5);
                } else {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            cfx.addOrModify(_window, imageWillSoonBeReady, pos);
                        }

                    });
                }

                return new String[]{};
            } else if (method.equals("SHOW_DIAGRAM_EDITOR")) {
                String imageAbsPath = params[0];
                long secondInMovie = Long.parseLong(params[1]);
                String db = params[2];
                this._mediaControl.goToDiagramMode();
                DiagramControlsController.INSTANCE.setDiagramInfo(imageAbsPath, db);
                return new String[]{};
            } else if (method.equals("SET_DIAGRAM_BUTTONS_ADD_AND_SHOW_VISIBLE")) {
                // intentionally ignored
                return new String[]{};
            } else if (method.equals("REQUEST_PAUSE_AT")) {
                long timeInMs = Long.parseLong(params[0]);
                this._mediaControl.pauseAt(timeInMs);
                return new String[]{};
            } else if (method.equals("SET_SMOOTH_PLAY")) {
                this._mediaControl.setSmoothPlay(Boolean.parseBoolean(params[0]));
                return new String[]{};
            } else {
                Vlogger.log(getClass(), Level.SEVERE, "Unknown Method: " + method);
                return new String[]{};
            }

        } catch (Throwable t) {
            Vlogger.log(getClass(), Level.SEVERE, "answer(" + method + "," + Arrays.toString(params) + "," + retry + ")", t);
            if (this._mediaControl != null) {
                this._mediaControl.setMessage("ERROR: " + t.getMessage());
            }
            if (t instanceof IOException) {
                throw (IOException) t;
            } else {
                throw new RuntimeException(t);
            }
        }
    }

    // other members
    private String _dockSide;
    /**
     * Counts peer commands currently being applied to the window; the listeners send nothing while
     * it is above 0, so moves driven by the peer are not echoed back.
     */
    private final AtomicInteger _isFollowing = new AtomicInteger(0);

    /**
     * The counter is raised before queuing and lowered in the queued task's finally, so it covers
     * the whole time until the move has actually been applied on the FX thread. The move uses the
     * side last set by dockTo.
     */
    public void iveMovedTo(final java.awt.Rectangle r) {
        this._isFollowing.incrementAndGet();

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    _window.setIconified(false);
                    InterProcessUtils.moveFormerToLatter(_window, r, InterProcessConstants.mapSideStringToInt(_dockSide), false);
                } finally {
                    _isFollowing.decrementAndGet();
                }
            }
        });

    }

    /**
     * Same counter pattern as iveMovedTo: any state other than Frame.ICONIFIED restores the
     * window.
     */
    public void setFrameState(final int state) {
        this._isFollowing.incrementAndGet();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    _window.setIconified(state == Frame.ICONIFIED);
                } finally {
                    _isFollowing.decrementAndGet();
                }
            }
        });

    }

    private static boolean mac() {
        return System.getProperty("os.name").startsWith("Mac");
    }

    /**
     * Runs on the calling thread, so the counter only covers the toFront call itself.
     */
    public boolean setFrameActive(boolean andRobotize) {
        this._isFollowing.incrementAndGet();
        try {
            return InterProcessUtils.toFront(this._window, false, andRobotize);
        } finally {
            this._isFollowing.decrementAndGet();
        }

    }

    /**
     * Stored for later iveMovedTo calls, which map it to an int side.
     */
    public void dockTo(String side) {
        this._dockSide = side;
    }

    @Override
    public void answerThreadly(String method, String[] params, boolean retry) {
        if (this._cas.isConnected()) {
            this._cas.answerThreadly(method, params, retry);
        }
    }

    /**
     * Pauses for the diagram when a player exists, then sends the current position in
     * milliseconds; with no current time, nothing is sent.
     */
    public void addDrawing() {
        if (this._cas.isConnected()) {
            if (this._mediaControl.getPlayer() != null) {
                this._mediaControl.pauseForDiagram();
            }
            Duration duration = this._mediaControl.getCurrentTime();
            if (duration == null) {
                return;
            }
            if (this._cas.isConnected()) {
                this._cas.answerThreadly("FROM_FX_ADD_DIAGRAM", new String[]{String.valueOf(duration.toMillis())}, false);
            }
        }
    }

    public void setDrawingsVisible(boolean selected) {
        if (this._cas.isConnected()) {
            this._cas.answerThreadly("FROM_FX_SET_DIAGRAMS_VISIBLE", new String[]{String.valueOf(selected)}, false);
        }
    }

    private void setBetterIndicatedTrackSize(final Integer w, final Integer h) {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                _mediaControl.setBetterIndicatedTrackSize(w, h);
            }

        });
    }

    public void sendToEventSet() {
        if (this._cas.isConnected()) {
            this._cas.answerThreadly("FROM_FX_SEND_TO_EVENT_SET", new String[]{}, false);
        }
    }
    private String DIRKS_PREFERENCES;

    public String getDirksPreferences() {
        return DIRKS_PREFERENCES;
    }

    /**
     * The local copy keeps line breaks; the copy sent to the peer has CR and LF removed, since the
     * parameters are plain strings.
     */
    public void saveDirksPreferences(String prefs) {
        DIRKS_PREFERENCES = prefs;

        if (this._cas.isConnected()) {
            this._cas.answerThreadly("saveDirksPreferences", new String[]{prefs.replace("\r", "").replace("\n", "")}, false);
        }
    }

    /**
     * Sends the id to the peer only while connected; otherwise the call does nothing.
     */
    public void deleteDirk(long id) {
        if (this._cas.isConnected()) {
            this._cas.answerThreadly("deleteDirk", new String[]{String.valueOf(id)}, false);
        }
    }

    /**
     * Applies the stored shortcuts again before telling the peer, so SET_SHORTCUTS must already
     * have been received.
     */
    public void dirkClosed(long id) {
        refreshShortcuts();
        if (this._cas.isConnected()) {
            this._cas.answerThreadly("dirkClosed", new String[]{String.valueOf(id)}, false);
        }
    }

    /**
     * Sends json without CR and LF, then pos, durationSec and the id in that order; a null id is
     * sent as the text "null".
     */
    public void saveDirk(String json, long durationSec, Long idOfChangedThing, long pos) {

        if (this._cas.isConnected()) {
            this._cas.answerThreadly("saveDirk", new String[]{json.replace("\r", "").replace("\n", ""), String.valueOf(pos), String.valueOf(durationSec), String.valueOf(idOfChangedThing)}, false);
        }
    }

    /**
     * Passes everything straight to the PlayerController without touching the channel.
     */
    public void ifTheUserPressesPlayThenPlayMe(Long id, String json, Image img, long ms) {
        this._mediaControl.ifTheUserPressesPlayThenPlayMe(id, json, img, ms);
    }
}
