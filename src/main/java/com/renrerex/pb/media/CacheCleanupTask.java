/*
 * Runs the online image cache cleanup when executed; the scheduler reference it stores is not read
 * in run().
 */
package com.renrerex.pb.media;

class CacheCleanupTask implements Runnable {
    final CacheCleanupScheduler owner;

    CacheCleanupTask(CacheCleanupScheduler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        OnlineImageCache.cleanUp();
    }
}
