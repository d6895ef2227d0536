/*
 * Runnable that, when run, hands the online image cache cleanup off to the shared common
 * executors.
 */
package com.renrerex.pb.media;

import com.renrerex.pb.util.Util;

class CacheCleanupScheduler implements Runnable {
    CacheCleanupScheduler() {
    }

    @Override
    public void run() {
        Util.COMMON_EXECUTORS.submit(new CacheCleanupTask(this));
    }
}
