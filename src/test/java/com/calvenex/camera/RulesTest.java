/*
 * Pins down, with JUnit, four rules of the camera app. They cover the ordered resolution and
 * frame-rate pairs tried when capture setup falls back, the choice of H.264 encoder profile from a
 * codec's supported list, and rewriting encoder output into start-code framing. The fourth is how
 * receiver announcements are merged per channel, sorted, labelled and aged out. Each test feeds
 * literal input straight into the rule and compares the exact result.
 */
package com.calvenex.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecProfileLevel;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

/** Capture fallback, encoder profile, Annex-B framing and receiver discovery rules. */
public final class RulesTest {
    /**
     * One second in the unit the directory's time arguments use here, so that the expiry checks
     * below can sit one unit either side of a boundary.
     */
    private static final long SECOND = 1_000_000_000L;

    @Test public void fallbackLowersFrameRateFirstAndTriesRememberedPairFirst() {
        // With no remembered pair (0, 0), the list starts at the request and drops the rate from
        // 60 to 30 before dropping the height from 1080 to 720; no pair above the request is ever
        // offered.
        assertArrayEquals(new int[][]{{1080, 60}, {1080, 30}, {720, 60}, {720, 30}},
                CaptureProfiles.remembered(1080, 60, 0, 0));
        assertArrayEquals(new int[][]{{1080, 30}, {720, 30}}, CaptureProfiles.remembered(1080, 30, 0, 0));
        assertArrayEquals(new int[][]{{720, 60}, {720, 30}}, CaptureProfiles.remembered(720, 60, 0, 0));
        assertArrayEquals(new int[][]{{720, 30}}, CaptureProfiles.remembered(720, 30, 0, 0));
        // A remembered 720/60 is one of the four choices for 1080/60, so it moves to the front and
        // the other three keep their order.
        assertArrayEquals(new int[][]{{720, 60}, {1080, 60}, {1080, 30}, {720, 30}},
                CaptureProfiles.remembered(1080, 60, 720, 60));
        // A remembered pair outside the choices changes nothing.
        assertArrayEquals(new int[][]{{720, 60}, {720, 30}}, CaptureProfiles.remembered(720, 60, 1080, 60));
        // 720/60 is not among the choices for 1080/30, because its 60 exceeds the requested rate,
        // so the list is unchanged.
        assertArrayEquals(new int[][]{{1080, 30}, {720, 30}}, CaptureProfiles.remembered(1080, 30, 720, 60));
    }

    /**
     * The array order does not matter; only High, Main and plain Baseline count, in that
     * preference.
     */
    @Test public void avcProfilePrefersHighThenMainThenBaseline() {
        assertEquals(CodecProfileLevel.AVCProfileHigh, CaptureProfiles.avcProfile(new int[]{
                CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCProfileMain}));
        // Constrained High is listed but Main wins, so the constrained variant does not count as
        // High.
        assertEquals(CodecProfileLevel.AVCProfileMain, CaptureProfiles.avcProfile(new int[]{
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedHigh}));
        assertEquals(CodecProfileLevel.AVCProfileBaseline, CaptureProfiles.avcProfile(new int[]{
                CodecProfileLevel.AVCProfileConstrainedBaseline, CodecProfileLevel.AVCProfileBaseline}));
        // A result of 0 means that no usable profile was found, whether the array is empty or
        // lists only unsupported profiles.
        assertEquals(0, CaptureProfiles.avcProfile(new int[]{CodecProfileLevel.AVCProfileExtended}));
        assertEquals(0, CaptureProfiles.avcProfile(new int[0]));
    }

    /**
     * Input that already starts with a three- or four-byte start code is returned as it is. Input
     * made of four-byte big-endian length prefixes has each length replaced by 0 0 0 1. Anything
     * else is wrapped whole behind one start code.
     */
    @Test public void annexBKeepsStartCodesReplacesLengthsAndWrapsTheRest() {
        byte[] four = {0, 0, 0, 1, 0x67, 1, 2};
        assertArrayEquals(four, Wire.annexB(ByteBuffer.wrap(four)));
        // Only the remaining bytes count.
        assertArrayEquals(new byte[]{0, 0, 1, 0x68}, Wire.annexB(ByteBuffer.wrap(new byte[]{9, 9, 0, 0, 1, 0x68}, 2, 4)));
        // Length 2 covers 0x65 9, then length 1 covers 0x41; both lengths fit exactly, so each
        // becomes a start code.
        ByteBuffer prefixed = ByteBuffer.wrap(new byte[]{0, 0, 0, 2, 0x65, 9, 0, 0, 0, 1, 0x41});
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 9, 0, 0, 0, 1, 0x41}, Wire.annexB(prefixed));
        // The source buffer's position is left where it was, so the caller can still read the same
        // bytes.
        assertEquals(0, prefixed.position());
        // Two bytes are too few to hold a length prefix, so they are treated as one unit and given
        // a start code.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 7}, Wire.annexB(ByteBuffer.wrap(new byte[]{0x65, 7})));
        // A length running past the end does not parse, so the bytes are one unit.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 0, 0, 9, 0x65}, Wire.annexB(ByteBuffer.wrap(new byte[]{0, 0, 0, 9, 0x65})));
        assertArrayEquals(new byte[]{1, 2, 3}, Wire.join(new byte[]{1}, new byte[]{2, 3}));
    }

    /**
     * Arguments in this test are address, name, channel, two flags and a time. A true first flag
     * gives the update-needed label and no click; a false second flag marks the channel as taken.
     */
    @Test public void directoryKeepsLatestPerChannelSortsAndExpires() {
        ReceiverDirectory directory = new ReceiverDirectory();
        directory.offer("127.0.0.2", "Study", 2, false, true, 0);
        // The 1-second offer for Study channel 2 replaces the one at 0, so that channel ends up
        // taken.
        directory.offer("127.0.0.2", "Study", 2, false, false, SECOND);
        directory.offer("127.0.0.3", "Hall", 1, true, true, SECOND);
        directory.offer("127.0.0.2", "Study", 1, false, true, 2 * SECOND);

        // The order is Hall before Study, and within Study channel 1 before channel 2.
        List<ReceiverDirectory.Entry> entries = directory.snapshot(4 * SECOND);
        assertEquals(3, entries.size());
        ReceiverDirectory.Entry hall = entries.get(0);
        ReceiverDirectory.Entry free = entries.get(1);
        ReceiverDirectory.Entry taken = entries.get(2);
        assertEquals("Hall · 通道 1 · 需更新", hall.label());
        assertFalse(hall.clickable());
        assertFalse(hall.busy());
        assertEquals("Study · 通道 1", free.label());
        assertTrue(free.clickable());
        assertEquals("Study · 通道 2 · 已占用", taken.label());
        assertTrue(taken.busy());
        assertFalse(taken.clickable());

        // At 4 seconds the entries last seen at 1 second are exactly 3 seconds old and still
        // listed; one unit later they are gone. Study channel 1, seen at 2 seconds, lasts until
        // just after 5 seconds.
        assertEquals(List.of(free), directory.snapshot(4 * SECOND + 1));
        assertTrue(directory.snapshot(5 * SECOND + 1).isEmpty());
    }
}
