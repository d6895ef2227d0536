/*
 * Builds two seconds of 8 kHz PCM, one second of silence and then one of a loud 440 Hz tone, and
 * checks the 200-value waveform made from it in two ways: through an audio item drawn by its view
 * in a builder, and through LowPassFilter reading 16-bit little-endian stereo.
 * assertFollowsTheLoudness holds the checks both share: 200 values, so each covers 10 ms; silence
 * at index 90 (900 ms); a level between 60 and 90 at index 190 (1900 ms); and a smaller value at
 * 100 than at 150, showing the rise is smoothed. audio is also used by MediaPlayerCacheTest.
 */
package com.renrerex.pb.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.view.PresentationBuilder;

import impl.com.renrerex.playback.view.ItemView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import javafx.scene.Scene;
import javafx.scene.shape.Polyline;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** An audio item's waveform: one second of silence, then one second of a loud tone. */
class WaveformTest {

    /** An audio item over raw PCM in the JSON's default format (8 kHz here, 8-bit signed mono). */
    static AudioItem audio(byte[] pcm) throws Exception {
        // The toolkit is started here because callers such as MediaPlayerCacheTest may reach this
        // before anything else has started it.
        Fx.start();
        Path file = Files.createTempFile("voice", ".pcm");
        file.toFile().deleteOnExit();
        Files.write(file, pcm);
        return (AudioItem) MediaPlayerCacheTest.item(file, "Audio", "\"au\":\"FILE\",\"af_sr\":8000");
    }

    private static short tone(int i) {
        // Samples 0 to 7999 are the first second at 8000 Hz and stay silent; after that comes a
        // sine of amplitude 30000, which still fits a short.
        return (short) (i < 8000 ? 0 : 30000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
    }

    private static void assertFollowsTheLoudness(byte[] wave) {
        assertEquals(200, wave.length);
        assertEquals(0, wave[90]);
        assertTrue(wave[190] > 60 && wave[190] < 90, "level " + wave[190]);
        assertTrue(wave[100] < wave[150], "smoothed");
    }

    /** Drawn by the item's view on the builder's track, a point a pixel, again once zoomed to 10 ms a pixel. */
    @Test
    void ofAnAudioItemDrawnByItsView() throws Exception {
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length; i++) {
            // The high byte of each 16-bit sample becomes one 8-bit signed sample: 30000 shifted
            // right by 8 is 117.
            pcm[i] = (byte) (tone(i) >> 8);
        }
        AudioItem item = audio(pcm);
        PresentationBuilder pb = Fx.call(() -> {
            PresentationBuilder builder = new PresentationBuilder();
            // The builder is given the presentation the item belongs to, so it lays out the item's
            // view on a track.
            builder.setPresentation(item.getTrack().getPresentation());
            Stage stage = new Stage();
            stage.setScene(new Scene(builder, 1200, 800));
            stage.show();
            return builder;
        });
        // The item's view is found by its item, and the waveform is that view's Polyline child.
        Polyline waveform = Fx.call(() -> (Polyline) ((ItemView) pb.lookupAll("*").stream()
                .filter(node -> node instanceof ItemView && ((ItemView) node).getItem() == item).findFirst()
                .orElseThrow()).getChildrenUnmodifiable().stream().filter(node -> node instanceof Polyline)
                .findFirst().orElseThrow());
        Fx.waitFor("the waveform drawn", 5_000, () -> Fx.call(() -> !waveform.getPoints().isEmpty()));
        byte[] data = Fx.call(item::getData);
        assertFollowsTheLoudness(data);
        Fx.run(() -> {
            // At 10 ms a pixel the 2000 ms item is 200 pixels wide, one pixel for each waveform
            // value.
            pb.getTimelineEditor().getDurationView().setMillisPerPixel(10);
            pb.layout();
            double height = ((ItemView) waveform.getParent()).getHeight();
            assertEquals(2 * data.length, waveform.getPoints().size());
            for (int x = 0; x < data.length; x++) {
                assertEquals(x, waveform.getPoints().get(2 * x));
                // A value of 0 is drawn at the bottom of the view and 127 at its top: y equals
                // height times (1 minus value over 127).
                assertEquals(height * (1 - data[x] / 127.0), waveform.getPoints().get(2 * x + 1), 1e-9);
            }
        });
    }

    @Test
    void ofSixteenBitLittleEndianStereo() {
        // 16000 frames of 4 bytes each: two channels of two bytes.
        byte[] pcm = new byte[16000 * 4];
        for (int i = 0; i < 16000; i++) {
            // Only the left channel is filled, low byte first for little-endian; the right channel
            // stays zero.
            pcm[i * 4] = (byte) tone(i);
            pcm[i * 4 + 1] = (byte) (tone(i) >> 8);
        }
        // 8000 Hz, 16 bits, 2 channels, signed, little-endian.
        AudioFormat format = new AudioFormat(8000, 16, 2, true, false);
        // The stream's length is counted in frames, 16000 here.
        LowPassFilter filter = new LowPassFilter(new AudioInputStream(new ByteArrayInputStream(pcm), format, 16000));
        // run is called on this thread, so the result can be read as soon as it returns.
        filter.run();
        assertFollowsTheLoudness(filter._vladsBytes);
    }
}
