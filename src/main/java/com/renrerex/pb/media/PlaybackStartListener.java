/*
 * Event listener that acts on the first playback time change only. It then marks the session as
 * started, unmutes audio if it was started muted, and submits a PauseTask to the shared executor.
 */
package com.renrerex.pb.media;

import uk.co.caprica.vlcj.player.base.MediaPlayer;
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter;

class PlaybackStartListener extends MediaPlayerEventAdapter {

        final boolean mute;
        final StartMutedPlaybackTask owner;

        PlaybackStartListener(StartMutedPlaybackTask owner, boolean mute) {
            this.owner = owner;
            this.mute = mute;
        }

        @Override
        public void timeChanged(MediaPlayer mediaPlayer, long newTime) {
            // Removing itself first means any later time changes do not repeat this start
            // handling.
            owner.owner.mediaPlayer.events().removeMediaPlayerEventListener(this);
            owner.owner.started = true;

            if (mute) {
                owner.owner.mediaPlayer.audio().setMute(false);
            }

            MediaPlayerCache.getExecutor().submit(new PauseTask(this));
        }

    }
