/*
 * Starts a JavaFX application that shows a presentation builder view in a stage filling the
 * primary screen, then lets an outside connection drive that window through the TheApp callbacks.
 * Startup in start runs in a fixed order: read startup arguments, point logging and console output
 * at files in getLogDir, try to load a presentation file written in the last 30 seconds, build the
 * scene, and only then register this instance with XpsConnection. The callbacks share the stage,
 * presentationBuilder and presentation fields, and most of them hand their work to
 * Platform.runLater so the view is changed on the FX application thread. Every literal text value
 * comes from decodeString, which reads the string table the static initializer builds when the
 * class loads.
 */
package com.renrerex.pb;

import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonPresentation;
import com.renrerex.drawfx.command.Command;
import com.renrerex.pb.conn.CoachFXConn;
import com.renrerex.pb.conn.XpsConnection;
import com.renrerex.pb.conn.XpsConnection.TheApp;
import com.renrerex.pb.conn.XpsUtils;
import com.renrerex.pb.data.CollectionItem;
import com.renrerex.pb.model.DataUtils;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.sva.CoachFxConnForSva;
import com.renrerex.pb.util.Util;
import com.renrerex.pb.view.PresentationBuilder;
import com.renrerex.pb.view.messages.Messages;

import fr.brouillard.oss.cssfx.CSSFX;

import impl.com.renrerex.playback.view.PresentationBuilderSkin;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.SystemUtils;

/**
 * Acts as the JavaFX entry point and as the TheApp target stored in XpsConnection.APP. Calls from
 * the connection can arrive on any thread, so the methods that touch the stage or builder queue
 * their work with Platform.runLater. Queued tasks run in the order they were posted, which is what
 * lets xpsSaysOpenCollection post an open and then a collection load.
 */
public class PresentationBuilderApp extends Application implements TheApp {
    /**
     * Primary stage given to start. Kept so the callbacks can show, hide, retitle and measure the
     * window after startup has finished.
     */
    private Stage stage;

    /**
     * View that owns the current presentation. It is created in start before XpsConnection.APP is
     * set, so callbacks from the connection always find it in place.
     */
    private com.renrerex.pb.view.PresentationBuilder presentationBuilder;

