package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stands in for the computer's receiver program, speaking the protocol described in
 * CameraTransport. It announces channels 1–4 every second, accepts one phone per channel, asks
 * for a key frame when a stream starts and appends each channel's access units to
 * channel-N.h264 in the output folder.
 *
 * <p>Run: {@code java stubs/Receiver.java ANNOUNCE_ADDRESS NAME OUTPUT_FOLDER}, e.g.
 * {@code java stubs/Receiver.java 127.0.0.1 test /tmp/out}.
 */
public final class Receiver implements AutoCloseable {
    // Kept in sync with CameraTransport.
    static final int DISCOVERY_PORT = 39741;
    static final int STREAM_PORT = 39742;
    static final int MAGIC = 0x43414d31;
    static final int ANNOUNCE = 1;
    static final int HELLO = 2;
    static final int ACCEPT = 3;
    static final int BUSY = 4;
    static final int FRAME = 5;
    static final int KEYFRAME = 6;

    private final InetAddress announce;
    private final String name;
    private final File folder;
    private final DatagramSocket announcer = new DatagramSocket();
    private final ServerSocket server = new ServerSocket();
    /** The phone streaming on each channel, by channel number; guarded by this. */
    private final Socket[] phones = new Socket[5];

    /** Starts announcing and accepting phones at once. */
    public Receiver(String announceAddress, String name, File folder) throws IOException {
        this.announce = InetAddress.getByName(announceAddress);
        this.name = name;
        this.folder = folder;
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建输出文件夹 " + folder);
        announcer.setBroadcast(true);
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(STREAM_PORT));
        new Thread(this::announceLoop, "receiver-announce").start();
        new Thread(this::acceptLoop, "receiver-accept").start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("用法：java stubs/Receiver.java 通告地址 名称 输出文件夹");
            System.exit(2);
        }
        new Receiver(args[0], args[1], new File(args[2]));
        System.out.println("接收端 " + args[1] + " 已启动，通告发往 " + args[0] + ":" + DISCOVERY_PORT
                + "，视频端口 " + STREAM_PORT);
    }

    /** Stops announcing and ends every connection. */
    @Override public void close() {
        announcer.close();
        try { server.close(); } catch (IOException ignored) {}
        synchronized (this) {
            for (Socket phone : phones) if (phone != null) try { phone.close(); } catch (IOException ignored) {}
        }
    }

    private void announceLoop() {
        try {
            while (true) {
                for (int channel = 1; channel <= 4; channel++) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final DataOutputStream out = new DataOutputStream(bytes);
                    out.writeInt(MAGIC);
                    out.writeByte(ANNOUNCE);
                    out.writeUTF(name);
                    out.writeByte(channel);
                    out.writeBoolean(false);
                    synchronized (this) { out.writeBoolean(phones[channel] == null); }
                    announcer.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), announce, DISCOVERY_PORT));
                }
                Thread.sleep(1_000);
            }
        } catch (IOException | InterruptedException ended) {
            // close() closed the socket.
        }
    }

    private void acceptLoop() {
        try {
            while (true) {
                final Socket phone = server.accept();
                new Thread(() -> serve(phone), "receiver-phone").start();
            }
        } catch (IOException ended) {
            // close() closed the server socket.
        }
    }

    private void serve(Socket phone) {
        final String address = phone.getInetAddress().getHostAddress();
        int channel = 0;
        boolean claimed = false;
        try (phone) {
            final DataInputStream in = new DataInputStream(new BufferedInputStream(phone.getInputStream()));
            final DataOutputStream out = new DataOutputStream(phone.getOutputStream());
            if (in.readInt() != MAGIC || in.readByte() != HELLO) return;
            channel = in.readByte();
            if (channel < 1 || channel > 4) return;
            synchronized (this) {
                if (phones[channel] == null) {
                    phones[channel] = phone;
                    claimed = true;
                }
            }
            if (!claimed) {
                out.writeByte(BUSY);
                out.flush();
                System.out.println("通道 " + channel + "：已占用，拒绝 " + address);
                return;
            }
            out.writeByte(ACCEPT);
            out.writeByte(KEYFRAME);
            out.flush();
            System.out.println("通道 " + channel + "：已连接 " + address);
            try (FileOutputStream file = new FileOutputStream(new File(folder, "channel-" + channel + ".h264"), true)) {
                while (true) {
                    if (in.readByte() != FRAME) throw new IOException("未知消息");
                    in.readLong();
                    final boolean key = in.readBoolean();
                    final byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    file.write(data);
                    if (key) System.out.println("通道 " + channel + "：关键帧 " + data.length + " 字节");
                }
            }
        } catch (IOException ended) {
            // The phone disconnected or close() ended the connection.
        } finally {
            if (claimed) {
                synchronized (this) { phones[channel] = null; }
                System.out.println("通道 " + channel + "：结束");
            }
        }
    }
}
