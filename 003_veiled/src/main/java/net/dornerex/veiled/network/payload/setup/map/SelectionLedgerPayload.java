/*
 * Groups the custom payload records used to discover and refresh a room's map-selection ledger. A
 * Discover carries a room epoch and a request id. Its Discovered reply embeds the whole Discover
 * and adds the ledger scope and a non-negative epoch. A Refresh names a scope and the epoch the
 * sender expects. Its RefreshResult embeds that Refresh and adds a status and the ledger's current
 * epoch, and its constructor rejects any status that contradicts the epoch pair. Every reader
 * builds its record through the constructor, so the same checks run on decoded packets.
 */
package net.dornerex.veiled.network.payload.setup.map;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Wire records for the map-selection ledger.
 */
public final class SelectionLedgerPayload {
    /**
     * Only serves as a namespace for the nested records, so it is never instantiated.
     */
    private SelectionLedgerPayload() {}

    /** Request to refresh the selection ledger from an expected epoch. */
    public record Refresh(UUID roomEpoch, UUID scope, long expectedEpoch, UUID refreshId)
            implements CustomPacketPayload {
        public static final Type<Refresh> TYPE = new Type<>(Veiled.id("refresh_map_selection_ledger"));
        /**
         * The reader consumes roomEpoch, scope, expectedEpoch and refreshId in exactly this write
         * order, so the two lambdas must change together.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Refresh> CODEC = StreamCodec.of(
                (buf, request) -> {
                    buf.writeUUID(request.roomEpoch());
                    buf.writeUUID(request.scope());
                    buf.writeVarLong(request.expectedEpoch());
                    buf.writeUUID(request.refreshId());
                },
                buf -> new Refresh(buf.readUUID(), buf.readUUID(), buf.readVarLong(), buf.readUUID()));

        public Refresh {
            Objects.requireNonNull(roomEpoch);
            Objects.requireNonNull(scope);
            Objects.requireNonNull(refreshId);
            // The reader builds the record through this constructor, so a packet carrying a
            // negative epoch fails during decode.
            if (expectedEpoch < 0L) throw new IllegalArgumentException("Negative selection ledger epoch");
        }

        @Override public Type<Refresh> type() { return TYPE; }
    }

    /** Outcome of a refresh request together with the ledger's current epoch. */
    public record RefreshResult(Refresh request, Status status, long currentEpoch)
            implements CustomPacketPayload {
        public static final Type<RefreshResult> TYPE = new Type<>(Veiled.id("refresh_map_selection_ledger_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RefreshResult> CODEC = StreamCodec.of(
                (buf, result) -> {
                    // The full request is echoed so the receiver gets refreshId back and can match
                    // the result to its request. Decoding it re-runs Refresh's own checks.
                    Refresh.CODEC.encode(buf, result.request());
                    buf.writeEnum(result.status());
                    buf.writeVarLong(result.currentEpoch());
                },
                buf -> new RefreshResult(Refresh.CODEC.decode(buf),
                        buf.readEnum(Status.class), buf.readVarLong()));

        public RefreshResult {
            Objects.requireNonNull(request);
            Objects.requireNonNull(status);
            long expected = request.expectedEpoch();
            // With expected 4, REFRESHED needs current 5, STALE_EPOCH accepts any non-negative
            // value except 4, and the other statuses need exactly 4 because the epoch did not
            // move. REFRESHED is refused at Long.MAX_VALUE because expected + 1 would wrap to
            // Long.MIN_VALUE.
            boolean valid = currentEpoch >= 0L && switch (status) {
                case REFRESHED -> expected != Long.MAX_VALUE && currentEpoch == expected + 1L;
                case STALE_EPOCH -> currentEpoch != expected;
                case STALE_SCOPE, BUSY, OPERATION_REUSED, EXHAUSTED -> currentEpoch == expected;
            };
            if (!valid) throw new IllegalArgumentException("Invalid selection ledger refresh result");
        }

        @Override public Type<RefreshResult> type() { return TYPE; }

        /**
         * writeEnum sends the ordinal, so reordering or inserting constants changes what existing
         * values mean on the wire.
         */
        public enum Status { REFRESHED, STALE_SCOPE, STALE_EPOCH, BUSY, OPERATION_REUSED, EXHAUSTED }
    }

    /** Reply to a discovery request carrying the ledger scope and epoch. */
    public record Discovered(Discover request, UUID scope, long epoch)
            implements CustomPacketPayload {
        public static final Type<Discovered> TYPE = new Type<>(Veiled.id("map_selection_ledger"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Discovered> CODEC = StreamCodec.of(
                (buf, reply) -> {
                    // The Discover is echoed so the reply can be paired with its requestId.
                    Discover.CODEC.encode(buf, reply.request());
                    buf.writeUUID(reply.scope());
                    buf.writeVarLong(reply.epoch());
                },
                buf -> new Discovered(Discover.CODEC.decode(buf), buf.readUUID(),
                        buf.readVarLong()));

        public Discovered {
            Objects.requireNonNull(request);
            Objects.requireNonNull(scope);
            if (epoch < 0L) throw new IllegalArgumentException("Negative selection ledger epoch");
        }

        @Override public Type<Discovered> type() { return TYPE; }
    }

    /** Request to discover the room's selection ledger. */
    public record Discover(UUID roomEpoch, UUID requestId) implements CustomPacketPayload {
        public static final Type<Discover> TYPE = new Type<>(Veiled.id("discover_map_selection_ledger"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Discover> CODEC = StreamCodec.of(
                (buf, request) -> {
                    buf.writeUUID(request.roomEpoch());
                    buf.writeUUID(request.requestId());
                },
                buf -> new Discover(buf.readUUID(), buf.readUUID()));

        public Discover {
            Objects.requireNonNull(roomEpoch);
            Objects.requireNonNull(requestId);
        }

        @Override public Type<Discover> type() { return TYPE; }
    }
}
