package com.renrerex.pb.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrerex.pb.model.AudioItem;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** An audio item's waveform: one second of silence, then one second of a loud tone. */
class WaveformTest {

    /** An audio item over raw PCM in the JSON's default format (8 kHz here, 8-bit signed mono). */
    static AudioItem audio(byte[] pcm) throws Exception {
        Fx.start();
        Path file = Files.createTempFile("voice", ".pcm");
        file.toFile().deleteOnExit();
        Files.write(file, pcm);
        return (AudioItem) MediaPlayerCacheTest.item(file, "Audio", "\"au\":\"FILE\",\"af_sr\":8000");
    }

    private static short tone(int i) {
        return (short) (i < 8000 ? 0 : 30000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
    }

    private static void assertFollowsTheLoudness(byte[] wave) {
        assertEquals(200, wave.length);
        assertEquals(0, wave[90]);
        assertTrue(wave[190] > 60 && wave[190] < 90, "level " + wave[190]);
        assertTrue(wave[100] < wave[150], "smoothed");
    }

    @Test
    void ofAnAudioItem() throws Exception {
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (tone(i) >> 8);
        }
        AudioItem item = audio(pcm);
        Fx.waitFor("waveform", 5_000, () -> Fx.call(item::getData) != null);
        assertFollowsTheLoudness(Fx.call(item::getData));
    }

    @Test
    void ofSixteenBitLittleEndianStereo() {
        byte[] pcm = new byte[16000 * 4];
        for (int i = 0; i < 16000; i++) {
            pcm[i * 4] = (byte) tone(i);
            pcm[i * 4 + 1] = (byte) (tone(i) >> 8);
        }
        AudioFormat format = new AudioFormat(8000, 16, 2, true, false);
        LowPassFilterTest filter = new LowPassFilterTest(new AudioInputStream(new ByteArrayInputStream(pcm), format, 16000));
        filter.run();
        assertFollowsTheLoudness(filter._vladsBytes);
    }
}
