/*
 * Keeps a circular buffer of up to 100 JSON snapshots of the current presentation and adds one
 * whenever the serialized form's hash changes. tick takes these snapshots; it runs from a
 * scheduler every 2.5 s after a 5 s delay, and also before each undo. undo and redo move the
 * cursor and reopen the chosen snapshot through XpsConnection on the JavaFX thread.
 */
package com.renrerex.pb.util;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonPresentation;
import com.renrerex.pb.conn.XpsConnection;
import com.renrerex.pb.model.DataUtils;
import com.renrerex.pb.model.Presentation;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public class UndoRedo {

    private static final int HISTORY_LEN = 100;
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static final JsonPresentation[] history;
    private static int cursor;
    private static int lastHash;
    private static Presentation presentation;
    /**
     * Counts reopen tasks still queued on the JavaFX thread; undo and redo refuse to act while any
     * are outstanding.
     */
    private static volatile int pendingOps = 0;

    static long lastActionTime;

    static {
        scheduler.scheduleAtFixedRate(new UndoRedoTickTask(), 5000L, 2500L, TimeUnit.MILLISECONDS);
        history = new JsonPresentation[HISTORY_LEN];
    }


    public static synchronized void setPresentation(Presentation p) {
        presentation = p;
        // Setting the presentation that already wraps the current snapshot keeps the history; any
        // other presentation resets the buffer to one snapshot in slot 0.
        if (cursor != -1 && p.wraps(history[cursor])) {
            return;
        }
        for (int i = 0; i < history.length; i++) {
            history[i] = null;
        }
        JsonPresentation tmp = p.toJson();
        history[0] = tmp;
        cursor = 0;
        lastHash = computeHash(tmp);
    }

    private static int computeHash(JsonPresentation p) {
        return DataUtils.GSON.toJson(p).hashCode();
    }

    public synchronized static void undo() {
        // Calls within 500 ms of the last undo or redo are dropped, so a second undo 300 ms after
        // the first does nothing.
        if (pendingOps > 0
                || lastActionTime > System.currentTimeMillis() - 500) {
            return;
        }

        lastActionTime = System.currentTimeMillis();

        // Records any unsaved edit first, so undo returns to the state before that edit instead of
        // skipping it.
        tick();

        final JsonPresentation prev = history[previousIndex(cursor)];

        if (prev != null) {
            cursor = previousIndex(cursor);
            // Storing the restored snapshot's hash stops the next tick from recording it again as
            // a new edit.
            lastHash = computeHash(prev);
            // only allow one additional op to run in background queue
            pendingOps++;

            Platform.runLater(() -> {
                try {
                    XpsConnection.getInstance().open(prev);
                } finally {
                    pendingOps--;
                }
            });
        }
    }

    public synchronized static void redo() {
        if (pendingOps > 0
                || lastActionTime > System.currentTimeMillis() - 500) {
            return;
        }
        lastActionTime = System.currentTimeMillis();

        final JsonPresentation next = history[nextIndex(cursor)];

        if (next != null) {
            cursor = nextIndex(cursor);
            lastHash = computeHash(next);
            // only allow one additional op to run in background queue
            pendingOps++;

            Platform.runLater(() -> {
                try {
                    XpsConnection.getInstance().open(next);
                } finally {
                    pendingOps--;
                }
            });
        }
    }

    public synchronized static void tick() {
        try {
            if (presentation == null) {
                return;
            }
            JsonPresentation tmp = presentation.toJson();
            int hash = computeHash(tmp);
            if (hash != lastHash) {
                history[nextIndex(cursor)] = tmp;
                lastHash = hash;
                cursor = nextIndex(cursor);
                // Clearing the slot after the new cursor discards redo history. From cursor 98,
                // for example, the snapshot goes to slot 99 and slot 0 is cleared, so undo also
                // stops at the oldest entry instead of wrapping.
                history[nextIndex(cursor)] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int nextIndex(int i) {
        return i == HISTORY_LEN - 1 ? 0 : i + 1;
    }

    private static int previousIndex(int i) {
        return i == 0 ? HISTORY_LEN - 1 : i - 1;
    }
}
