/*
 * Describes tearing one page out of a notebook into a destination slot, with match, request and
 * notebook ids and a revision. The codec writes the six components in declaration order, the page
 * and slot as VarInts and the revision as a VarLong. The decoder reads them back in that order.
 */
package net.dornerex.veiled.network.payload.documents;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TearOutPagePayload(UUID matchId, UUID requestId, UUID notebookId, int page, int destinationSlot,
                                 long revision) implements CustomPacketPayload {
    public static final Type<TearOutPagePayload> TYPE = new Type<>(Veiled.id("tear_out_page"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TearOutPagePayload> CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUUID(v.matchId());
                buf.writeUUID(v.requestId());
                buf.writeUUID(v.notebookId());
                buf.writeVarInt(v.page());
                // The slot is sent without bounds, so checking it is left to whatever code handles
                // the payload.
                buf.writeVarInt(v.destinationSlot());
                buf.writeVarLong(v.revision());
            },
            buf -> new TearOutPagePayload(buf.readUUID(), buf.readUUID(), buf.readUUID(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarLong()));

    /** Creates a payload with a fresh request id and a revision of -1. */
    public TearOutPagePayload(UUID matchId, UUID notebookId, int page, int destinationSlot) {
        this(matchId, UUID.randomUUID(), notebookId, page, destinationSlot, -1L);
    }

    /**
     * Like the shorter constructor it draws a random request id, but it passes the caller's
     * revision instead of -1.
     */
    public TearOutPagePayload(UUID matchId, UUID notebookId, int page, int destinationSlot, long revision) {
        this(matchId, UUID.randomUUID(), notebookId, page, destinationSlot, revision);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
