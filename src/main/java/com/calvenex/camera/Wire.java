/*
 * Turns codec output into Annex-B byte arrays. join concatenates two arrays into a new one, and
 * annexB copies a buffer's remaining bytes and returns them unchanged, with length prefixes
 * rewritten as start codes, or preceded by one start code.
 */
package com.calvenex.camera;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Byte helpers that turn encoder output into an Annex-B H.264 stream. */
final class Wire {
    /**
     * The 4-byte start code put in front when the whole buffer becomes one NAL unit.
     */
    private static final byte[] START = {0, 0, 0, 1};

    private Wire() { }

    /** The two arrays, one after the other. */
    static byte[] join(byte[] first, byte[] second) {
        // A new array of the combined length; neither input is changed.
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * The buffer's remaining bytes in Annex-B form, read through a duplicate so the caller's
     * position stays put. Data already starting with a start code is kept; 4-byte length
     * prefixes are replaced by start codes; anything else becomes one NAL unit.
     */
    static byte[] annexB(ByteBuffer buffer) {
        ByteBuffer view = buffer.duplicate();
        byte[] data = new byte[view.remaining()];
        view.get(data);
        // Both the 3-byte and 4-byte start codes are recognised at the front.
        if (data.length >= 3 && data[0] == 0 && data[1] == 0
                && (data[2] == 1 || data.length >= 4 && data[2] == 0 && data[3] == 1)) return data;
        ByteBuffer units = ByteBuffer.wrap(data);
        int offset = 0;
        // This pass only validates, walking 4-byte big-endian lengths and stopping at a zero,
        // negative or overrunning one; e.g. {0,0,0,2,a,b} reaches offset 6, the full length.
        while (offset + 4 <= data.length) {
            int length = units.getInt(offset);
            if (length <= 0 || length > data.length - offset - 4) break;
            offset += 4 + length;
        }
        // Leftover bytes mean the data is not purely length-prefixed, so it gets one start code in
        // front; a 1–3 byte buffer always lands here.
        if (offset != data.length) return join(START, data);
        // Start codes are as long as the prefixes, so they are written in place.
        for (offset = 0; offset < data.length; ) {
            // The lengths were validated above, so reading each before overwriting it with 1 walks
            // the same units; {0,0,0,2,a,b} becomes {0,0,0,1,a,b}.
            int length = units.getInt(offset);
            units.putInt(offset, 1);
            offset += 4 + length;
        }
        // The rewrite touches only the local copy, so the caller's buffer is unchanged; an empty
        // buffer passes both loops and returns an empty array.
        return data;
    }
}