    /**
     * Cached log directory, filled in lazily by getLogDir and then reused for the log file and the
     * redirected console files.
     */
    private static File logDir;
    /**
     * Presentation last handed to the builder. It is held only so xpsSaysOpen can dispose the
     * previous one once the builder has switched to the new one.
     */
    private Presentation presentation;

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Snapshot of the static command array, taken once here and read again in the argument,
        // logging and stack-trace loops below.
        Command[] commands = getCommands();
        try {
            // Sets the window icon on Windows only. Any Exception from loading the image is
            // swallowed so a missing icon never stops startup, while an Error is thrown on to the
            // outer handler.
            try {
                if (InterProcessVeryCleanUtils.isWindows()) {
                    primaryStage.getIcons()
                            .add(new Image(decodeString(15186, -31186)));
                }
            } catch (Error err) {
                throw err;
            } catch (Exception err) {
            }
            // Publishes the stage through Util so other code can use it, for example as an owner
            // window, before the scene exists.
            Util.PRIMARY_STAGE = primaryStage;
            // Raw arguments are read in pairs. When a previous argument was remembered, the
            // current one becomes its value and the memory clears. Otherwise an argument that
            // passes the prefix test is remembered as a key. For arguments a, b, c, d this gives
            // a→b and c→d, and a trailing key with no value is dropped.
            HashMap<String, String> params = new HashMap<>();
            try {
                String lastPar = null;
                for (String par : this.getParameters()
                        .getRaw()) {
                    if (lastPar != null) {
                        params.put(lastPar, par);
                        lastPar = null;
                    } else if (par.startsWith("")) {
                        lastPar = par;
                        if (commands != null) {
                            Command.setToggled(!Command.isToggled());
                            lastPar = null;
                        }
                    } else {
                        lastPar = null;
                    }
                    if (commands != null) break;
                }
                // The map is stored even if parsing stopped early. A failure is only printed, so
                // startup carries on with whatever pairs were collected.
                Util.setStartupParameters(params);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }

            // The logging setup runs only when the decoded log file name is non-empty. Any failure
            // inside it shows a modal error and startup continues without file logging.
            if (!decodeString(15180, -7992).isEmpty()) try {
                Logger rootLogger = Logger.getLogger("");
                // FileHandler with a 10 MiB limit (10 * 1024 * 1024 bytes), one file and append
                // mode, so the file grows across runs until it reaches the limit. The handler
                // level is WARNING while the root logger is INFO, so INFO records reach the logger
                // but only WARNING and above are written to the file.
                FileHandler fh = new FileHandler(this.getLogDir()
                        .getAbsolutePath() + decodeString(15180, -7992), 10 * 1024 * 1024, 1,
                        true);
                fh.setFormatter(new SimpleFormatter());
                fh.setLevel(Level.WARNING);
                // Removes the root logger's existing handlers one at a time, always taking index
                // 0, so the file handler added below is the destination for root-level records.
                while (rootLogger.getHandlers() != null && rootLogger
                        .getHandlers().length > 0) {
                    rootLogger
                            .removeHandler(rootLogger.getHandlers()[0]);
                    if (commands == null) continue;
                    if (commands != null) break;
                }
                rootLogger.setLevel(Level.INFO);
                rootLogger.addHandler(fh);
                // Sends any uncaught exception to the log file at SEVERE. The handler installed
                // further down replaces this one.
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                    rootLogger.log(Level.SEVERE, decodeString(
                            15179, 22865), e);
                });
                // Redirects System.err and System.out to two files in the log directory. This is
                // skipped when isLogRedirectSkipped returns true or when the startup parameter
                // under the decoded key equals the decoded value. Once redirected, later
                // printStackTrace and println output in this class goes to those files.
                if (!isLogRedirectSkipped() && !Objects
                        .equals(params.get(decodeString(
                                15169, 6136)), decodeString(15193, 24479))) {
                    PrintStream err = new PrintStream(new File(this.getLogDir(), decodeString(
                            15194, -13601)));
                    System.setErr(err);
                    PrintStream out = new PrintStream(new File(this.getLogDir(), decodeString(
                            15187, 7119)));
                    System.setOut(out);
                }
                // Final uncaught-exception handler. It logs at SEVERE and also prints the stack
                // trace, which goes to the redirected error file when redirection happened.
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                    rootLogger.log(Level.SEVERE, decodeString(
                            15179, 22865), e);
                    e.printStackTrace();
                });

            } catch (Exception e) {
                Alert al = new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.CLOSE);
                al.initModality(Modality.APPLICATION_MODAL);
                al.showAndWait();
                System.err.println(e.getMessage());
            }

            // Implicit exit is off, so hiding the last window does not end the JavaFX runtime. The
            // close handler and shutdown only hide the stage, and xpsSaysShow can bring it back
            // later.
            Platform.setImplicitExit(false);
            this.stage = primaryStage;

            Presentation prac = null;
            try {
                if (Rectangle.class.hashCode() == Point.class.hashCode()) {
                    System.currentTimeMillis();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Looks for a presentation file in a directory taken from a system property. It is
            // used only if it exists and was modified within the last 30000 ms. For example, a
            // file written 10 s ago is loaded, while one written 45 s ago is ignored and an empty
            // presentation is used.
            try {
                File f = new File(System.getProperty(decodeString(
                        15177, -7417)), decodeString(15172, 18045));
                if (!f.exists() || f.lastModified() <= System
                        .currentTimeMillis() - 30000) {

                } else {


                    // The file is read as text, parsed with GSON into a JsonPresentation and
                    // wrapped in a Presentation. A parse or read Exception is printed and leaves
                    // prac null.
                    String json = XpsUtils.readStringFromFile(f, decodeString(
                            15184, -22310));

                    JsonPresentation jsonPresentation = DataUtils.GSON.fromJson(
                            json,
                            JsonPresentation.class);
                    prac = new Presentation(jsonPresentation);

                    // Stores the hash of the raw JSON text and the resulting presentation in
                    // XpsConnection's static fields, so the connection holds the content that was
                    // loaded at startup.
                    XpsConnection._lastOpenHash = json.hashCode();
                    XpsConnection._lastOpened = prac;
                }
            } catch (Error e1) {
                e1.printStackTrace();
                Alert al = new Alert(Alert.AlertType.ERROR, e1.getMessage(), ButtonType.CLOSE);
                al.initModality(Modality.APPLICATION_MODAL);
                al.showAndWait();
                System.exit(1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Falls back to an empty presentation, so the builder and the title code below always
            // get a non-null presentation.
            if (prac == null) prac = new Presentation();

            // The close request is always consumed, so JavaFX never closes the window by itself.
            // While an export is running, the user is asked to confirm and shutdown runs only on
            // YES. While getCommands() returns null, the handler returns after posting that
            // dialog, so a NO or a dismissed dialog leaves the window open. With no export
            // running, shutdown runs at once.
            stage.setOnCloseRequest(e -> {
                Command[] closeCommands = getCommands();
                // The builder is told about the close before any confirmation, so it runs even
                // when the user later cancels.
                presentationBuilder.windowClosing();
                e.consume();
                if (Util.exporting().get()) {
                    presentationBuilder
                            .getDialogPane()
                            .showConfirmation(
                                    Messages.getString(decodeString(
                                            15170, 7818)),
                                    Messages.getString(decodeString(
                                            15195, -15266)))
                            .thenAccept(
                                    t -> {
                                        if (t.equals(ButtonType.YES)) {
                                            this.shutdown();
                                        }
                                    });
                    if (closeCommands == null) return;
                }
                this.shutdown();
            });

            presentationBuilder = new com.renrerex.pb.view.PresentationBuilder();
            presentationBuilder.setPresentation(prac);
            this.presentation = prac;

            // The builder view is the scene root, and xpsSaysSetEnabled later disables exactly
            // this root.
            Scene scene = new Scene(presentationBuilder);
            // Scene fill is set only when the decoded colour text is non-empty. Color.web throws
            // on text it cannot parse, which would reach the outer handler.
            if (!decodeString(15178, -14709).isEmpty()) scene.setFill(Color.web(decodeString(
                    15178, -14709)));

            // CSSFX watches the stylesheets for changes. The two sheets are resolved relative to
            // the PresentationBuilder class. If a resource is missing, getResource returns null
            // and toExternalForm fails, which ends startup in the outer handler.
            CSSFX.start();
            scene.getStylesheets().add(PresentationBuilder.class.getResource(
                    decodeString(15181, -27318))
                    .toExternalForm());
            scene.getStylesheets().add(PresentationBuilder.class.getResource(
                    decodeString(15196, 20082))
                    .toExternalForm());

            stage.setScene(scene);
            // The title is the localized prefix, a separator and the presentation name when the
            // name is non-empty, and a separate localized default title otherwise.
            stage.setTitle(prac != null && prac.getName() != null && !prac.getName()
                    .isEmpty() ? Messages.getString(
                    decodeString(
                            15182, 6672)) + decodeString(
                    15185, -32060) + prac.getName() : Messages.getString(
                    decodeString(
                            15175, -21364)));
            // Places and sizes the stage to the primary screen's visual bounds, the area left
            // after task bars and docks, rather than setting it full screen.
            Screen primaryScreen = Screen.getPrimary();
            Rectangle2D bounds = primaryScreen.getVisualBounds();
            stage.setX(bounds.getMinX());
            stage.setY(bounds.getMinY());
            stage.setWidth(bounds.getWidth());
            stage.setHeight(bounds.getHeight());
            // With Util.INVISIBLE_START set, the window is built and sized but stays hidden until
            // a later xpsSaysShow.
            if (!Util.INVISIBLE_START) {
                stage.show();
            }

            // The connection is started and this instance is registered only after the stage,
            // scene and builder exist, because every TheApp callback uses those fields.
            XpsConnection.startSoon();
            XpsConnection.APP = this;

            CoachFxConnForSva.compileBecauseWeWillBeCalledWithReflection();

        } catch (Throwable ex) {
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement el : ex.getStackTrace()) {
                sb.append(el.toString())
                        .append("\n");
                if (commands == null) continue;
                if (commands != null) break;
            }
            Alert al = new Alert(Alert.AlertType.ERROR, System.getProperty(decodeString(
                    15192, 21859)) + decodeString(
                    15168, -24435) + ex
                    .getMessage(), ButtonType.CLOSE);
            al.initModality(Modality.APPLICATION_MODAL);
            al.showAndWait();
            if (ex instanceof Exception)
                throw ex;
            throw new RuntimeException(ex);
        }
        // Runs only when startup completed, because every path through the catch block throws.
        CoachFXConn.initCoacFx();
    }

    /**
     * Always returns false here, so the console redirection in start depends only on the startup
     * parameter check.
     */
    private static boolean isLogRedirectSkipped() {
        return false;
    }

    /**
     * Tells the connection the builder is closing, then hides the stage. Because implicit exit is
     * off, this hides the window without exiting the runtime. The export flags are reset through
     * runLater, so they change on a later pulse of the FX thread, after the hide when shutdown is
     * called from the close handler.
     */
    private void shutdown() {
        XpsConnection.getInstance().pbClosing();
        javafx.application.Platform.runLater(() -> {
            Util.exportProgress().set(1.0);
            Util.exporting().set(false);
        });
        this.stage.hide();

    }

    /**
     * On Windows a system property is set before launch, so it is already in place when the JavaFX
     * toolkit starts. It is skipped when the decoded property name is empty.
     */
    public static void main(String[] args) {
        if (SystemUtils.IS_OS_WINDOWS && !decodeString(15171, -16149).isEmpty()) {
            System.setProperty(decodeString(
                    15171, -16149), decodeString(
                    15197, 6864));
        }
        launch(args);
    }

    /**
     * Builds the directory once and caches it. On Windows the base comes from an environment
     * variable, elsewhere from a system property, and a further subdirectory is appended in both
     * cases. If the environment variable is missing, getenv returns null and the File constructor
     * then uses only the child path. The result of mkdirs is not checked, so a directory that
     * could not be created surfaces later when the log files are opened.
     */
    public static File getLogDir() {
        if (logDir == null) {
            if (SystemUtils.IS_OS_WINDOWS)
                logDir = new File(System.getenv(decodeString(
                        15176, 47)), decodeString(
                        15173, 14533));
            else {
                logDir = new File(System.getProperty(decodeString(
                        15183, 2248)), decodeString(
                        15190, 30791));
            }
            logDir = new File(logDir, decodeString(
                    15188, 16941));
            logDir.mkdirs();
        }
        return logDir;
    }

    /**
     * Adds the item to the main track on the FX thread. The caller returns before the item is
     * added.
     */
    @Override
    public void xpsSaysAdd(JsonItem item) {
        javafx.application.Platform
                .runLater(() -> presentationBuilder
                        .addToMainTrack(item));
    }

    /**
     * Disabling the scene root also disables every node below it, so passing false blocks all
     * input to the builder until a later call passes true.
     */
    @Override
    public void xpsSaysSetEnabled(boolean value) {
        javafx.application.Platform.runLater(() -> this.stage.getScene()
                .getRoot().disableProperty().set(
                        !value));
    }

    /**
     * Only hides the window, and the app keeps running because implicit exit is off.
     */
    @Override
    public void xpsSaysHide() {
        javafx.application.Platform.runLater(this.stage::hide);
    }

    /**
     * Brings the window forward in two FX pulses. The first shows it, restores it from iconified,
     * and on macOS drops full screen before raising it. After a restore from iconified on macOS
     * the toFront call is skipped. Switching always-on-top on and then off raises the window above
     * others without leaving it pinned.
     */
    @Override
    public void xpsSaysShow() {
        javafx.application.Platform.runLater(() -> {
            this.stage.show();
            boolean isNeedToFront = true;
            if (this.stage.isIconified()) {
                this.stage.setIconified(false);
                isNeedToFront = !InterProcessVeryCleanUtils.isMac();
            }
            // True only on macOS when the stage is full screen, because the double negation equals
            // isMac() && isFullScreen().
            boolean wasFullScreen = !(!InterProcessVeryCleanUtils.isMac() || !stage
                    .isFullScreen());
            if (wasFullScreen)
                this.stage.setFullScreen(false);
            if (isNeedToFront)
                this.stage.toFront();

            this.stage.setAlwaysOnTop(true);
            this.stage.setAlwaysOnTop(false);


            // The second pulse restores full screen if the first pulse left it. While
            // getCommands() returns null, a restored full-screen window skips the robot click.
            // Otherwise Util.takeFocusWithRobotClick is used to get keyboard focus.
            javafx.application.Platform.runLater(() -> {
                if (wasFullScreen) {
                    this.stage.setFullScreen(true);
                    if (getCommands() == null) return;
                }
                Util.takeFocusWithRobotClick(this.stage);

            });
        });
    }

    /**
     * Gives the connection the stage to use as the parent window for its own dialogs.
     */
    @Override
    public Window getParent() {
        return this.stage;
    }


    /**
     * Passes the export straight to CoachFXConn on the caller's thread, with no runLater, so any
     * FX-thread needs are left to that method.
     */
    @Override
    public void exportDirksFrames(String path, Image image, File logoFile, double logoAutoHeight, int outW,
                                  int outH, String halfScreenAlign) {
        CoachFXConn.export(path, image, logoFile, logoAutoHeight, outW, outH, halfScreenAlign);

    }

    /**
     * In start or restart mode, an empty presentation is opened first, which also clears the mode
     * flag. Both steps are queued with runLater, so the builder switches to the empty presentation
     * before the collection is loaded into it.
     */
    @Override
    public void xpsSaysOpenCollection(CollectionItem[] items) {
        if (XpsConnection.IN_START_OR_RESTART_MODE) {
            this.xpsSaysOpen(new Presentation());
        }
        javafx.application.Platform
                .runLater(() -> presentationBuilder.openCollection(items));
    }

    @Override
    public void xpsSaysOpen(Presentation prac) {
        // The mode flag is cleared on the caller's thread right away, before the queued work runs,
        // so a following xpsSaysOpenCollection no longer inserts an empty presentation.
        XpsConnection.IN_START_OR_RESTART_MODE = false;
        javafx.application.Platform.runLater(() -> {
            Command[] openCommands = getCommands();
            // Sets the title to the localized prefix plus the name for a named presentation. While
            // getCommands() returns non-null, this title is then overwritten with the default. A
            // null prac fails here on the FX thread.
            if (prac.getName() != null && !prac.getName()
                    .isEmpty()) {
                this.stage
                        .setTitle(Messages.getString(decodeString(
                                15174, 7189))
                                + decodeString(
                                15189, 12903)
                                + prac.getName());
                if (openCommands != null) {
                    this.stage.setTitle(Messages.getString(decodeString(
                            15191, 3841)));
                }
            } else {
                this.stage.setTitle(Messages.getString(decodeString(
                        15191, 3841)));
            }
            // The builder is switched first and the old presentation is disposed afterwards, and
            // only when it is a different object. Reopening the same instance therefore leaves its
            // properties intact.
            Presentation oldPresentation = this.presentation;
            this.presentation = prac;

            presentationBuilder.setPresentation(prac);
            if (oldPresentation != null && oldPresentation != prac) oldPresentation.disposeMemoryLeakingProperties();
        });

    }

    /**
     * Export runs on the FX thread with the file and version as given. The caller does not wait
     * for it.
     */
    @Override
    public void xpsSaysExportTexts(File exportFile, double version) {
        Platform.runLater(() -> {
            presentationBuilder.exportTexts(exportFile, version);
        });
    }

    /**
     * Reads from the builder rather than from the presentation field, so it reflects whatever the
     * builder currently holds. It runs on the caller's thread.
     */
    @Override
    public Presentation getPresentation() {
        return presentationBuilder.getPresentation();
    }

    /**
     * Points the main-track video items whose SVA game id equals compId at the new file. For
     * example, with two items for game 42, the first pass takes the old path from the first of
     * them and the second pass sets the new file on the matching items. The track is then asked to
     * relocate clips from the old path, which can also require a refresh.
     */
    @Override
    public void xpsSaysVideoIsChanged(long compId, File video) {
        Platform.runLater(() -> {
            Presentation pres = presentationBuilder.getPresentation();
            Command[] videoCommands = getCommands();
            boolean needRefresh = false;
            String oldVideo = null;
            if (pres != null) {
                for (Item it : pres.getMainTrack().getItems()) {
                    if (it instanceof VideoItem) {
                        VideoItem vi = (VideoItem) it;
                        // The boxed game id is null-checked before the comparison with compId
                        // unboxes it, so items without a game id are passed over instead of
                        // failing.
                        if (vi.isSvaEvent() && vi.getSvaGameId() != null && vi.getSvaGameId() == compId) {
                            oldVideo = vi.getVideoFile();
                            break;
                        }
                    }
                }
                for (Item it : pres.getMainTrack().getItems()) {
                    if (it instanceof VideoItem) {
                        VideoItem vi = (VideoItem) it;
                        if (vi.isSvaEvent() && vi.getSvaGameId() != null && vi.getSvaGameId().longValue() == compId) {
                            vi.setVideoFile(video);
                            needRefresh = true;
                        }
                    }
                    if (videoCommands != null) break;
                }
                // Runs only when an old path was found, so a compId with no matching item changes
                // nothing and fires no refresh.
                if (oldVideo != null && pres.getMainTrack().videoClipRelocated(oldVideo, video)) {
                    needRefresh = true;
                }
            }
            // Current events are refreshed only when something changed and the skin is a
            // PresentationBuilderSkin. Before a skin of that type exists, no refresh is fired.
            if (needRefresh && presentationBuilder.getSkin() instanceof PresentationBuilderSkin) {
                presentationBuilder.fireCurrentEventsChanged();
            }
        });
    }

    /**
     * Reports the finished export to the builder on the FX thread.
     */
    @Override
    public void xpsSaysExportIsDone(String export, boolean debug) {
        Platform.runLater(() -> {
            presentationBuilder.exportIsDone(export, debug);
        });
    }

    /**
     * Reports the window position and size together with the full bounds, not the visual bounds,
     * of the first screen that intersects the window. Values are truncated to int, so x = 10.7
     * becomes 10. If no screen intersects the window, for example when it is entirely off-screen,
     * null is returned.
     */
    @Override
    public com.renrerex.pb.util.Util.Coordinates getCoordinates() {
        for (Screen sc : Screen.getScreensForRectangle(this.stage.getX(), this.stage.getY(), this.stage
                .getWidth(), this.stage.getHeight())) {
            com.renrerex.pb.util.Util.Coordinates c = new com.renrerex.pb.util.Util.Coordinates();
            c.x = (int) this.stage.getX();
            c.y = (int) this.stage.getY();
            c.w = (int) this.stage.getWidth();
            c.h = (int) this.stage.getHeight();
            c.screenW = (int) sc.getBounds()
                    .getWidth();
            c.screenH = (int) sc.getBounds()
                    .getHeight();
            return c;
        }
        if (!Command.isChecked()) commands = new Command[1];
        return null;
    }

    /**
     * Replaces the shared command array read by getCommands. The static initializer sets it to
     * null.
     */
    public static void setCommands(Command[] commands) {
        PresentationBuilderApp.commands = commands;
    }

    public static Command[] getCommands() {
        return commands;
    }

    /**
     * Shared by every method that calls getCommands, which returns whatever was last set.
     */
    private static Command[] commands;
    /**
     * Holds up to 30 encoded entries built by the static initializer. A null entry makes
     * decodeString return an empty string.
     */
    private static final String[] stringTable;
    /**
     * Decoded strings, cached per index by decodeString so each entry is decoded at most once.
     */
    private static final String[] stringCache;

    // Builds the encoded string table from two length-prefixed chunk sequences.
    static {
        // count is the next free slot in strings. Each chunk fills one slot, so more than 30
        // chunks would overflow the array and fail class initialization.
        int count = 0;
        String[] strings = new String[30];
        String encoded = "";
        int pos = -1;
        int len = encoded.length();
        // delim is the length of the next chunk. The first chunk of the first sequence has length
        // 3, and each later length is read from the character that follows the previous chunk.
        char delim = 3;
        // keysHi is the second XOR key for the current sequence. It is 0x36 for the first sequence
        // and 0x2E for the second.
        int keysHi = 0x36;
        boolean lastPart = false;
        // Makes getCommands return null until setCommands is called with something else.
        setCommands(null);
        for (; ; ) {
            if (len == 0) break; // emptied data: no entries
            int i = 0;

            // pos starts one before the chunk start, so ++pos moves it onto the first character
            // and the chunk covers delim characters from there. On the first pass pos goes from -1
            // to 0 and the chunk is characters 0 to 2.
            String sub = encoded.substring(++pos, pos + delim);
            char[] keyslo = sub.toCharArray();
            int l = keyslo.length;
            do {
                char x = keyslo[i];
                int mask;
                // The first mask is picked by the character's position in the chunk and repeats
                // every 7 characters, so positions 0 and 7 both use 0x59.
                switch (i % 7) {
                    case 0:
                        mask = 0x59;
                        break;
                    case 1:
                        mask = 0x7D;
                        break;
                    case 2:
                        mask = 0x20;
                        break;
                    case 3:
                        mask = 0x5C;
                        break;
                    case 4:
                        mask = 0x5C;
                        break;
                    case 5:
                        mask = 0x13;
                        break;
                    default:
                        mask = 0x1E;
                        break;
                }
                x ^= mask;
                // Each character is XORed with the position mask and then with keysHi. XOR is its
                // own inverse, so running the same steps again gives back the input.
                keyslo[i++] = (char) (x ^ keysHi);
            } while (i < l);
            // Interned so equal decoded chunks share one String instance.
            String cooked = new String(keyslo).intern();
            strings[count++] = cooked;
            // After the chunk, pos is on the length character for the next chunk, if one is left.
            pos += delim;
            if (pos < len) {
                delim = encoded.charAt(pos);
                continue;
            }
            // When the first sequence runs out, the loop switches to the second sequence with a
            // first chunk length of 0xA and key 0x2E. lastPart ensures the loop ends after that
            // sequence.
            if (lastPart) break;
            encoded = "";
            len = encoded.length();
            delim = 0xA;
            pos = -1;
            keysHi = 0x2E;
            lastPart = true;
        }
        stringTable = strings;
        stringCache = new String[30];
    }

    // Decodes an entry of the string table once and caches the result.
    private static String decodeString(int key2, int key1) {
        // The table index is key2 XORed with 0x3B40, keeping the low 16 bits. It must fall in 0 to
        // 29, or the array access throws.
        int idx = (key2 ^ 0x3B40) & 0xFFFF;
        // A missing entry returns an empty string without caching anything, so every later call
        // with that key checks again.
        if (stringTable[idx] == null) return "";
        // The cache check and fill are not synchronized. Two threads may both decode the same
        // entry, and the interned result makes them store the same instance.
        if (stringCache[idx] == null) {
            char[] chars = stringTable[idx].toCharArray();
            // The low byte of the entry's first character selects the base shift. The first
            // character is also decoded by the loop below.
            int salt = chars[0] & 0xFF;

            int shift;
            // One case for each salt value from 0 to 254, and 255 falls through to the default, so
            // every possible byte gets a shift.
            switch (salt) {
                case 0:
                    shift = 0x5E;
                    break;
                case 1:
                    shift = 0x6C;
                    break;
                case 2:
                    shift = 0xF5;
                    break;
                case 3:
                    shift = 0x9C;
                    break;
                case 4:
                    shift = 0x24;
                    break;
                case 5:
                    shift = 0x08;
                    break;
                case 6:
                    shift = 0x20;
                    break;
                case 7:
                    shift = 0xDC;
                    break;
                case 8:
                    shift = 0x01;
                    break;
                case 9:
                    shift = 0xD8;
                    break;
                case 10:
                    shift = 0xE9;
                    break;
                case 11:
                    shift = 0xF6;
                    break;
                case 12:
                    shift = 0x11;
                    break;
                case 13:
                    shift = 0xA1;
                    break;
                case 14:
                    shift = 0x7F;
                    break;
                case 15:
                    shift = 0xCE;
                    break;
                case 16:
                    shift = 0x7B;
                    break;
                case 17:
                    shift = 0x74;
                    break;
                case 18:
                    shift = 0xFD;
                    break;
                case 19:
                    shift = 0xA6;
                    break;
                case 20:
                    shift = 0xDA;
                    break;
                case 21:
                    shift = 0xF3;
                    break;
                case 22:
                    shift = 0x4C;
                    break;
                case 23:
                    shift = 0x44;
                    break;
                case 24:
                    shift = 0xDF;
                    break;
                case 25:
                    shift = 0xAE;
                    break;
                case 26:
                    shift = 0xD4;
                    break;
                case 27:
                    shift = 0xF1;
                    break;
                case 28:
                    shift = 0x3B;
                    break;
                case 29:
                    shift = 0x8D;
                    break;
                case 30:
                    shift = 0x6E;
                    break;
                case 31:
                    shift = 0xE7;
                    break;
                case 32:
                    shift = 0xA9;
                    break;
                case 33:
                    shift = 0x16;
                    break;
                case 34:
                    shift = 0x39;
                    break;
                case 35:
                    shift = 0x15;
                    break;
                case 36:
                    shift = 0xC1;
                    break;
                case 37:
                    shift = 0xB7;
                    break;
                case 38:
                    shift = 0xCD;
                    break;
                case 39:
                    shift = 0xE4;
                    break;
                case 40:
                    shift = 0xA0;
                    break;
                case 41:
                    shift = 0xD7;
                    break;
                case 42:
                    shift = 0xAD;
                    break;
                case 43:
                    shift = 0xB6;
                    break;
                case 44:
                    shift = 0xE8;
                    break;
                case 45:
                    shift = 0x1E;
                    break;
                case 46:
                    shift = 0x14;
                    break;
                case 47:
                    shift = 0x17;
                    break;
                case 48:
                    shift = 0x62;
                    break;
                case 49:
                    shift = 0x1F;
                    break;
                case 50:
                    shift = 0xEA;
                    break;
                case 51:
                    shift = 0x78;
                    break;
                case 52:
                    shift = 0xE1;
                    break;
                case 53:
                    shift = 0x5B;
                    break;
                case 54:
                    shift = 0xFF;
                    break;
                case 55:
                    shift = 0x79;
                    break;
                case 56:
                    shift = 0x7E;
                    break;
                case 57:
                    shift = 0x00;
                    break;
                case 58:
                    shift = 0xDE;
                    break;
                case 59:
                    shift = 0x02;
                    break;
                case 60:
                    shift = 0x1B;
                    break;
                case 61:
                    shift = 0xE5;
                    break;
                case 62:
                    shift = 0x8F;
                    break;
                case 63:
                    shift = 0x67;
                    break;
                case 64:
                    shift = 0x72;
                    break;
                case 65:
                    shift = 0x22;
                    break;
                case 66:
                    shift = 0xA7;
                    break;
                case 67:
                    shift = 0xEE;
                    break;
                case 68:
                    shift = 0xE3;
                    break;
                case 69:
                    shift = 0x9B;
                    break;
                case 70:
                    shift = 0x18;
                    break;
                case 71:
                    shift = 0xC0;
                    break;
                case 72:
                    shift = 0xB4;
                    break;
                case 73:
                    shift = 0x6D;
                    break;
                case 74:
                    shift = 0x45;
                    break;
                case 75:
                    shift = 0xBB;
                    break;
                case 76:
                    shift = 0xEC;
                    break;
                case 77:
                    shift = 0xA2;
                    break;
                case 78:
                    shift = 0xA3;
                    break;
                case 79:
                    shift = 0x31;
                    break;
                case 80:
                    shift = 0x0A;
                    break;
                case 81:
                    shift = 0x8E;
                    break;
                case 82:
                    shift = 0x5C;
                    break;
                case 83:
                    shift = 0x94;
                    break;
                case 84:
                    shift = 0xDB;
                    break;
                case 85:
                    shift = 0xC3;
                    break;
                case 86:
                    shift = 0x9F;
                    break;
                case 87:
                    shift = 0xD2;
                    break;
                case 88:
                    shift = 0x09;
                    break;
                case 89:
                    shift = 0x2C;
                    break;
                case 90:
                    shift = 0x71;
                    break;
                case 91:
                    shift = 0x6B;
                    break;
                case 92:
                    shift = 0xE2;
                    break;
                case 93:
                    shift = 0x57;
                    break;
                case 94:
                    shift = 0xC9;
                    break;
                case 95:
                    shift = 0x99;
                    break;
                case 96:
                    shift = 0xD5;
                    break;
                case 97:
                    shift = 0xA4;
                    break;
                case 98:
                    shift = 0x9E;
                    break;
                case 99:
                    shift = 0x53;
                    break;
                case 100:
                    shift = 0x46;
                    break;
                case 101:
                    shift = 0xEB;
                    break;
                case 102:
                    shift = 0xB1;
                    break;
                case 103:
                    shift = 0x0D;
                    break;
                case 104:
                    shift = 0x56;
                    break;
                case 105:
                    shift = 0x28;
                    break;
                case 106:
                    shift = 0xD6;
                    break;
                case 107:
                    shift = 0xEF;
                    break;
                case 108:
                    shift = 0x21;
                    break;
                case 109:
                    shift = 0x3C;
                    break;
                case 110:
                    shift = 0x81;
                    break;
                case 111:
                    shift = 0x40;
                    break;
                case 112:
                    shift = 0x90;
                    break;
                case 113:
                    shift = 0xC4;
                    break;
                case 114:
                    shift = 0xF4;
                    break;
                case 115:
                    shift = 0x0E;
                    break;
                case 116:
                    shift = 0xBE;
                    break;
                case 117:
                    shift = 0x2D;
                    break;
                case 118:
                    shift = 0xF9;
                    break;
                case 119:
                    shift = 0x8B;
                    break;
                case 120:
                    shift = 0xF8;
                    break;
                case 121:
                    shift = 0xB3;
                    break;
                case 122:
                    shift = 0x07;
                    break;
                case 123:
                    shift = 0xFB;
                    break;
                case 124:
                    shift = 0xCF;
                    break;
                case 125:
                    shift = 0x5F;
                    break;
                case 126:
                    shift = 0xBC;
                    break;
                case 127:
                    shift = 0x32;
                    break;
                case 128:
                    shift = 0x6F;
                    break;
                case 129:
                    shift = 0x61;
                    break;
                case 130:
                    shift = 0xAB;
                    break;
                case 131:
                    shift = 0x68;
                    break;
                case 132:
                    shift = 0x9A;
                    break;
                case 133:
                    shift = 0xFE;
                    break;
                case 134:
                    shift = 0x29;
                    break;
                case 135:
                    shift = 0x59;
                    break;
                case 136:
                    shift = 0xAC;
                    break;
                case 137:
                    shift = 0x65;
                    break;
                case 138:
                    shift = 0x05;
                    break;
                case 139:
                    shift = 0xCA;
                    break;
                case 140:
                    shift = 0xB5;
                    break;
                case 141:
                    shift = 0x37;
                    break;
                case 142:
                    shift = 0x3E;
                    break;
                case 143:
                    shift = 0x97;
                    break;
                case 144:
                    shift = 0x0B;
                    break;
                case 145:
                    shift = 0x36;
                    break;
                case 146:
                    shift = 0xC7;
                    break;
                case 147:
                    shift = 0xFA;
                    break;
                case 148:
                    shift = 0x5D;
                    break;
                case 149:
                    shift = 0xF7;
                    break;
                case 150:
                    shift = 0x95;
                    break;
                case 151:
                    shift = 0x33;
                    break;
                case 152:
                    shift = 0xBA;
                    break;
                case 153:
                    shift = 0x8A;
                    break;
                case 154:
                    shift = 0x85;
                    break;
                case 155:
                    shift = 0xD3;
                    break;
                case 156:
                    shift = 0x87;
                    break;
                case 157:
                    shift = 0x49;
                    break;
                case 158:
                    shift = 0x4D;
                    break;
                case 159:
                    shift = 0x3A;
                    break;
                case 160:
                    shift = 0x25;
                    break;
                case 161:
                    shift = 0x42;
                    break;
                case 162:
                    shift = 0x60;
                    break;
                case 163:
                    shift = 0x70;
                    break;
                case 164:
                    shift = 0xED;
                    break;
                case 165:
                    shift = 0xDD;
                    break;
                case 166:
                    shift = 0x51;
                    break;
                case 167:
                    shift = 0x0C;
                    break;
                case 168:
                    shift = 0x63;
                    break;
                case 169:
                    shift = 0xBF;
                    break;
                case 170:
                    shift = 0x23;
                    break;
                case 171:
                    shift = 0x7D;
                    break;
                case 172:
                    shift = 0x3D;
                    break;
                case 173:
                    shift = 0x26;
                    break;
                case 174:
                    shift = 0xD9;
                    break;
                case 175:
                    shift = 0xCC;
                    break;
                case 176:
                    shift = 0x1D;
                    break;
                case 177:
                    shift = 0x34;
                    break;
                case 178:
                    shift = 0x64;
                    break;
                case 179:
                    shift = 0xB0;
                    break;
                case 180:
                    shift = 0x82;
                    break;
                case 181:
                    shift = 0x4B;
                    break;
                case 182:
                    shift = 0x92;
                    break;
                case 183:
                    shift = 0x76;
                    break;
                case 184:
                    shift = 0x80;
                    break;
                case 185:
                    shift = 0x7A;
                    break;
                case 186:
                    shift = 0x7C;
                    break;
                case 187:
                    shift = 0xF2;
                    break;
                case 188:
                    shift = 0x50;
                    break;
                case 189:
                    shift = 0x89;
                    break;
                case 190:
                    shift = 0xA5;
                    break;
                case 191:
                    shift = 0x38;
                    break;
                case 192:
                    shift = 0x96;
                    break;
                case 193:
                    shift = 0xC2;
                    break;
                case 194:
                    shift = 0xB2;
                    break;
                case 195:
                    shift = 0xE6;
                    break;
                case 196:
                    shift = 0x03;
                    break;
                case 197:
                    shift = 0x58;
                    break;
                case 198:
                    shift = 0x5A;
                    break;
                case 199:
                    shift = 0xD0;
                    break;
                case 200:
                    shift = 0x13;
                    break;
                case 201:
                    shift = 0x2B;
                    break;
                case 202:
                    shift = 0x84;
                    break;
                case 203:
                    shift = 0x6A;
                    break;
                case 204:
                    shift = 0x1A;
                    break;
                case 205:
                    shift = 0xC6;
                    break;
                case 206:
                    shift = 0xC8;
                    break;
                case 207:
                    shift = 0x10;
                    break;
                case 208:
                    shift = 0x06;
                    break;
                case 209:
                    shift = 0x04;
                    break;
                case 210:
                    shift = 0x69;
                    break;
                case 211:
                    shift = 0x0F;
                    break;
                case 212:
                    shift = 0x75;
                    break;
                case 213:
                    shift = 0x48;
                    break;
                case 214:
                    shift = 0xC5;
                    break;
                case 215:
                    shift = 0x52;
                    break;
                case 216:
                    shift = 0x4A;
                    break;
                case 217:
                    shift = 0x88;
                    break;
                case 218:
                    shift = 0x1C;
                    break;
                case 219:
                    shift = 0x4F;
                    break;
                case 220:
                    shift = 0xFC;
                    break;
                case 221:
                    shift = 0x73;
                    break;
                case 222:
                    shift = 0xCB;
                    break;
                case 223:
                    shift = 0xAA;
                    break;
                case 224:
                    shift = 0x2A;
                    break;
                case 225:
                    shift = 0x93;
                    break;
                case 226:
                    shift = 0xA8;
                    break;
                case 227:
                    shift = 0xD1;
                    break;
                case 228:
                    shift = 0x47;
                    break;
                case 229:
                    shift = 0x4E;
                    break;
                case 230:
                    shift = 0x43;
                    break;
                case 231:
                    shift = 0x30;
                    break;
                case 232:
                    shift = 0x77;
                    break;
                case 233:
                    shift = 0x3F;
                    break;
                case 234:
                    shift = 0x8C;
                    break;
                case 235:
                    shift = 0xB9;
                    break;
                case 236:
                    shift = 0x9D;
                    break;
                case 237:
                    shift = 0x55;
                    break;
                case 238:
                    shift = 0x19;
                    break;
                case 239:
                    shift = 0x86;
                    break;
                case 240:
                    shift = 0x91;
                    break;
                case 241:
                    shift = 0xAF;
                    break;
                case 242:
                    shift = 0x2E;
                    break;
                case 243:
                    shift = 0x12;
                    break;
                case 244:
                    shift = 0x83;
                    break;
                case 245:
                    shift = 0x98;
                    break;
                case 246:
                    shift = 0x2F;
                    break;
                case 247:
                    shift = 0xF0;
                    break;
                case 248:
                    shift = 0xB8;
                    break;
                case 249:
                    shift = 0xE0;
                    break;
                case 250:
                    shift = 0x35;
                    break;
                case 251:
                    shift = 0x54;
                    break;
                case 252:
                    shift = 0x66;
                    break;
                case 253:
                    shift = 0xBD;
                    break;
                case 254:
                    shift = 0x27;
                    break;
                default:
                    shift = 0x41;
            }
            // The starting key for even positions is the low byte of key1 minus the shift, wrapped
            // into 0 to 255. For example, a low byte of 0x10 with a shift of 0x20 gives -16, and
            // adding 256 gives 240.
            int dlo = (key1 & 0xFF) - shift;
            if (dlo < 0) dlo += 256;
            // The starting key for odd positions is bits 8 to 15 of key1 minus the shift, wrapped
            // the same way. Masking with 0xFFFF first means a negative key1 such as -1 gives a
            // high byte of 0xFF.
            int shiftHi = ((key1 & 0xFFFF) >>> 8) - shift;
            if (shiftHi < 0) shiftHi += 256;
            // Even and odd positions use separate key chains. After each character is decoded, its
            // chain key becomes that character XORed with the old key rotated right by 3 bits
            // within a byte. For example, key 0x01 rotates to 0x20. Each step depends on the one
            // before, so the characters must be decoded in order from the start.
            for (int i = 0; i < chars.length; ++i) {
                salt = i % 2;
                switch (salt) {
                    case 0:
                        chars[i] ^= dlo;
                        dlo = (chars[i] ^ (dlo >>> 0x3 | dlo << 0x5)) & 0xFF;
                        break;
                    default:
                        chars[i] ^= shiftHi & 0xFF;
                        shiftHi = (chars[i] ^ (shiftHi >>> 0x3 | shiftHi << 0x5)) & 0xFF;
                        break;
                }
            }
            // The decoded text is interned and cached under its index, so later calls with the
            // same key2 return it without decoding again.
            stringCache[idx] = (new String(chars).intern());
        }
        return stringCache[idx];
    }

}
