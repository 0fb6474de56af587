/*
 * Serves paged match history to single players over three stream kinds: the player's own knowledge
 * deliveries, public actions and public declarations. prepare builds a head for the current source
 * revision and holds it as pending until announced confirms it, and only then can read serve pages
 * from it. read pins the announced revision and walks rows past a per-stream position, packing
 * them into pages of at most 65536 bytes and splitting a single oversized row into fragments;
 * cursors chain the pages, and a continuation token from a completed read lets a later read fetch
 * only what changed since. Per-player state is keyed by UUID but tied to the exact ServerPlayer
 * object, and knowledge history is pruned down to the oldest revision a stream still needs.
 */
package net.dornerex.veiled.server.connection.history;

import com.google.common.hash.Hashing;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeDeliveryHistory;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.codec.gameplay.KnowledgeViewCodec;
import net.dornerex.veiled.network.codec.gameplay.PlayerGameViewCodec;
import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.history.HistoryPagePayload;
import net.dornerex.veiled.network.history.HistoryRequestPayload;
import net.dornerex.veiled.network.projection.gameplay.PlayerViewService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public final class MatchHistoryReader {

	private final GameSession session;
	private final Map<UUID, Connection> connections = new HashMap<>();
	/**
	 * Admission budget shared by every player: at most 16 reads are admitted per server tick, and
	 * the Long.MIN_VALUE start makes the first read reset the count.
	 */
	private long sampledTick = Long.MIN_VALUE;
	private int admitted;

	public MatchHistoryReader(GameSession session) {this.session = session;}

	public HistoryHead prepare(ServerPlayer player, HistoryHead.Kind kind) {
		// A stored connection whose owner is a different ServerPlayer object is replaced, together
		// with all its streams and alias secrets.
		var state = connections.compute(player.getUUID(), (uuid, existing) -> existing != null && existing.owner == player ? existing : new Connection(player));
		var stream = state.streams.computeIfAbsent(kind, ignored -> new StreamState());
		var revision = sourceRevision(player, kind);
		// If the source has not changed since the confirmed head, the same head is returned again.
		if (stream.announced != null && stream.announced.sourceRevision == revision)
			return stream.announced.head;
		// The first head gets a random stream id at revision 1; later heads keep that id and bump
		// the revision, e.g. 4 becomes 5, and incrementExact throws rather than wrapping.
		var old = stream.announced == null ? new HistoryHead(UUID.randomUUID(), kind, 1L) :
				new HistoryHead(stream.announced.head.streamId(), kind, Math.incrementExact(stream.announced.head.revision()));
		stream.pending = new Publication(old, revision);
		return old;
	}

	public void announced(ServerPlayer player, HistoryHead head) {
		var stream = stream(player, head.kind());
		// Only a confirmation equal to the pending head promotes it; a stale or unknown one is
		// ignored and reads keep using the older announced head.
		if (stream == null || stream.pending == null || !stream.pending.head.equals(head)) return;
		stream.announced = stream.pending;
		stream.pending = null;
		// Promotion raises the announced revision, so the prune floor may rise too.
		if (head.kind() == HistoryHead.Kind.KNOWLEDGE) pruneKnowledge(player, stream);
	}

	/**
	 * Removing the connection discards every stream, so the next prepare issues new stream ids and
	 * secrets.
	 */
	public void forget(UUID player) {connections.remove(player);}

	public HistoryPagePayload read(ServerPlayer player, HistoryRequestPayload request) {
		var stream = stream(player, request.head().kind());
		// Wrong match, unknown stream or nothing announced yet all tell the client to start over.
		if (!request.matchId().equals(session.matchId().value()) || stream == null || stream.announced == null)
			return reply(request, null, HistoryPagePayload.Status.RESET_REQUIRED, null, new byte[0]);
		var now = player.level().getServer().getTickCount();
		// An exact repeat of the last request before expiry gets the cached reply without using
		// the tick budget or moving the stream.
		if (now < stream.expiresAt && request.equals(stream.lastRequest)) return stream.lastResponse;
		if (sampledTick != now) {
			sampledTick = now;
			admitted = 0;
		}
		if (admitted >= 16) return reply(request, null, HistoryPagePayload.Status.BUSY, null, new byte[0]);
		admitted++;
		if (request.cursor() == null) {
			// A read without a cursor starts fresh and must name the current announced head.
			if (!request.head().equals(stream.announced.head)) return reply(request, null, HistoryPagePayload.Status.RESET_REQUIRED, null, new byte[0]);
			var basis = 0L;
			// A continuation token from the last COMPLETE page turns this into a read starting at
			// that completed revision; a mismatched token or a dropped completed base forces a
			// reset.
			if (request.continuation() != null) {
				if (!request.continuation().equals(stream.continuation) || stream.completed == null)
					return reply(request, null, HistoryPagePayload.Status.RESET_REQUIRED, null, new byte[0]);
				basis = stream.completed.sourceRevision();
			}
			// The read walks this pinned publication, so later prepare or announced calls do not
			// shift what it covers.
			stream.pinned = stream.announced;
			stream.fromRevision = basis;
			stream.after = basis;
			stream.fragment = null;
		} else if (stream.pinned == null || now >= stream.expiresAt || request.continuation() != null ||
		           !request.head().equals(stream.pinned.head) || !request.cursor().equals(stream.cursor))
			return reply(request, null, HistoryPagePayload.Status.RESET_REQUIRED, null, new byte[0]);
		// Each served page puts expiry 200 ticks past now; a cursor request arriving later, or
		// with a head or cursor other than the pinned ones, is reset by the check above.
		stream.expiresAt = now + 200L;
		var response = encode(player, request, stream);
		stream.lastRequest = request;
		stream.lastResponse = response;
		stream.cursor = response.nextCursor();
		// Only a COMPLETE page records the pinned publication as the base for a later
		// continuation.
		if (response.status() == HistoryPagePayload.Status.COMPLETE) {
			stream.completed = stream.pinned;
			stream.continuation = response.continuation();
		}
		// A null next cursor, as on COMPLETE or ENTRY_TOO_LARGE, ends the read.
		if (stream.cursor == null) {
			stream.pinned = null;
			stream.fragment = null;
		}
		if (request.head().kind() == HistoryHead.Kind.KNOWLEDGE) pruneKnowledge(player, stream);
		return response;
	}

	private HistoryPagePayload encode(ServerPlayer player, HistoryRequestPayload request, StreamState stream) {
		if (stream.fragment != null) return fragment(request, stream);
		// Netty throws once a buffer would pass its max capacity, so a row over 524288 bytes lands
		// in the catch below.
		var out = Unpooled.buffer(256, 65536);
		var row = Unpooled.buffer(256, 524288);
		try {
			var body = new RegistryFriendlyByteBuf(out, player.registryAccess());
			var one = new RegistryFriendlyByteBuf(row, player.registryAccess());
			// Placeholder for the entry count, filled in by data.
			body.writeInt(0);
			var entries = 0;
			var scanned = 0;
			// Stopping at 256 scanned rows as well as 64 entries lets long runs of rows that write
			// nothing still end in a MORE page.
			while (scanned < 256 && entries < 64) {
				one.clear();
				long next;
				try {
					next = nextRow(player, stream, one);
				} catch (IllegalArgumentException | IndexOutOfBoundsException | EncoderException tooLarge) {
					// A row that cannot be encoded fails the read only when it would be first on
					// the page; otherwise the page ships and, as after was not advanced, the row
					// is tried again first on the next page.
					if (entries == 0) return reply(request, null, HistoryPagePayload.Status.ENTRY_TOO_LARGE, null, new byte[0]);
					break;
				}
				// Zero marks the end of the source; the last page still carries the entries
				// gathered so far.
				if (next == 0L) return data(request, null, HistoryPagePayload.Status.COMPLETE, body, entries);
				// The free space counts the 4-byte count header already written; a row that does
				// not fit waits for the next page unless it is the first.
				if (one.readableBytes() > 65536 - body.writerIndex()) {
					if (entries > 0) break;
					// A single row too large for one page is sent as a series of fragments
					stream.fragment = new Fragment(next, one);
					return fragment(request, stream);
				}
				// Empty rows are not counted but still move the position on.
				if (one.isReadable()) {
					body.writeBytes(one);
					entries++;
				}
				stream.after = next;
				scanned++;
			}
			return data(request, UUID.randomUUID(), HistoryPagePayload.Status.MORE, body, entries);
		} finally {
			// Both buffers are released on every exit, so data and the Fragment constructor copy
			// bytes into arrays first.
			row.release();
			out.release();
		}
	}

	private static HistoryPagePayload fragment(HistoryRequestPayload request, StreamState stream) {
		var fragment = stream.fragment;
		// 65480 payload bytes plus the 56-byte header fill exactly 65536; a 150000-byte row goes
		// out as 65480, 65480 and 19040 bytes.
		var length = Math.min(65480, fragment.encoded.length - fragment.offset);
		// Header: fragment id (16), total length (4), offset (4), SHA-256 digest (32)
		var body = ByteBuffer.allocate(56 + length);
		body.putLong(fragment.id.getMostSignificantBits()).putLong(fragment.id.getLeastSignificantBits());
		body.putInt(fragment.encoded.length).putInt(fragment.offset).put(fragment.digest);
		body.put(fragment.encoded, fragment.offset, length);
		fragment.offset += length;
		// Only after the last piece does the stream position move past this row.
		if (fragment.offset == fragment.encoded.length) {
			stream.after = fragment.entry;
			stream.fragment = null;
		}
		return reply(request, UUID.randomUUID(),
				HistoryPagePayload.Status.FRAGMENT, null, body.array());
	}

	/**
	 * Writes at most one row into row and returns the position to resume after, or 0 once the
	 * source is exhausted.
	 */
	private long nextRow(ServerPlayer player, StreamState stream, RegistryFriendlyByteBuf row) {
		var pinned = stream.pinned.sourceRevision;
		var after = stream.after;
		return switch (stream.pinned.head.kind()) {
			case KNOWLEDGE -> {
				var history = session.player(player.getUUID()).knowledge().history();
				// A positive fromRevision means a continuation read that emits changes since that
				// revision rather than a full listing.
				if (stream.fromRevision > 0L) yield nextKnowledgeChange(stream, row, history, pinned, after);
				var next = history.nextRowAfter(after, pinned);
				if (next == null) yield 0L;
				// Rows not visible at the pinned revision write nothing but still advance the
				// position.
				if (next.visibleAt(pinned)) {
					// Same removal and addition flags as change rows, here always a plain
					// addition.
					row.writeBoolean(false);
					row.writeBoolean(true);
					writeKnowledgeRow(stream, row, next);
				}
				yield next.id();
			}
			case PUBLIC_ACTIONS -> {
				// Positions for public kinds step by one: with pinned 10 and after 7 one entry is
				// fetched and 8 returned, and at 10 the walk ends.
				if (after >= pinned) yield 0L;
				var action = session.ledger().publicActionsAfter((int) after, (int) pinned, 1).getFirst();
				PlayerGameViewCodec.publicAction(row, PlayerViewService.publicActionView(action));
				yield after + 1L;
			}
			case PUBLIC_DECLARATIONS -> {
				if (after >= pinned) yield 0L;
				var declaration = session.ledger().publicDeclarationsAfter((int) after, (int) pinned, 1).getFirst();
				PlayerGameViewCodec.publicDeclaration(row, declaration);
				yield after + 1L;
			}
		};
	}

	private static long nextKnowledgeChange(
			StreamState stream,
			RegistryFriendlyByteBuf row,
			KnowledgeDeliveryHistory history,
			long pinned,
			long after) {
		var change = history.nextEndpointChangeAfter(stream.fromRevision, after, pinned);
		if (change == null) return 0L;
		var removal = change.removedId() != null;
		var addition = change.added() != null;
		// A change with neither side writes nothing, yet its revision still becomes the new
		// position.
		if (removal || addition) {
			row.writeBoolean(removal);
			if (removal) row.writeUUID(alias(stream.secret, change.removedId()));
			row.writeBoolean(addition);
			if (addition) writeKnowledgeRow(stream, row, change.added());
		}
		return change.revision();
	}

	private static void writeKnowledgeRow(StreamState stream, RegistryFriendlyByteBuf buffer, KnowledgeDeliveryHistory.Row row) {
		buffer.writeUUID(alias(stream.secret, row.id()));
		KnowledgeViewCodec.CODEC.encode(buffer, PlayerViewService.knowledgeView(row.value()));
	}

	// Derives a per-stream opaque id so clients never see internal row ids
	private static UUID alias(UUID secret, long entry) {
		// Hashing the secret with the entry gives the same alias for a row while this StreamState
		// lives, so a later removal matches the alias sent when the row was added.
		return UUID.nameUUIDFromBytes(ByteBuffer.allocate(24)
				.putLong(secret.getMostSignificantBits()).putLong(secret.getLeastSignificantBits()).putLong(entry).array());
	}

	private static HistoryPagePayload data(
			HistoryRequestPayload request, UUID cursor, HistoryPagePayload.Status status,
			RegistryFriendlyByteBuf body, int entries) {
		// Overwrites the count placeholder before copying the body; COMPLETE pages also get a
		// fresh continuation token.
		body.setInt(0, entries);
		var bytes = new byte[body.readableBytes()];
		body.readBytes(bytes);
		return reply(request, cursor, status, status == HistoryPagePayload.Status.COMPLETE ? UUID.randomUUID() : null, bytes);
	}

	private static HistoryPagePayload reply(
			HistoryRequestPayload request, UUID cursor, HistoryPagePayload.Status status,
			UUID continuation, byte[] body) {
		return new HistoryPagePayload(request.matchId(), request.head(), request.requestId(), cursor, status, continuation, body);
	}

	private StreamState stream(ServerPlayer player, HistoryHead.Kind kind) {
		var state = connections.get(player.getUUID());
		// A connection left by an earlier ServerPlayer object yields null, which callers treat as
		// no stream.
		return state != null && state.owner == player ? state.streams.get(kind) : null;
	}

	private long sourceRevision(ServerPlayer player, HistoryHead.Kind kind) {
		return switch (kind) {
			case KNOWLEDGE -> session.player(player.getUUID()).knowledge().history().revision();
			case PUBLIC_ACTIONS -> session.ledger().publicActionRevision();
			case PUBLIC_DECLARATIONS -> session.ledger().publicDeclarationRevision();
		};
	}

	private void pruneKnowledge(ServerPlayer player, StreamState stream) {
		var history = session.player(player.getUUID()).knowledge().history();
		// Bases more than 32 revisions behind announced are abandoned: announced 100 gives
		// hardFloor 68, so a completed base at 60 is dropped and the next continuation read
		// resets.
		var hardFloor = Math.max(0L, stream.announced.sourceRevision - 32L);
		if (stream.completed != null && stream.completed.sourceRevision < hardFloor) {
			stream.completed = null;
			stream.continuation = null;
		}
		// An in-flight read whose pin or delta base fell below hardFloor, or whose expiry has
		// passed, is discarded with its cursor, cached reply and fragment.
		if (stream.pinned != null && (stream.pinned.sourceRevision < hardFloor ||
		                              stream.fromRevision > 0L && stream.fromRevision < hardFloor ||
		                              player.level().getServer().getTickCount() >= stream.expiresAt)) {
			stream.pinned = null;
			stream.cursor = null;
			stream.lastRequest = null;
			stream.lastResponse = null;
			stream.fragment = null;
		}
		// With announced 100, completed 90, pinned 95 and fromRevision 90, floor is 90 and history
		// is pruned through 90.
		var floor = stream.announced.sourceRevision;
		if (stream.completed != null) floor = Math.min(floor, stream.completed.sourceRevision);
		if (stream.pinned != null) {
			floor = Math.min(floor, stream.pinned.sourceRevision);
			if (stream.fromRevision > 0L) floor = Math.min(floor, stream.fromRevision);
		}
		history.pruneRetiredThrough(floor);
		history.pruneChangesThrough(floor);
	}

	/**
	 * Head paired with the source revision it was built from.
	 */
	private record Publication(HistoryHead head, long sourceRevision) {}

	/**
	 * Owner is compared by identity to tell one login from the next.
	 */
	private record Connection(ServerPlayer owner, EnumMap<HistoryHead.Kind, StreamState> streams) {
		Connection(ServerPlayer owner) {this(owner, new EnumMap<>(HistoryHead.Kind.class));}
	}

	private static final class StreamState {
		private final UUID secret = UUID.randomUUID();
		private Publication announced;
		/**
		 * Head returned by prepare but not yet confirmed by announced.
		 */
		private Publication pending;
		private Publication pinned;
		/**
		 * Zero for a full listing, otherwise the revision a continuation read starts from.
		 */
		private long fromRevision;
		private Publication completed;
		private UUID continuation;
		private UUID cursor;
		/**
		 * Last emitted row id, ledger position or change revision, depending on kind and mode.
		 */
		private long after;
		private long expiresAt;
		private HistoryRequestPayload lastRequest;
		private HistoryPagePayload lastResponse;
		private Fragment fragment;
	}

	private static final class Fragment {
		private final UUID id = UUID.randomUUID();
		private final long entry;
		private final byte[] encoded;
		/**
		 * SHA-256 of the whole row, sent with every piece so the client can check the joined
		 * bytes.
		 */
		private final byte[] digest;
		private int offset;

		Fragment(long entry, RegistryFriendlyByteBuf row) {
			this.entry = entry;
			this.encoded = new byte[row.readableBytes()];
			row.readBytes(encoded);
			digest = Hashing.sha256().hashBytes(encoded).asBytes();
		}
	}
}
