/*
 * Seeks the cached player for a key to the item's playback start time, but only while that key is
 * still the active one.
 */
package com.renrerex.pb.media;

import com.renrerex.pb.model.VideoItem;

import javafx.util.Duration;

class PlaybackSeekTask implements Runnable {
    final String key;
    final VideoItem item;

    PlaybackSeekTask(String key, VideoItem item) {
        this.key = key;
        this.item = item;
    }

    @Override
    public void run() {
        if(MediaPlayerCache.activeKey.equals(this.key)) {
            MediaPlayerCache.MediaPlayerWrapper player = MediaPlayerCache.getMediaPlayer(this.key);
            // The shared empty placeholder is skipped. A seek happens when the player is flagged
            // as needing one or the start time exceeds 50 ms; for example, a 30 ms start with
            // needsSeek false is left alone.
            if(player != MediaPlayerCache.emptyPlayer && (player.needsSeek || this.item.getPlayBackStartTime().toMillis() > 50L)) {
                player.seek(new Duration(this.item.getPlayBackStartTime().toMillis()));
            }
        }

    }
}
