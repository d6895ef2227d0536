/*
 * Runs its wrapped task only if the token stored under its key in Util.callmeOnceTokens still
 * equals the value it was created with, then clears that token and hands the task to the JavaFX
 * thread or the shared executor.
 */
package com.renrerex.pb.util;

import javafx.application.Platform;

class CallmeOnceTask implements Runnable {
    final long key;
    final long expectedValue;
    final boolean onUiThread;
    final Runnable task;

    CallmeOnceTask(long key, long expectedValue, boolean onUiThread, Runnable task) {
        this.key = key;
        this.expectedValue = expectedValue;
        this.onUiThread = onUiThread;
        this.task = task;
    }

    @Override
    public void run() {
        Long l = Util.callmeOnceTokens.get(key);
        // The null check must come first, because comparing with expectedValue unboxes l; a
        // missing or replaced token makes this run do nothing.
        if (l != null && l == expectedValue) {
            Util.callmeOnceTokens.remove(key);

            // run on the JavaFX application thread when requested
            if (onUiThread) {
                Platform.runLater(task);
            } else {
                Util.COMMON_EXECUTORS.submit(task);
            }
        }
    }
}
