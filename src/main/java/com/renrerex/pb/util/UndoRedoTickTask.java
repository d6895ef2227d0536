/*
 * Scheduler callback that takes a snapshot only when no undo or redo has happened in the last 2
 * seconds.
 */
package com.renrerex.pb.util;

class UndoRedoTickTask implements Runnable {
    @Override
    public void run() {
        try {
            if (UndoRedo.lastActionTime < System.currentTimeMillis() - 2000) {
                UndoRedo.tick();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
