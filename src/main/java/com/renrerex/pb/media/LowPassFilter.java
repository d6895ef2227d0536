/*
 * Reads the whole stream once in run and decodes each frame's first-channel sample to a magnitude
 * from 0 to 1. Each magnitude goes through a one-pole low-pass filter, and the highest filtered
 * level in each 10 ms window becomes one byte. The array is assigned only at the end, so readers
 * see either the empty array or the full result. The stream is closed on every exit.
 */
package com.renrerex.pb.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * The waveform of a PCM audio stream: the loudness of its first channel, smoothed by a low-pass filter, one value
 * (0 to 127) per 10 ms in {@code _vladsBytes} after {@link #run()}.
 */
public class LowPassFilter {
    public static final int MILLIS_PER_VALUE = 10;
    private static final double CUTOFF_HZ = 20;

    private final AudioInputStream audio;
    public volatile byte[] _vladsBytes = new byte[0];

    public LowPassFilter(AudioInputStream audio) {
        this.audio = audio;
    }

    public void run() {
        AudioFormat format = audio.getFormat();
        int frameSize = format.getFrameSize();
        int sampleBytes = format.getSampleSizeInBits() / 8;
        boolean signed = format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED;
        // At 44100 frames/s this gives 44100*10/1000 = 441 frames per value; the minimum of 1
        // covers very low rates.
        int framesPerValue = Math.max(1, (int) (format.getFrameRate() * MILLIS_PER_VALUE / 1000));
        // Smoothing factor for a 20 Hz cutoff: at 44100 Hz, 1 - exp(-2π·20/44100) ≈ 0.00285.
        double alpha = 1 - Math.exp(-2 * Math.PI * CUTOFF_HZ / format.getFrameRate());
        // Full scale for the sample size, e.g. 1 << 15 = 32768 for 16 bits.
        double full = 1 << (sampleBytes * 8 - 1);
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        byte[] buf = new byte[frameSize * 4096];
        double level = 0;
        double peak = 0;
        int frames = 0;
        try (audio) {
            int read;
            int kept = 0;
            // New bytes land after the partial frame kept from the last read, so a frame split
            // across reads is decoded whole.
            while ((read = audio.read(buf, kept, buf.length - kept)) != -1) {
                int end = kept + read;
                int pos = 0;
                for (; pos + frameSize <= end; pos += frameSize) {
                    long sample = 0;
                    for (int i = 0; i < sampleBytes; i++) {
                        int b = buf[pos + (format.isBigEndian() ? i : sampleBytes - 1 - i)] & 0xff;
                        sample = (sample << 8) | b;
                    }
                    // Signed samples are sign-extended by shifting left then right, so a 16-bit
                    // 0xFFFF becomes -1. Unsigned samples are centred, so 0 becomes -32768.
                    sample = signed ? (sample << (64 - 8 * sampleBytes)) >> (64 - 8 * sampleBytes) : sample - (long) full;
                    level += alpha * (Math.abs(sample) / full - level);
                    peak = Math.max(peak, level);
                    if (++frames == framesPerValue) {
                        // A peak of 0.5 gives round(63.5) = 64.
                        values.write((int) Math.min(127, Math.round(peak * 127)));
                        frames = 0;
                        peak = 0;
                    }
                }
                kept = end - pos;
                System.arraycopy(buf, pos, buf, 0, kept);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A final window shorter than 10 ms still yields a value.
        if (frames > 0) {
            values.write((int) Math.min(127, Math.round(peak * 127)));
        }
        _vladsBytes = values.toByteArray();
    }
}
