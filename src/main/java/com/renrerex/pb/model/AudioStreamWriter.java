/*
 * Copies audio from an AudioInputStream to a SourceDataLine in chunks, checking before each read
 * that the item's playback generation still equals the one captured at construction. Only a writer
 * that is still current drains the line and clears the shared playing flag, and the line is closed
 * on every exit.
 */
package com.renrerex.pb.model;

import com.renrerex.pb.media.MediaPlayerCache;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.SourceDataLine;

class AudioStreamWriter
        implements Runnable {

    final SourceDataLine _line;
    final AudioItem _item;
    final AudioFormat _format;
    final long _generation;
    final AudioInputStream _stream;

    byte[] _buf;
    int _bufLen;

    AudioStreamWriter(
            AudioItem item,
            AudioFormat format,
            long generation,
            AudioInputStream stream,
            SourceDataLine line) {
        _item = item;
        _format = format;
        _generation = generation;
        _stream = stream;
        _line = line;

        // The int cast applies to the sample rate alone and the division is integer, so 44100 Hz
        // with 4-byte frames gives 44100*4/8 = 22050 bytes per read, about an eighth of a second.
        _bufLen = (int) _format.getSampleRate() * _format.getFrameSize() / 8;
        _buf = new byte[_bufLen];
    }

    @Override
    public void run() {
        try {
            // Keep streaming only while the item has not been restarted or stopped
            for ( int numRead = 0;
                  (_item.playbackGeneration == _generation) &&
                          ((numRead = _stream.read(_buf, 0, _buf.length)) != -1);) {
                // A zero-byte read writes nothing but loops back, so the generation is checked
                // again before the next read.
                if (numRead <= 0) {
                    continue;
                }

                // Write to the SourceDataLine
                _line.write(_buf, 0, numRead);
            }

            // A superseded writer skips draining and leaves the flag alone, since a newer playback
            // now owns it.
            if (_item.playbackGeneration == _generation) {
                _line.drain();
                MediaPlayerCache.setAudioTrackPlaying(false);
            }
        } catch (IOException e) {
            System.err.println(ERROR_PREFIX + e);
            if (_item.playbackGeneration == _generation) {
                MediaPlayerCache.setAudioTrackPlaying(false);
            }
        } finally {
            _line.close();
        }
    }

    private final static String ERROR_PREFIX;

    static {
        ERROR_PREFIX = "".intern();
    }

}
