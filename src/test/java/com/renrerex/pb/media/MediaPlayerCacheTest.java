/*
 * Builds video items from fresh temporary copies of bundled clips and checks the player wrappers
 * the cache hands out for them. A wrapper with fx set plays through JavaFX media; one with fx null
 * plays through vlcj, and showPlaySeekAndPause runs the same checks on both kinds. item builds
 * every item from host-style JSON, so items go through the same parsing path the app uses. The
 * static DONT_SEEK flag and the cache's current player are shared state, so each test that changes
 * them sets them back before it ends.
 */
package com.renrerex.pb.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonPresentation;
import com.renrerex.pb.media.MediaPlayerCache.MediaPlayerWrapper;
import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.model.DataUtils;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.VideoItem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaPlayer.Status;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/**
 * Video items through JavaFX media (an MP4) and through vlcj (the same clip in Matroska, which JavaFX media refuses):
 * shown, played, paused, sought; the next video preloaded; an audio item muting the video.
 */
class MediaPlayerCacheTest {

    /** A presentation as the host sends it, whose main track holds one item of the given type and JSON fields. */
    static Item item(Path file, String type, String fields) {
        // FILE in the given fields is replaced by the file's URI, and the fields are added after a
        // fixed id, type, 0 to 2000 ms placement and speed 1.
        String json = "{\"main\":{\"items\":[{\"id\":1,\"t\":\"" + type + "\",\"fp\":0,\"tp\":2000,\"spd\":1,"
                + fields.replace("FILE", file.toUri().toString()) + "}]}}";
        // The JSON goes through Gson into a JsonPresentation and then into a Presentation, and
        // only the main track's single item is returned.
        return new Presentation(DataUtils.GSON.fromJson(json, JsonPresentation.class)).getMainTrack().getItems().get(0);
    }

    /** A video item fromMs on into a fresh copy of the clip (so that it gets a player of its own). */
    static VideoItem video(String resource, long fromMs) throws Exception {
        // The suffix keeps the resource's extension: "clip.mkv" gives a temporary file ending in
        // ".mkv".
        Path copy = Files.createTempFile("clip", resource.substring(resource.lastIndexOf('.')));
        copy.toFile().deleteOnExit();
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file,
        // and Files.copy would otherwise throw FileAlreadyExistsException.
        Files.copy(MediaPlayerCacheTest.class.getResourceAsStream(resource), copy, StandardCopyOption.REPLACE_EXISTING);
        return (VideoItem) item(copy, "Video", "\"fv\":" + fromMs + ",\"tv\":2000,\"vf\":\"FILE\"");
    }

    private static long millis(MediaPlayerWrapper player) {
        // The time is read from whichever backend the wrapper holds: the JavaFX MediaPlayer when
        // fx is set, otherwise the vlcj player.
        return (long) (player.fx != null ? player.fx.getPlayer().getCurrentTime() : player.vlc.getCurrentTime()).toMillis();
    }

    private static void showPlaySeekAndPause(MediaPlayerWrapper player) {
        StackPane[] panes = Fx.call(() -> {
            StackPane mediaPane = new StackPane();
            StackPane frame = new StackPane(mediaPane);
            Stage stage = new Stage();
            stage.setScene(new Scene(frame, 320, 180));
            stage.show();
            // putMediaViewInto must add exactly one view to the inner pane, which is checked
            // straight after.
            player.putMediaViewInto(frame, mediaPane);
            return new StackPane[] {frame, mediaPane};
        });
        assertEquals(1, panes[1].getChildren().size());
        Fx.run(() -> player.play(1.0));
        // Playback must pass 300 ms, so the later check for more than 250 ms leaves a 50 ms
        // margin.
        Fx.waitFor("playing", 10_000, () -> player.getStatus() == Status.PLAYING && millis(player) > 300);
        MediaPlayerCache.DONT_SEEK = true;
        Fx.run(() -> player.seek(Duration.ZERO));
        // The flag is reset right after the one seek, because it is static and the paused seek
        // below has to really move the time.
        MediaPlayerCache.DONT_SEEK = false;
        assertTrue(millis(player) > 250, "a playing player is not sought while the playback loop moves the time");
        Fx.run(player::pause);
        Fx.waitFor("paused", 5_000, () -> player.getStatus() == Status.PAUSED);
        Fx.run(() -> player.seek(Duration.millis(1500)));
        // A paused player that is sought must land within 100 ms of 1500.
        Fx.waitFor("sought", 5_000, () -> Math.abs(millis(player) - 1500) < 100);
        // Removing the old players has to leave the media pane with no children.
        Fx.run(() -> MediaPlayerWrapper.removeOldPlayers(panes[1]));
        assertTrue(panes[1].getChildren().isEmpty());
    }

