/*
 * Encodes and decodes relay control requests and replies. The record constructors hold all the
 * field limits, so building a record and decoding one enforce the same rules, and the decoders
 * turn the constructors' IllegalArgumentExceptions into IOExceptions. A successful reply travels
 * in a CONTROL_RESPONSE frame with a body, and a rejected one travels in a REJECT frame with a
 * code and retry delay instead.
 */
package net.dornerex.veiled.hosting.protocol.relay;

import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.hosting.protocol.HostingProtocol;

public final class RelayControlProtocol {
	/**
	 * Body cap in bytes, checked both when records are built and before a length-prefixed body is
	 * read from the wire.
	 */
	public static final int MAX_BODY = 8_064;
	public static final long MAX_RETRY_MILLIS = 60_000L;

	private RelayControlProtocol() {
	}

	public record Request(UUID requestId, UUID operationId, int operation, long ledgerEpoch, byte[] body) {
		/** Creates a request with a ledger epoch of zero. */
		public Request(UUID requestId, UUID operationId, int operation, byte[] body) {
			this(requestId, operationId, operation, 0L, body);
		}

		/**
		 * A null body fails at body.length with NullPointerException, and the clone keeps later
		 * changes to the caller's array out of the request.
		 */
		public Request {
			Objects.requireNonNull(requestId);
			Objects.requireNonNull(operationId);
			requireOperation(operation);
			if (ledgerEpoch < 0L || body.length > MAX_BODY) throw new IllegalArgumentException("Control body limit");
			body = body.clone();
		}

		public byte[] body() {
			return body.clone();
		}

		public RelayFrame frame() {
			return new RelayFrame(operation, body);
		}
	}

	public record Response(
			UUID requestId,
			UUID operationId,
			int operation,
			int kind,
			long ledgerEpoch,
			byte[] body,
			String rejection,
			long retryAfterMillis
	) {
		/** Creates a successful or rejected response with a ledger epoch of zero. */
		public Response(
				UUID requestId,
				UUID operationId,
				int operation,
				int kind,
				byte[] body,
				String rejection,
				long retryAfterMillis
		) {
			this(requestId, operationId, operation, kind, 0L, body, rejection, retryAfterMillis);
		}

		public Response {
			Objects.requireNonNull(requestId);
			Objects.requireNonNull(operationId);
			requireOperation(operation);
			if (ledgerEpoch < 0L
					|| body.length > MAX_BODY
					|| retryAfterMillis < 0L
					|| retryAfterMillis > MAX_RETRY_MILLIS) {
				throw new IllegalArgumentException("Control response limit");
			}
			if (rejection != null && !Set.of("rate_limited", "unavailable", "operation_reused",
					"refresh_required", "stale_ledger_epoch", "ledger_epoch_exhausted").contains(rejection)) {
				throw new IllegalArgumentException("Unknown relay rejection");
			}
			// Since && binds tighter than ||, a success must carry its operation's reply kind and
			// no retry delay, and a rejection must carry kind REJECT and an empty body; RESERVE,
			// for example, succeeds only with kind CREATED.
			if (rejection == null && (kind != responseKind(operation) || retryAfterMillis != 0L)
					|| rejection != null && (kind != RelayMessages.REJECT || body.length != 0)) {
				throw new IllegalArgumentException("Invalid control response");
			}
			body = body.clone();
		}

		public byte[] body() {
			return body.clone();
		}

		/**
		 * Takes ids, operation and epoch from the request and keeps the rest, and the constructor
		 * rechecks everything, so a success whose kind does not fit the request's operation
		 * throws.
		 */
		public Response forRequest(Request request) {
			return new Response(
					request.requestId(), request.operationId(), request.operation(), kind,
					request.ledgerEpoch(), body, rejection, retryAfterMillis
			);
		}
	}

