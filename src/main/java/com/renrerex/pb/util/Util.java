/*
 * Holds process-wide static state and helpers: start parameters read once by setStartupParameters,
 * the export flag and progress and the status message as JavaFX properties that other code binds
 * to, and a delayed-call helper. callmeOnce stores a fresh token per key in callmeOnceTokens and
 * schedules a CallmeOnceTask on the shared timer with that key and token, so the latest call for a
 * key can be told apart. setProgressMessage uses it with one fixed key to clear the message.
 * minStart and maxEnd scan item lists for a time span, and Coordinates carries a rectangle
 * together with its screen size.
 */
package com.renrerex.pb.util;

import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessUtils;
import com.lorrivia.fxapps.svaplayer.utils.SvaPlayerUtils;
import com.renrerex.pb.model.Item;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.stage.Stage;

/**
 * Shared state and helpers of the presentation builder: the start parameters, the export progress shown in the
 * status bar, and the common timer and executor (those of the SVA player).
 */
public class Util {

    public static Stage PRIMARY_STAGE;
    /** Start parameter "invisible true": the window stays hidden until the host shows it. */
    public static boolean INVISIBLE_START;
    /** Start parameter "dirk true": drawings are made with the drawfx editor instead of by the host. */
    public static boolean DIRK_ENABLED;
    public static int FPS = 25;
    public static Runnable RUN_ME_WHEN_DRAGGING_STOPS_ON_TIMELINE;

    public static final ScheduledExecutorService COMMON_TIMER = SvaPlayerUtils.COMMON_TIMER;
    public static final ExecutorService COMMON_EXECUTORS = SvaPlayerUtils.COMMON_EXE;

    /**
     * Latest token per key; a later callmeOnce with the same key overwrites the entry, so an
     * earlier scheduled task no longer holds the current token. Concurrent because callers and the
     * timer thread reach it from different threads.
     */
    static final Map<Long, Long> callmeOnceTokens = new ConcurrentHashMap<>();

    private static final BooleanProperty exporting = new SimpleBooleanProperty();
    private static final DoubleProperty exportProgress = new SimpleDoubleProperty();
    private static final StringProperty progressMessage = new SimpleStringProperty("");
    /**
     * One fixed key for clearing the status message, taken from the Class object's hash, so it
     * stays the same for the whole run.
     */
    private static final long PROGRESS_MESSAGE_KEY = Util.class.hashCode();

    /**
     * Runs the task once, ms after the last call with the same key; an earlier call with that key is dropped.
     */
    public static void callmeOnce(long key, long ms, boolean onUiThread, Runnable task) {
        long token = InterProcessUtils.guid();
        // Stored before scheduling, so the map already holds this token when the task runs, even
        // with ms of 0.
        callmeOnceTokens.put(key, token);
        COMMON_TIMER.schedule(new CallmeOnceTask(key, token, onUiThread, task), ms, TimeUnit.MILLISECONDS);
    }

    public static BooleanProperty exporting() {
        return exporting;
    }

    public static DoubleProperty exportProgress() {
        return exportProgress;
    }

    public static StringProperty progressMessage() {
        return progressMessage;
    }

    /** Shows the message in the status bar; it is cleared after ms, unless ms is 0. */
    public static void setProgressMessage(String message, long ms) {
        // Set through runLater because the property may be bound to scene nodes, which change only
        // on the FX application thread, while callers may be on any thread.
        Platform.runLater(() -> progressMessage.set(message));
        if (ms > 0) {
            // A new message within ms restarts the clearing delay, since the same key replaces the
            // earlier token; e.g. messages at 0 and 2000 with ms 3000 clear at 5000, not 3000.
            callmeOnce(PROGRESS_MESSAGE_KEY, ms, true, () -> progressMessage.set(""));
        }
    }

    public static void setStartupParameters(Map<String, String> params) {
        // Boolean.parseBoolean gives false for null or anything but "true" in any case, so a
        // missing parameter leaves the flag off.
        INVISIBLE_START = Boolean.parseBoolean(params.get("invisible"));
        DIRK_ENABLED = Boolean.parseBoolean(params.get("dirk"));
    }

    public static void takeFocusWithRobotClick(Stage stage) {
        InterProcessUtils.toFront(stage, false, true);
    }

    public static void addDebugMessage(String message) {
        LoggingDomain.PLAYBACK.fine(message);
    }

    public static Duration minStart(List<Item> items) {
        // Null until the first item, so any start can become the minimum; an empty list yields
        // ZERO.
        Duration ret = null;
        for (Item item : items) {
            if (ret == null || item.getStartTime().compareTo(ret) < 0) {
                ret = item.getStartTime();
            }
        }
        return ret == null ? Duration.ZERO : ret;
    }

    public static Duration maxEnd(List<Item> items) {
        // Starting at ZERO keeps the result from going negative, and an empty list gives ZERO.
        Duration ret = Duration.ZERO;
        for (Item item : items) {
            if (item.getEndTime().compareTo(ret) > 0) {
                ret = item.getEndTime();
            }
        }
        return ret;
    }

    public static class Coordinates {

        public int x;
        public int y;
        public int w;
        public int h;
        public int screenW;
        public int screenH;

        @Override
        public int hashCode() {
        // Plain sum of the same six fields that equals compares, so equal objects hash alike.
        return x + y + w + h + screenH + screenW;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Coordinates other = (Coordinates) obj;
            if (this.x != other.x) {
                return false;
            }
            if (this.y != other.y) {
                return false;
            }
            if (this.w != other.w) {
                return false;
            }
            if (this.h != other.h) {
                return false;
            }
            if (this.screenW != other.screenW) {
                return false;
            }
            if (this.screenH != other.screenH) {
                return false;
            }
            return true;
        }

        /**
         * Decimal strings in the fixed order x, y, w, h, screenW, screenH.
         */
        public String[] toArray() {
            return new String[] {
                String.valueOf(x), String.valueOf(y), String.valueOf(w), String.valueOf(h),
                String.valueOf(screenW), String.valueOf(screenH)
            };
        }
    }
}
