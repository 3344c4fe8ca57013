/*
 * Discovers receivers over UDP and streams encoded video to one of them over TCP. A single
 * discovery thread, started and stopped through setDiscoveryEnabled, parses announcements and
 * passes each to Listener.found. Each connect() creates a Link thread that does the HELLO
 * handshake and then moves frames from a bounded queue to the socket, while a reader thread waits
 * for key-frame requests. offer() and resetVideo() reach the current Link from the encoder thread
 * through the volatile link field. Ending a Link closes its socket, which unblocks all of its
 * threads, and the Link then reports one final state.
 */
package com.calvenex.camera;

import android.net.InetAddresses;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The phone's side of the link to the computer's receiver.
 *
 * <p>Protocol, all integers big-endian as written by DataOutputStream:
 * <ul>
 * <li>UDP {@link #DISCOVERY_PORT}, receiver to phone, one datagram per channel every second:
 * MAGIC, ANNOUNCE, name (UTF), channel (byte 1–4), initiator (boolean), available (boolean).
 * <li>TCP {@link #STREAM_PORT}, phone to receiver: MAGIC, HELLO, channel (byte); the receiver
 * answers one byte, ACCEPT or BUSY. After ACCEPT the phone sends FRAME, ptsUs (long), key
 * (boolean), length (int), Annex-B bytes; the receiver may send KEYFRAME (no body). Either side
 * ends the stream by closing the connection.
 * </ul>
 */
final class CameraTransport {
    /**
     * Both sides must use these ports and codes; MAGIC opens every datagram and the TCP handshake,
     * and datagrams without it are skipped.
     */
    static final int DISCOVERY_PORT = 39741;
    static final int STREAM_PORT = 39742;
    static final int MAGIC = 0x43414d31;
    static final int ANNOUNCE = 1;
    static final int HELLO = 2;
    static final int ACCEPT = 3;
    static final int BUSY = 4;
    static final int FRAME = 5;
    static final int KEYFRAME = 6;
    /**
     * Bounds the TCP connect and the wait for the handshake reply; streaming itself has no
     * timeout.
     */
    private static final int TIMEOUT_MS = 4_000;
    /**
     * Capacity in frames; when the socket falls this far behind, Link.offer drops the backlog and
     * waits for a key frame.
     */
    private static final int QUEUE = 8;

    interface Listener {
        /** Connection state; reason or label in Chinese. */
        void state(String label, boolean streaming);

        /** Asks the encoder for a key frame. */
        void keyframe();

        /** A receiver channel seen on the LAN. */
        void found(String address, String label, int channel, boolean initiator, boolean available);
    }

    private final Listener listener;
    /**
     * Non-null exactly while discovery is enabled, guarded by this object's lock.
     */
    private DatagramSocket discovery;
    /**
     * Volatile so offer() and resetVideo() can read it from the codec thread without the lock that
     * connect() and disconnect() take.
     */
    private volatile Link link;

    CameraTransport(Listener listener) { this.listener = listener; }

    /** Starts or stops listening for receiver announcements. */
    synchronized void setDiscoveryEnabled(boolean enabled) {
        // A call that matches the current state does nothing, so enabling twice never opens a
        // second socket.
        if (enabled == (discovery != null)) return;
        if (!enabled) {
            discovery.close();
            discovery = null;
            return;
        }
        try {
            // Created unbound so SO_REUSEADDR can be set before bind, which happens in listen() on
            // the new thread.
            final DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            discovery = socket;
            new Thread(() -> listen(socket), "transport-discovery").start();
        } catch (IOException ignored) {
            // Stays off; the next setDiscoveryEnabled(true) tries again.
        }
    }

    /** Starts connecting in the background; busy() is true from here on. */
    synchronized void connect(String host, int channel) {
        // Only numeric addresses pass, so no name lookup runs on the caller's thread; a name such
        // as "receiver.local" is rejected.
        if (!InetAddresses.isNumericAddress(host)) throw new IllegalArgumentException("请填写有效的电脑 IP 地址");
        if (channel < 1 || channel > 4) throw new IllegalArgumentException("通道应为 1 至 4");
        // The old link still reports its final state, but its finally block leaves link alone
        // because link no longer points to it.
        if (link != null) link.end("已断开连接");
        link = new Link(host, channel);
        link.start();
    }

    boolean busy() { return link != null; }

    /** Queues one access unit from the codec's output thread; never blocks. */
    void offer(byte[] frame, long ptsUs, boolean key) {
        // Read once into a local so a concurrent disconnect() cannot null the field between the
        // check and the call.
        final Link current = link;
        if (current != null) current.offer(frame, ptsUs, key);
    }

    /** Drops queued frames; sending resumes at the next key frame. */
    void resetVideo() {
        final Link current = link;
        if (current != null) current.reset();
    }

    /** Ends the connection or the attempt; its thread reports state(…, false). */
    synchronized void disconnect() {
        // Clearing link here makes busy() false at once, before the Link thread finishes and
        // reports.
        if (link == null) return;
        link.end("已断开连接");
        link = null;
    }

    void close() {
        // Each step takes this object's lock separately, and either may already be off.
        disconnect();
        setDiscoveryEnabled(false);
    }

    private void listen(DatagramSocket socket) {
        // One buffer serves every datagram; each is parsed only up to its own length, and longer
        // datagrams are cut to 512 bytes.
        final byte[] buffer = new byte[512];
        // Try-with-resources closes the socket when the loop ends, including when bind fails.
        try (socket) {
            socket.bind(new InetSocketAddress(DISCOVERY_PORT));
            while (true) {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                // Blocks until a datagram arrives; closing the socket in
                // setDiscoveryEnabled(false) makes this throw and ends the thread.
                socket.receive(packet);
                try {
                    final DataInputStream in = new DataInputStream(
                            new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                    // A short datagram throws EOFException here or on a later read and is skipped
                    // below, so only complete announcements reach the listener.
                    if (in.readInt() != MAGIC || in.readByte() != ANNOUNCE) continue;
                    final String name = in.readUTF();
                    final int channel = in.readByte();
                    final boolean initiator = in.readBoolean();
                    final boolean available = in.readBoolean();
                    // readByte is signed; values outside 1–4 are dropped, not reported.
                    if (channel < 1 || channel > 4) continue;
                    listener.found(packet.getAddress().getHostAddress(), name, channel, initiator, available);
                } catch (IOException ignored) {
                    // A malformed datagram is ignored.
                }
            }
        } catch (IOException ended) {
            // Closed by setDiscoveryEnabled(false); a port that could not be bound stays silent
            // until discovery is turned off and on again.
        }
    }

    private static final class Frame {
        final byte[] data;
        final long ptsUs;
        final boolean key;

        Frame(byte[] data, long ptsUs, boolean key) { this.data = data; this.ptsUs = ptsUs; this.key = key; }
    }

    /** One connection attempt and its stream; reports exactly one final state(…, false). */
    private final class Link extends Thread {
        private final String host;
        private final int channel;
        /**
         * Created unconnected so end() can close it at any time, which also makes a connect() in
         * progress fail.
         */
        private final Socket socket = new Socket();
        private final ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<>(QUEUE);
        /**
         * reason holds the first end() reason and is what the final state reports; streaming gates
         * offer(), waitKey holds frames back until a key frame, and asked records that one was
         * already requested.
         */
        private String reason;
        private boolean streaming;
        private boolean waitKey = true;
        private boolean asked;

        Link(String host, int channel) {
            super("transport-link");
            this.host = host;
            this.channel = channel;
        }

        @Override public void run() {
            // Separates failures before ACCEPT from those after it in the final message.
            boolean accepted = false;
            try {
                socket.connect(new InetSocketAddress(host, STREAM_PORT), TIMEOUT_MS);
                // Nagle's algorithm is off so each small flushed frame leaves at once.
                socket.setTcpNoDelay(true);
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out.writeInt(MAGIC);
                out.writeByte(HELLO);
                out.writeByte(channel);
                out.flush();
                // The timeout covers only the one-byte reply; resetting it to 0 lets the frame
                // loop and the reader block without limit.
                socket.setSoTimeout(TIMEOUT_MS);
                // A receiver that closes early raises EOFException here, reported as a failure to
                // connect because accepted is still false.
                final int reply = in.readByte();
                socket.setSoTimeout(0);
                if (reply != ACCEPT) {
                    // Any byte other than ACCEPT or BUSY counts as an incompatible receiver.
                    end(reply == BUSY ? "通道 " + channel + " 已被占用" : "接收端版本不兼容");
                    return;
                }
                // If end() ran during the handshake, reason is already set and no streaming state
                // is announced; the finally block still sends the final one.
                synchronized (this) {
                    if (reason != null) return;
                    streaming = accepted = true;
                }
                listener.state("正在传输 · 通道 " + channel, true);
                // The reader runs beside the frame loop and ignores bytes other than KEYFRAME.
                // When the socket closes it ends the link, which interrupts the blocked
                // queue.take() below.
                final Thread reader = new Thread(() -> {
                    try {
                        while (true) if (in.readByte() == KEYFRAME) listener.keyframe();
                    } catch (IOException e) {
                        end("接收端已断开");
                    }
                }, "transport-reader");
                reader.start();
                while (true) {
                    // Blocks until offer() queues a frame; an interrupt or a socket error leaves
                    // the loop through the catch blocks.
                    final Frame frame = queue.take();
                    // Type byte, pts, key flag, length, then the Annex-B bytes, flushed once per
                    // frame.
                    out.writeByte(FRAME);
                    out.writeLong(frame.ptsUs);
                    out.writeBoolean(frame.key);
                    out.writeInt(frame.data.length);
                    out.write(frame.data);
                    out.flush();
                }
            } catch (SocketTimeoutException e) {
                end("连接接收端超时");
            } catch (IOException | InterruptedException e) {
                end(accepted ? "连接已断开" : "无法连接接收端");
            } finally {
                // Records a reason only if none exists, and makes sure the socket is closed on
                // every exit path.
                end("连接已断开");
                synchronized (CameraTransport.this) {
                    // Clears the shared field only if no newer link has replaced this one.
                    if (link == this) link = null;
                }
                // The single final report, always with streaming false.
                listener.state(reason, false);
            }
        }

        /** Only the first reason counts; closing the socket wakes every blocked call. */
        void end(String why) {
            synchronized (this) {
                if (reason == null) reason = why;
                streaming = false;
            }
            try { socket.close(); } catch (IOException ignored) {}
            // The Link thread never interrupts itself, which would leave its own flag set; other
            // threads interrupt it to wake take().
            if (Thread.currentThread() != this) interrupt();
        }

        void offer(byte[] data, long ptsUs, boolean key) {
            // listener.keyframe() runs after the lock is released, never inside this Link's
            // monitor.
            boolean ask = false;
            synchronized (this) {
                if (!streaming) return;
                // Before the first key frame, deltas are dropped and one key frame is asked for;
                // two deltas in a row give one request, because the first sets asked.
                if (waitKey && !key) {
                    ask = !asked;
                    asked = true;
                } else {
                    waitKey = false;
                    // A full queue discards the backlog and this frame too, even a key frame, then
                    // asks for a key frame; asked is set so later deltas don't ask again.
                    if (!queue.offer(new Frame(data, ptsUs, key))) {
                        // Behind: drop everything up to the next key frame.
                        queue.clear();
                        waitKey = true;
                        asked = true;
                        ask = true;
                    }
                }
            }
            if (ask) listener.keyframe();
        }

        synchronized void reset() {
            // Unlike an overflow, asked is cleared, so the next delta requests a key frame again.
            queue.clear();
            waitKey = true;
            asked = false;
        }
    }
}
