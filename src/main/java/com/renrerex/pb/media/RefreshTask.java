/*
 * Runs the owning surface context's refresh when executed.
 */
package com.renrerex.pb.media;

class RefreshTask implements Runnable {
    final SurfaceContext owner;

    RefreshTask(SurfaceContext owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.refresh();
    }
}