	/**
	 * Any code outside the switch throws, and requireOperation uses that throw as its operation
	 * check.
	 */
	public static int responseKind(int operation) {
		return switch (operation) {
			case RelayMessages.CREATE, RelayMessages.RESERVE -> RelayMessages.CREATED;
			case RelayMessages.LOOKUP -> RelayMessages.FOUND;
			case RelayMessages.JOIN -> RelayMessages.GRANTED;
			case RelayMessages.REGENERATE -> RelayMessages.CODE;
			case RelayMessages.LOCK -> RelayMessages.LOCKED;
			case RelayMessages.UPDATE_ROOM_MAP -> RelayMessages.ROOM_MAP_UPDATED;
			case RelayMessages.REFRESH_CONTROL -> RelayMessages.CONTROL_REFRESHED;
			default -> throw new IllegalArgumentException("Unknown control operation");
		};
	}

	private static void requireOperation(int operation) {
		responseKind(operation);
	}

	/**
	 * Returns bytes rather than a frame, writing fields in the order decodeRequest reads them,
	 * with the operation as a single byte.
	 */
	public static byte[] encodeRequest(Request request) throws IOException {
		return HostingProtocol.encode(out -> {
			HostingProtocol.uuid(out, request.requestId());
			HostingProtocol.uuid(out, request.operationId());
			out.writeByte(request.operation());
			out.writeLong(request.ledgerEpoch());
			bytes(out, request.body());
		});
	}

	public static Request decodeRequest(RelayFrame frame) throws IOException {
		if (frame.kind() != RelayMessages.CONTROL_REQUEST) throw new IOException("Expected control request");
		try (var in = frame.input()) {
			var result = new Request(
					HostingProtocol.uuid(in), HostingProtocol.uuid(in), in.readUnsignedByte(),
					in.readLong(), bytes(in)
			);
			HostingProtocol.end(in);
			return result;
		} catch (IllegalArgumentException invalid) {
			throw new IOException("Invalid control request", invalid);
		}
	}

	public static RelayFrame encodeResponse(Response response) throws IOException {
		// The frame kind follows the rejection: null selects CONTROL_RESPONSE with a body,
		// otherwise REJECT with code and delay.
		int kind = response.rejection() == null ? RelayMessages.CONTROL_RESPONSE : RelayMessages.REJECT;
		return new RelayFrame(kind, HostingProtocol.encode(out -> {
			HostingProtocol.uuid(out, response.requestId());
			HostingProtocol.uuid(out, response.operationId());
			out.writeByte(response.operation());
			out.writeByte(response.kind());
			out.writeLong(response.ledgerEpoch());
			if (response.rejection() == null) bytes(out, response.body());
			else {
				HostingProtocol.text(out, response.rejection(), 64);
				out.writeLong(response.retryAfterMillis());
			}
		}));
	}

	public static Response decodeResponse(RelayFrame frame) throws IOException {
		if (frame.kind() != RelayMessages.CONTROL_RESPONSE && frame.kind() != RelayMessages.REJECT) {
			throw new IOException("Expected control response");
		}
		try (var in = frame.input()) {
			var request = HostingProtocol.uuid(in);
			var operation = HostingProtocol.uuid(in);
			int command = in.readUnsignedByte();
			int kind = in.readUnsignedByte();
			long epoch = in.readLong();
			// For REJECT frames the constructor then refuses unknown codes or a kind byte other
			// than REJECT.
			var result = frame.kind() == RelayMessages.REJECT
					? new Response(request, operation, command, kind, epoch, new byte[0], HostingProtocol.text(in, 64), in.readLong())
					: new Response(request, operation, command, kind, epoch, bytes(in), null, 0L);
			HostingProtocol.end(in);
			return result;
		} catch (IllegalArgumentException invalid) {
			throw new IOException("Invalid control response", invalid);
		}
	}

	private static void bytes(DataOutput out, byte[] body) throws IOException {
		out.writeInt(body.length);
		out.write(body);
	}

	private static byte[] bytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		// Checking against available() stops a forged length from reading past the frame: a length
		// of 100 with 40 bytes left fails here rather than returning a short array.
		if (length < 0 || length > MAX_BODY || length > in.available()) {
			throw new IOException("Control body limit");
		}
		return in.readNBytes(length);
	}
}
