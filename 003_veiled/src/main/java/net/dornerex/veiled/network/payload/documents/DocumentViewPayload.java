/*
 * Carries one notebook page as a document view, along with the request id, page id, revision,
 * attach and accept flags, the physical item id and a failure code. The codec writes every
 * component in declaration order, and the decoder reads them back in that same order.
 */
package net.dornerex.veiled.network.payload.documents;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DocumentViewPayload(UUID matchId, UUID requestId, UUID notebookId, UUID pageId, int page,
                                  long revision, String text, boolean attached, boolean accepted,
                                  UUID physicalItemId, Failure failure) implements CustomPacketPayload {
    public static final Type<DocumentViewPayload> TYPE = new Type<>(Veiled.id("document_view_v3"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DocumentViewPayload> CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUUID(v.matchId());
                buf.writeUUID(v.requestId());
                buf.writeUUID(v.notebookId());
                buf.writeUUID(v.pageId());
                buf.writeVarInt(v.page());
                buf.writeVarLong(v.revision());
                // Text is capped at 4096 characters on both sides, so a longer page can't be
                // encoded.
                buf.writeUtf(v.text(), 4096);
                buf.writeBoolean(v.attached());
                buf.writeBoolean(v.accepted());
                buf.writeUUID(v.physicalItemId());
                // writeUUID and writeEnum both dereference their argument, so every UUID and the
                // failure must be non-null; use NONE rather than null when nothing failed.
                buf.writeEnum(v.failure());
            },
            buf -> new DocumentViewPayload(buf.readUUID(), buf.readUUID(), buf.readUUID(), buf.readUUID(),
                    buf.readVarInt(), buf.readVarLong(), buf.readUtf(4096), buf.readBoolean(),
                    buf.readBoolean(), buf.readUUID(), buf.readEnum(Failure.class)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only ordinals travel on the wire, so reordering or inserting constants changes what an
     * existing value means to the receiving side.
     */
    public enum Failure {
        NONE, STALE_REVISION, REJECTED, SLOT_OCCUPIED, NOT_OWNER, INVALID_TARGET
    }
}
