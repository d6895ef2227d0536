/*
 * Starts the game window as a JavaFX application. It first sends stdout and stderr to log files in
 * the working directory and adds a rotating file log handler. It then reads flags and window
 * geometry from the raw launch arguments, loads Player.fxml into the stage, and builds an
 * XPSConnection on a daemon thread. The static X, Y, W and H are shared by main and start, and X
 * == -1 marks geometry that has not been parsed yet.
 */
package com.lorrivia.fxapps.svaplayer;

import com.lorrivia.fxapps.svaplayer.coachfx.CoachFxFactory;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessConstants;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;
import com.lorrivia.fxapps.svaplayer.media.PlayerController;
import com.lorrivia.fxapps.svaplayer.utils.Vlogger;
import com.lorrivia.fxapps.svaplayer.xps.XPSConnection;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class GameWindow extends Application {

    /**
     * X of -1 means no geometry has been taken from the arguments yet. Otherwise the window is 680
     * by 400 at the top left of the screen.
     */
    private static int X = -1, Y = 0, W = 680, H = 400;

    @Override
    public void start(final Stage stage) throws IOException {
        if (InterProcessConstants.DEBUG) {
            Vlogger.log(getClass(), Level.INFO, "start 1");
        }
        // OSX global menu bar
        System.setProperty("apple.laf.useScreenMenuBar", "false");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Game Window");
        if (InterProcessVeryCleanUtils.isWindows()) {
            // Windows icon
            try {
                // A failure to load the icon is swallowed, so a missing image never stops startup.
                stage.getIcons().add(new Image("/com/lorrivia/fxapps/svaplayer/resources/images/xps128x128.png"));
            } catch (Exception ex) {
            }
        }


        File workingdir = new File(System.getProperty("user.dir"));
        try {
            File err = new File(workingdir, "sva_player_err.log");
            File out = new File(workingdir, "sva_player_out.log");
            // p is the working directory itself. It is created if absent, because
            // PrintStream(File) fails when the parent directory is missing.
            File p = out.getParentFile();

            if (p.exists() == false) {
                p.mkdirs();
            }

            // If opening out fails after err was redirected, only stderr goes to a file and stdout
            // stays on the console.
            System.setErr(new PrintStream(err));
            System.setOut(new PrintStream(out));
        } catch (Exception ex) {
        }

        if (InterProcessConstants.DEBUG) {
            Vlogger.log(getClass(), Level.INFO, "start 2");
        }
        try {
            // Up to 3 files of at most 409600 bytes each. With no %g in the pattern, the handler
            // adds a generation number, and the relative name resolves against the working
            // directory.
            FileHandler fh = new FileHandler("sva_player.log", 409600, 3);
            fh.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(fh);
        } catch (Exception ex) {
            // If the file handler can't be made, a handler that drops every record is added in its
            // place, and the error is logged.
            Logger.getLogger("").addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() throws SecurityException {
                }
            });
            Vlogger.log(getClass(), Level.SEVERE, null, ex);
        }

        if (InterProcessConstants.DEBUG) {
            Vlogger.log(getClass(), Level.INFO, "start 3");
        }
        // A holder object lets the anonymous thread below read a flag that this loop sets.
        AtomicBoolean exitOnNoXps = new AtomicBoolean(false);
        List<String> params = getParameters().getRaw();
        // Flags may sit anywhere among the arguments, and the numbers for the geometry simply
        // match nothing here. -vlc takes the next argument as its folder and is ignored when it
        // comes last.
        for (int i = 0; i < params.size(); i++) {
            String next = params.get(i);
            if (next.equals("exitOnNoXps")) {
                exitOnNoXps.set(true);
            }
            if (next.equals("nativeplayer")) {
                PlayerController.NATIVE_PLAYER = true;
            }
            if (next.equals("-vlc")) {
                if (params.size() > i + 1) {
                    CoachFxFactory.VLC_FOLDER = params.get(i + 1);
                }
            }
            // For example, -DVLC_DATA_PATH=/opt/vlc sets the property VLC_DATA_PATH to /opt/vlc.
            if (next.startsWith("-DVLC_DATA_PATH=")) {
                System.setProperty("VLC_DATA_PATH", next.substring("-DVLC_DATA_PATH=".length()));
            }
        }
        // X is still -1 here when main had fewer than four arguments or did not run at all. A
        // non-number among the first four then throws out of start.
        if (X == -1) {
            X = 0;
            List<String> args = getParameters().getRaw();
            if (args.size() >= 4) {
                X = Integer.parseInt(args.get(0));
                Y = Integer.parseInt(args.get(1));
                W = Integer.parseInt(args.get(2));
                H = Integer.parseInt(args.get(3));
            }
        }
        // The JavaFX runtime keeps running after the last window closes.
        Platform.setImplicitExit(false);
        stage.setTitle("Game Window");
        // The Group is there only because Scene needs a root when it is built, and the loaded pane
        // replaces it.
        Group root = new Group();
        Scene scene = new Scene(root);
        stage.setX(X);
        stage.setY(Y);
        stage.setWidth(W);
        stage.setHeight(H);

        // Set before the FXML load, so it is already in place for anything the load runs.
        PlayerController.STAGE = stage;

        final AnchorPane ap = FXMLLoader.load(PlayerController.class.getResource("Player.fxml"));
        scene.setRoot(ap);
        // Read only after the load has returned.
        final PlayerController mediaControl = PlayerController.GENERATED_INSTANCE;
        
        stage.setScene(scene);
        
        if (InterProcessConstants.DEBUG) {
            Vlogger.log(getClass(), Level.INFO, "start 4");
        }

        // The connection is built off the FX thread, so start returns without waiting for it. Any
        // Throwable is logged and ends only this thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    new XPSConnection(stage, mediaControl, exitOnNoXps.get());
                    if (InterProcessConstants.DEBUG) {
                        Vlogger.log(getClass(), Level.INFO, "start 5");
                    }
                } catch (Throwable ex) {
                    Vlogger.log(getClass(), Level.SEVERE, null, ex);
                }
            }
        };
        // As a daemon thread, it does not keep the JVM alive on its own.
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) {
        // A parse failure is logged and launch still runs. Values parsed before the failing one
        // keep their new values, and start does not parse again once X is set (the position is
        // optional: flags alone, such as exitOnNoXps nativeplayer -vlc DIR, keep the defaults).
        if (args.length >= 4) {
            try {
                X = Integer.parseInt(args[0]);
                Y = Integer.parseInt(args[1]);
                W = Integer.parseInt(args[2]);
                H = Integer.parseInt(args[3]);
            } catch (Exception e) {
                Vlogger.log(GameWindow.class, Level.SEVERE, null, e);
                if (X == -1) {
                    X = 0;
                }
            }
        }
        // The same args reach start again through getParameters().getRaw().
        launch(args);
    }

}
