/*
 * Describes a single lobby release browser request whose Action decides which optional fields must
 * be present. The constructor ties the fields to the action: page at least 1, non-negative
 * counters, an identity only for release-specific actions, an operation id only for reconcile
 * actions, and a stability value only for STABILITY. The writer emits a fixed field order with the
 * action as a one-byte tag. The reader first reads a header, maps the tag back to an Action, and
 * then reads the rest through the same constructor.
 */
package net.dornerex.veiled.network.payload.setup.room;

import io.netty.handler.codec.DecoderException;

import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.LobbyStability;
import net.dornerex.veiled.network.view.setup.room.LobbyReleasePage;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LobbyReleaseBrowserRequest(UUID roomEpoch, UUID requestId, Action action, int page,
        long inventoryGeneration, long selectionRevision,
        Optional<LobbyReleasePage.Identity> identity, long stabilityMillis,
        Optional<UUID> operationId) implements CustomPacketPayload {
    public static final Type<LobbyReleaseBrowserRequest> TYPE =
            new Type<>(Veiled.id("lobby_release_browser_request_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LobbyReleaseBrowserRequest> CODEC = StreamCodec.of(
            (buf, value) -> write(buf, value), buf -> read(buf));

    public LobbyReleaseBrowserRequest {
        // SELECT passes with an identity, no operation id and stabilityMillis 0.
        // RECONCILE_SELECTION passes only with an operation id and no identity. Any mismatch
        // throws, including in packets built while decoding.
        if (page < 1 || inventoryGeneration < 0L || selectionRevision < 0L
                || action.requiresRelease() != identity.isPresent()
                || action.requiresOperation() != operationId.isPresent()
                || (action == Action.STABILITY
                        ? !LobbyStability.valid(stabilityMillis) : stabilityMillis != 0L))
            throw new IllegalArgumentException("Invalid lobby release browser request");
    }

    private static void write(RegistryFriendlyByteBuf buf, LobbyReleaseBrowserRequest value) {
        // The action travels as its explicit tag, not its ordinal. Header.read reads it back as an
        // unsigned byte.
        buf.writeUUID(value.roomEpoch()); buf.writeUUID(value.requestId()); buf.writeByte(value.action().tag);
        buf.writeVarInt(value.page()); buf.writeVarLong(value.inventoryGeneration());
        buf.writeVarLong(value.selectionRevision());
        // writeNullable sends a presence flag before the value, so an empty Optional costs one
        // byte. The reader turns a null back into Optional.empty.
        buf.writeNullable(value.identity().orElse(null),
                (out, item) -> writeIdentity(out, item));
        // This value is always written. The constructor forces it to zero for every action except
        // STABILITY.
        buf.writeVarLong(value.stabilityMillis());
        buf.writeNullable(value.operationId().orElse(null), (out, item) -> out.writeUUID(item));
    }
    private static LobbyReleaseBrowserRequest read(RegistryFriendlyByteBuf buf) {
        var header = Header.read(buf);
        // Scans every Action for the decoded tag. A tag with no match falls through to the
        // DecoderException.
        for (Action action : Action.values()) {
            // Java evaluates constructor arguments left to right, so these reads happen in the
            // same order the writer used.
            if (action.tag == header.tag())
                return new LobbyReleaseBrowserRequest(header.roomEpoch(), header.requestId(), action,
                        buf.readVarInt(), buf.readVarLong(), buf.readVarLong(),
                        Optional.ofNullable(buf.readNullable(LobbyReleaseBrowserRequest::readIdentity)),
                        buf.readVarLong(), Optional.ofNullable(buf.readNullable(FriendlyByteBuf::readUUID)));
        }
        throw new DecoderException("Unknown lobby release browser action");
    }
    static void writeIdentity(FriendlyByteBuf buf, LobbyReleasePage.Identity identity) {
        // The length caps of 255 and 64 match readIdentity, so a string over either limit fails on
        // write or is refused on read.
        buf.writeUtf(identity.releaseId(), 255); buf.writeUtf(identity.digest(), 64);
    }
    static LobbyReleasePage.Identity readIdentity(FriendlyByteBuf buf) {
        return new LobbyReleasePage.Identity(buf.readUtf(255), buf.readUtf(64));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public enum Action {
        /**
         * Tags are fixed explicitly, so reordering the constants leaves the wire format unchanged,
         * but changing a tag breaks decoding of existing values.
         */
        PAGE(0), INSPECT(1), SELECT(2), RETIRE(3), REBUILD(4), DISABLE(5), CLEAR(6), STABILITY(7),
        RECONCILE_SELECTION(8), RECONCILE_RETIREMENT(9);
        final int tag;
        Action(int tag) { this.tag = tag; }
        public boolean requiresRelease() { return this == INSPECT || this == SELECT || this == RETIRE; }
        public boolean requiresOperation() {
            return this == RECONCILE_SELECTION || this == RECONCILE_RETIREMENT;
        }
    }
    /**
     * Holds the three fields that must be read before the action, and therefore the rest of the
     * layout, is known.
     */
    record Header(UUID roomEpoch, UUID requestId, int tag) {
        static Header read(FriendlyByteBuf buf) {
            return new Header(buf.readUUID(), buf.readUUID(), buf.readUnsignedByte());
        }
    }
}
