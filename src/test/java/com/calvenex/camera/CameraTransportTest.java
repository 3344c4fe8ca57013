/*
 * Exercises CameraTransport against the Receiver from the test stubs, which listens on loopback
 * and writes one file per channel into a temporary folder. The test runs under Robolectric so the
 * android.net.InetAddresses check in connect() works off-device. Each Phone owns a transport,
 * records states as "streaming label" strings and counts key-frame requests. Callbacks arrive on
 * transport threads, so assertions poll through await(). One test covers argument checks, the busy
 * refusal and disconnecting; the other checks which frames reach the channel file.
 */
package com.calvenex.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Receiver;

/** Connection, refusal and key-frame rules of the transport against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
public final class CameraTransportTest {
    /**
     * A fresh directory per test, handed to the Receiver as its output folder.
     */
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    /** Records callbacks, which arrive on the transport's threads. */
    private static final class Phone implements CameraTransport.Listener {
        /**
         * Thread-safe collections, because state() and keyframe() run on the Link and reader
         * threads while the test thread reads them.
         */
        final List<String> states = new CopyOnWriteArrayList<>();
        final AtomicInteger keyframes = new AtomicInteger();
        final CameraTransport transport = new CameraTransport(this);

        @Override public void state(String label, boolean streaming) { states.add(streaming + " " + label); }
        @Override public void keyframe() { keyframes.incrementAndGet(); }
        @Override public void found(String address, String label, int channel, boolean initiator, boolean available) { }
    }

    @Test public void rejectsBadInputAndRefusesASecondPhoneOnABusyChannel() throws Exception {
        try (Receiver receiver = new Receiver("127.0.0.1", "test", folder.getRoot())) {
            Phone first = new Phone(), second = new Phone();
            // A non-numeric host and channels just outside 1–4 must each throw before any link
            // exists, which the next assertion confirms.
            for (Runnable bad : new Runnable[]{() -> first.transport.connect("receiver.local", 1),
                    () -> first.transport.connect("127.0.0.1", 0), () -> first.transport.connect("127.0.0.1", 5)}) {
                try { bad.run(); fail(); } catch (IllegalArgumentException expected) { assertFalse(expected.getMessage().isEmpty()); }
            }
            assertFalse(first.transport.busy());
            first.transport.connect("127.0.0.1", 2);
            assertTrue(first.transport.busy());
            // Waits for streaming, then for the key-frame request the Receiver sends at stream
            // start, before a second phone tries the same channel.
            await(() -> first.states.contains("true 正在传输 · 通道 2"));
            // The stand-in asks for a key frame as the stream starts.
            await(() -> first.keyframes.get() == 1);
            second.transport.connect("127.0.0.1", 2);
            // The refused link reports exactly one state, and busy() is already false by then
            // because the Link clears link before calling state().
            await(() -> !second.states.isEmpty());
            assertEquals(List.of("false 通道 2 已被占用"), second.states);
            assertFalse(second.transport.busy());
            assertTrue(first.transport.busy());
            // close() clears link synchronously, so busy() is false at once while the final state
            // arrives later from the Link thread.
            first.transport.close();
            assertFalse(first.transport.busy());
            await(() -> first.states.size() == 2);
            assertEquals("false 已断开连接", first.states.get(1));
        }
    }

    @Test public void streamStartsAtAKeyFrameAndReachesTheChannelFile() throws Exception {
        // delta is one unit behind a 4-byte start code and key is three such units; their bytes
        // are only compared, never parsed.
        byte[] delta = {0, 0, 0, 1, 0x41, 1}, key = {0, 0, 0, 1, 0x67, 2, 0, 0, 0, 1, 0x68, 3, 0, 0, 0, 1, 0x65, 4};
        Phone phone = new Phone();
        // Nothing is sent while not streaming.
        phone.transport.offer(key, 0, true);
        try (Receiver receiver = new Receiver("127.0.0.1", "test", folder.getRoot())) {
            phone.transport.connect("127.0.0.1", 3);
            await(() -> phone.states.contains("true 正在传输 · 通道 3") && phone.keyframes.get() == 1);
            // Frames before the first key frame are dropped, and one key frame is asked for.
            phone.transport.offer(delta, 1, false);
            phone.transport.offer(delta, 2, false);
            assertEquals(2, phone.keyframes.get());
            phone.transport.offer(key, 3, true);
            phone.transport.offer(delta, 4, false);
            File file = new File(folder.getRoot(), "channel-3.h264");
            // The file must hold exactly the key frame and then the last delta, byte for byte, so
            // frames arrive in order with nothing added.
            byte[] expected = ByteBuffer.allocate(key.length + delta.length).put(key).put(delta).array();
            await(() -> file.length() == expected.length);
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
            phone.transport.close();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to five seconds, then fails the test.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) fail("timed out");
            Thread.sleep(10);
        }
    }
}
