package com.renrerex.pb.model;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;
import com.renrerex.pb.media.LowPassFilter;
import com.renrerex.pb.media.MediaPlayerCache;
import com.renrerex.pb.util.LoggingDomain;
import com.renrerex.pb.util.Util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A voice comment: raw PCM audio at its URL (JSON: au), in the format the JSON gives (af_*). While it plays, the
 * video's own sound is muted. Its waveform is computed in the background.
 */
public class AudioItem extends Item {

    private static AudioItem playing;

    private final String audioUrl;
    private final AudioFormat format;
    private final ObjectProperty<byte[]> data = new SimpleObjectProperty<>(this, "data");
    volatile long playbackGeneration;
    volatile boolean filterRunning;

    AudioItem(Track track, JsonItem json) {
        super(track, json);
        audioUrl = json.audioUrl;
        format = new AudioFormat(json.sampleRate, json.sampleSizeInBits, json.channels, json.signed, json.bigEndian);
        if (audioUrl != null) {
            filterRunning = true;
            Util.COMMON_EXECUTORS.submit(() -> {
                try {
                    new LowPassFilterDataThread(this, new LowPassFilter(open(0))).start();
                } catch (IOException e) {
                    filterRunning = false;
                    LoggingDomain.PLAYBACK.warning(audioUrl + ": " + e);
                }
            });
        }
    }

    /** The audio from ms into it. */
    private AudioInputStream open(long ms) throws IOException {
        InputStream in = new BufferedInputStream(new URL(audioUrl).openStream());
        long skip = (long) (ms / 1000.0 * format.getFrameRate()) * format.getFrameSize();
        while (skip > 0) {
            long skipped = in.skip(skip);
            if (skipped <= 0) {
                break;
            }
            skip -= skipped;
        }
        return new AudioInputStream(in, format, AudioSystem.NOT_SPECIFIED);
    }

    /** Plays the audio from ms into it, instead of any audio that plays. */
    public void play(long ms) throws LineUnavailableException {
        stopCurrentPlaying();
        if (audioUrl == null) {
            return;
        }
        long generation = ++playbackGeneration;
        AudioInputStream stream;
        try {
            stream = open(Math.max(0, ms));
        } catch (IOException e) {
            LoggingDomain.PLAYBACK.warning(audioUrl + ": " + e);
            return;
        }
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        line.open(format);
        line.start();
        synchronized (AudioItem.class) {
            playing = this;
        }
        MediaPlayerCache.setAudioTrackPlaying(true);
        Thread thread = new Thread(new AudioStreamWriter(this, format, generation, stream, line), "pb-audio");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops this audio if it plays. */
    void stop() {
        playbackGeneration++;
        synchronized (AudioItem.class) {
            if (playing != this) {
                return;
            }
            playing = null;
        }
        MediaPlayerCache.setAudioTrackPlaying(false);
    }

    public static void stopCurrentPlaying() {
        AudioItem item;
        synchronized (AudioItem.class) {
            item = playing;
        }
        if (item != null) {
            item.stop();
        }
    }

    /** This program records no audio (the host records voice comments), so playback always stops at the end. */
    public static boolean isRecording() {
        return false;
    }

    /** The waveform: one loudness value (0 to 127) per 10 ms. */
    void setData(byte[] waveform) {
        Platform.runLater(() -> data.set(waveform));
    }

    public byte[] getData() {
        return data.get();
    }

    public ObjectProperty<byte[]> dataProperty() {
        return data;
    }
}
