package net.dornerex.veiled.hosting.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.dornerex.veiled.hosting.protocol.relay.RelayFrame;
import net.dornerex.veiled.hosting.protocol.session.Compatibility;
import net.dornerex.veiled.hosting.protocol.session.HostedSessionId;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;

/**
 * Byte codecs shared by the relay, LAN and admission messages. All numbers are big-endian.
 * <p>
 * A frame is one unsigned byte of kind, an unsigned 16-bit body length, then the body; bodies are
 * at most MAX_FRAME_BODY bytes. A text is an unsigned 16-bit byte length followed by that many
 * bytes of UTF-8; its maximum counts UTF-16 units, like the checks in the session records.
 */
public final class HostingProtocol {
	private static final int MAX_FRAME_BODY = 8_192;
	private static final String RELAY_CONTRACT = "veiled-relay-v4";

	private HostingProtocol() {
	}

	public static byte[] encode(IOWriter writer) throws IOException {
		var bytes = new ByteArrayOutputStream();
		try (var out = new DataOutputStream(bytes)) {
			writer.write(out);
		}
		return bytes.toByteArray();
	}

	public static void writeFrame(OutputStream output, int kind, byte[] body) throws IOException {
		if (kind < 0 || kind > 255 || body.length > MAX_FRAME_BODY) throw new IOException("Frame limit");
		// Header and body go out in one write, so concurrent writers cannot interleave inside a
		// frame.
		var frame = ByteBuffer.allocate(3 + body.length).put((byte) kind).putShort((short) body.length).put(body);
		output.write(frame.array());
		output.flush();
	}

	public static RelayFrame readFrame(InputStream input) throws IOException {
		var in = new DataInputStream(input);
		int kind = in.readUnsignedByte();
		int length = in.readUnsignedShort();
		if (length > MAX_FRAME_BODY) throw new IOException("Frame limit");
		var body = new byte[length];
		in.readFully(body);
		return new RelayFrame(kind, body);
	}

	/** Rejects any byte left after a fully decoded message. */
	public static void end(DataInputStream in) throws IOException {
		if (in.read() != -1) throw new IOException("Trailing message bytes");
	}

	public static void uuid(DataOutput out, UUID value) throws IOException {
		out.writeLong(value.getMostSignificantBits());
		out.writeLong(value.getLeastSignificantBits());
	}

	public static UUID uuid(DataInput in) throws IOException {
		return new UUID(in.readLong(), in.readLong());
	}

	public static void session(DataOutput out, SessionKey key) throws IOException {
		uuid(out, key.id().value());
		out.writeLong(key.generation());
	}

	public static SessionKey session(DataInput in) throws IOException {
		var id = uuid(in);
		long generation = in.readLong();
		if (generation < 0) throw new IOException("Invalid session generation");
		return new SessionKey(new HostedSessionId(id), generation);
	}

	public static void text(DataOutput out, String value, int max) throws IOException {
		if (value.length() > max) throw new IOException("Text limit");
		byte[] bytes;
		try {
			// A strict encoder refuses unpaired surrogates instead of writing '?'.
			var encoded = StandardCharsets.UTF_8.newEncoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.encode(CharBuffer.wrap(value));
			bytes = new byte[encoded.remaining()];
			encoded.get(bytes);
		} catch (CharacterCodingException malformed) {
			throw new IOException("Invalid text", malformed);
		}
		if (bytes.length > 0xFFFF) throw new IOException("Text limit");
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	public static String text(DataInput in, int max) throws IOException {
		int length = in.readUnsignedShort();
		// No UTF-16 unit takes more than three UTF-8 bytes, so a longer length cannot fit max.
		if (length > max * 3) throw new IOException("Text limit");
		var bytes = new byte[length];
		in.readFully(bytes);
		String value;
		try {
			value = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException malformed) {
			throw new IOException("Invalid text", malformed);
		}
		if (value.length() > max) throw new IOException("Text limit");
		return value;
	}

	public static void compatibility(DataOutput out, Compatibility value) throws IOException {
		text(out, value.minecraftVersion(), 128);
		text(out, value.veiledWireContract(), 128);
		text(out, value.contentContract(), 128);
		text(out, value.voiceContract(), 128);
		text(out, value.relayContract(), 128);
	}

	public static Compatibility compatibility(DataInput in) throws IOException {
		try {
			return new Compatibility(text(in, 128), text(in, 128), text(in, 128), text(in, 128), text(in, 128));
		} catch (IllegalArgumentException invalid) {
			throw new IOException("Invalid compatibility", invalid);
		}
	}

	/**
	 * The contracts this build speaks on the given Minecraft version. The voice contract follows
	 * the voice envelope version, the relay contract the hello every relay client sends.
	 */
	public static Compatibility compatibility(String minecraftVersion) {
		return new Compatibility(minecraftVersion, "veiled-wire-v1", "veiled-content-v1", "veiled-voice-v3",
				RELAY_CONTRACT);
	}
}
