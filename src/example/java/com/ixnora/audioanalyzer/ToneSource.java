/*
 * Loops 16-bit samples into ShadowAudioRecord in place of a microphone. The samples come from a
 * one-second sine made by sine or from the data chunk of a WAV file read by wav, and are handed to
 * the constructor. readInShortArray copies them out as a ring and then sleeps for as long as they
 * last at 44100 Hz.
 */
package com.ixnora.audioanalyzer;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The microphone under Robolectric: plays a loop of 16-bit samples at 44100 Hz into
 * ShadowAudioRecord, at real-time pace, as a phone's microphone would deliver them.
 */
public class ToneSource implements ShadowAudioRecord.AudioRecordSource {

    public static final int SAMPLE_RATE = 44100;

    /**
     * Kept as given and must not be empty, since the modulo in readInShortArray divides by its
     * length.
     */
    private final short[] loop;
    private int pos;

    public ToneSource(short[] loop) {
        this.loop = loop;
    }

    /** A steady sine; one second long, so whole periods loop for whole-hertz frequencies. */
    public static short[] sine(double frequency, double amplitude) {
        // One second of samples: at 1000 Hz that is exactly 1000 periods, so the last sample leads
        // smoothly back into sample 0. The amplitude must stay within 32767, or the cast to short
        // wraps.
        short[] s = new short[SAMPLE_RATE];
        for (int i = 0; i < s.length; i++)
            s[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        return s;
    }

    /** The samples of a 16-bit mono PCM WAV file at 44100 Hz. */
    public static short[] wav(File file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the 12-byte RIFF header and lands on the first chunk, which starts with a 4-byte
        // ASCII id and a 4-byte size.
        b.position(12);
        while (b.remaining() >= 8) {
            String id = new String(new byte[]{b.get(), b.get(), b.get(), b.get()}, "US-ASCII");
            int size = b.getInt();
            if (id.equals("fmt ")) {
                // Absolute gets leave the position at the chunk body, so the skip below still
                // steps over the whole chunk.
                int format = b.getShort(b.position()), channels = b.getShort(b.position() + 2);
                int rate = b.getInt(b.position() + 4), bits = b.getShort(b.position() + 14);
                if (format != 1 || channels != 1 || rate != SAMPLE_RATE || bits != 16)
                    throw new IOException(file + " is not 16-bit mono PCM at 44100 Hz");
            } else if (id.equals("data")) {
                // The size is in bytes and is capped at what remains, so a cut-off file gives
                // fewer samples; the short view starts at the position and reads little-endian.
                short[] s = new short[Math.min(size, b.remaining()) / 2];
                b.asShortBuffer().get(s);
                return s;
            }
            // Chunks are padded to an even length: a size of 5 skips 6 bytes.
            b.position(b.position() + size + (size & 1));
        }
        throw new IOException(file + " has no data chunk");
    }

    @Override
    public int readInShortArray(short[] buf, int off, int len, boolean isBlocking) {
        // Guards pos in case reads come from more than one thread.
        synchronized (this) {
            for (int i = 0; i < len; i++) {
                buf[off + i] = loop[pos];
                pos = (pos + 1) % loop.length;
            }
        }
        try {
            // 4410 samples sleep 100 ms, so samples arrive at real-time pace; fractions of a
            // millisecond are dropped.
            Thread.sleep(len * 1000L / SAMPLE_RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return len;
    }
}