    @Test
    void playsThroughJavaFxMedia() throws Exception {
        VideoItem item = video("/com/lorrivia/fxapps/svaplayer/clip.mp4", 0);
        MediaPlayerWrapper player = Fx.call(item::getMediaPlayer);
        assertNotNull(player.fx);
        // Asking the same item again returns the same cached wrapper.
        assertSame(player, Fx.call(item::getMediaPlayer));
        showPlaySeekAndPause(player);
    }

    @Test
    void playsThroughVlcjWhatJavaFxCannotOpen() throws Exception {
        VideoItem item = video("clip.mkv", 0);
        MediaPlayerWrapper player = Fx.call(item::getMediaPlayer);
        assertNull(player.fx);
        // The vlcj player shows nothing until it has started and delivered a frame, so the test
        // waits for both before showing it.
        Fx.waitFor("first frame", 10_000, () -> player.vlc.started && player.vlc.view.getImage() != null);
        showPlaySeekAndPause(player);
        // After being shown in the 320-wide stage, the vlcj view's image is still 160 pixels wide.
        assertEquals(160, (int) player.vlc.view.getImage().getWidth());
    }

    @Test
    void vlcjPlayerThatPlayedToItsEndIsReopenedWhereSought() throws Exception {
        MediaPlayerWrapper player = Fx.call(video("clip.mkv", 0)::getMediaPlayer);
        Fx.run(() -> player.play(1.0));
        // When the vlcj player stops being seekable, the test takes it that playback reached the
        // end.
        Fx.waitFor("end", 10_000, () -> player.vlc.started && !player.vlc.getPlayer().status().isSeekable());
        Fx.run(() -> player.seek(Duration.millis(1000)));
        // A seek to 1000 ms after the end reopens the clip paused at a time between 900 and 2000
        // ms.
        Fx.waitFor("reopened", 5_000, () -> player.getStatus() == Status.PAUSED && millis(player) > 900 && millis(player) < 2000);
    }

    @Test
    void preloadsTheNextVideoAtItsStart() throws Exception {
        VideoItem next = video("/com/lorrivia/fxapps/svaplayer/clip.mp4", 1200);
        // upcoming prepares the next item's player ahead of time, so it is READY and already
        // placed at the item's 1200 ms start in the video.
        Fx.run(() -> MediaPlayerCache.upcoming(next));
        MediaPlayerWrapper player = Fx.call(next::getMediaPlayer);
        Fx.waitFor("preloaded", 5_000, () -> player.getStatus() == Status.READY && Math.abs(millis(player) - 1200) < 50);
    }

    @Test
    void missingVideoGetsTheEmptyPlayer() throws Exception {
        VideoItem item = video("/com/lorrivia/fxapps/svaplayer/clip.mp4", 0);
        // Once its file is deleted, the item gets the cache's single shared empty player.
        new File(item.getVideoFilePathOrURL()).delete();
        assertSame(MediaPlayerCache.emptyPlayer, Fx.call(item::getMediaPlayer));
    }

    @Test
    void audioItemMutesTheCurrentVideoWhileItPlays() throws Exception {
        MediaPlayerWrapper player = Fx.call(video("/com/lorrivia/fxapps/svaplayer/clip.mp4", 0)::getMediaPlayer);
        // 8000 zero bytes are one second of audio at 8 kHz with 8-bit mono samples.
        AudioItem audio = WaveformTest.audio(new byte[8000]);
        MediaPlayerCache.setCurrent(player);
        // The audio mutes whichever video player is current while it plays and unmutes it once the
        // audio ends.
        audio.play(0);
        Fx.waitFor("muted", 2_000, () -> player.fx.getPlayer().isMute());
        Fx.waitFor("audio end", 5_000, () -> !player.fx.getPlayer().isMute());
        // audio whose download breaks off after a second
        AudioItem broken = (AudioItem) item(Path.of("unused"), "Audio", "\"au\":\""
                + OnlineImageCacheTest.brokenUrl("voice.pcm", 16000) + "\",\"af_sr\":8000");
        // The download stops after one chunk, and the video must be unmuted when playback breaks
        // off there.
        broken.play(0);
        Fx.waitFor("muted", 2_000, () -> player.fx.getPlayer().isMute());
        Fx.waitFor("the break", 5_000, () -> !player.fx.getPlayer().isMute());
        // Reset so that no later test finds this player still set as current.
        MediaPlayerCache.setCurrent(null);
    }
}
