// Stand-in for the jdrpc Discord IPC client's IPC connection (no registry serves it); written from this mod's callers.
package fun.crashsystem.jdrpc;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import com.google.gson.JsonObject;

import fun.crashsystem.jdrpc.activity.Activity;

/**
 * Talks to the local Discord client over its IPC socket (discord-ipc-0..9 in the runtime or temp
 * directory): a handshake, then one SET_ACTIVITY command per change. Frames are a little-endian
 * opcode and length followed by UTF-8 JSON.
 */
public final class DiscordIPC implements AutoCloseable {
    private static final int HANDSHAKE = 0;
    private static final int FRAME = 1;
    private static final int CLOSE = 2;

    private final DiscordIPCConfig config;
    private SocketChannel channel;

    private DiscordIPC(DiscordIPCConfig config) {
        this.config = config;
    }

    public static DiscordIPC create(DiscordIPCConfig config) {
        return new DiscordIPC(config);
    }

    public synchronized boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    /** Opens the first IPC socket that exists and sends the handshake; throws when Discord is not running. */
    public synchronized void connect() throws IOException {
        if (isConnected()) {
            return;
        }
        Path socket = findSocket();
        SocketChannel opened = SocketChannel.open(UnixDomainSocketAddress.of(socket));
        try {
            JsonObject handshake = new JsonObject();
            handshake.addProperty("v", 1);
            handshake.addProperty("client_id", Long.toString(config.clientId()));
            write(opened, HANDSHAKE, handshake);
            read(opened);
        } catch (IOException | RuntimeException failure) {
            opened.close();
            throw failure;
        }
        channel = opened;
    }

    public synchronized void setActivity(Activity activity) throws IOException {
        command(activity.toJson());
    }

    public synchronized void clearActivity() throws IOException {
        command(null);
    }

    private void command(JsonObject activity) throws IOException {
        if (!isConnected()) {
            if (!config.reconnect()) {
                throw new IOException("Discord IPC is not connected");
            }
            connect();
        }
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", activity);
        JsonObject payload = new JsonObject();
        payload.addProperty("cmd", "SET_ACTIVITY");
        payload.add("args", args);
        payload.addProperty("nonce", UUID.randomUUID().toString());
        try {
            write(channel, FRAME, payload);
            read(channel);
        } catch (IOException failure) {
            closeQuietly();
            throw failure;
        }
    }

    @Override
    public synchronized void close() {
        if (isConnected()) {
            try {
                write(channel, CLOSE, new JsonObject());
            } catch (IOException ignored) {
                // The socket is closed below either way.
            }
        }
        closeQuietly();
    }

    private void closeQuietly() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // Nothing more can be done with a socket that fails to close.
            }
            channel = null;
        }
    }

    private static Path findSocket() throws IOException {
        String directory = System.getenv("XDG_RUNTIME_DIR");
        if (directory == null) {
            directory = System.getProperty("java.io.tmpdir");
        }
        for (int index = 0; index < 10; index++) {
            Path candidate = Path.of(directory, "discord-ipc-" + index);
            if (Files.exists(candidate)) {
                return candidate;
            }
        }
        throw new IOException("No Discord IPC socket found in " + directory);
    }

    private static void write(SocketChannel channel, int opcode, JsonObject payload) throws IOException {
        byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(opcode).putInt(json.length).put(json).flip();
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    private static String read(SocketChannel channel) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        fill(channel, header);
        int opcode = header.getInt(0);
        int length = header.getInt(4);
        if (length < 0 || length > 1 << 20) {
            throw new IOException("Bad Discord IPC frame length " + length);
        }
        ByteBuffer body = ByteBuffer.allocate(length);
        fill(channel, body);
        String text = new String(body.array(), StandardCharsets.UTF_8);
        if (opcode == CLOSE) {
            throw new IOException("Discord closed the IPC connection: " + text);
        }
        return text;
    }

    private static void fill(SocketChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new IOException("Discord IPC connection closed");
            }
        }
    }
}
