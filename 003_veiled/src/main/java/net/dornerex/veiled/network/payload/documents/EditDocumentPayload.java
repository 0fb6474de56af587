/*
 * Carries a text edit for one notebook page, tagged with match, request and notebook ids and a
 * revision. The codec writes the fields in declaration order with the text capped at 4096
 * characters, and the decoder reads them back in that order.
 */
package net.dornerex.veiled.network.payload.documents;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record EditDocumentPayload(UUID matchId, UUID requestId, UUID notebookId, int page, long revision,
                                  String text) implements CustomPacketPayload {
    public static final Type<EditDocumentPayload> TYPE = new Type<>(Veiled.id("edit_document"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EditDocumentPayload> CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUUID(v.matchId());
                buf.writeUUID(v.requestId());
                buf.writeUUID(v.notebookId());
                buf.writeVarInt(v.page());
                buf.writeVarLong(v.revision());
                buf.writeUtf(v.text(), 4096);
            },
            buf -> new EditDocumentPayload(buf.readUUID(), buf.readUUID(), buf.readUUID(), buf.readVarInt(),
                    buf.readVarLong(), buf.readUtf(4096)));

    /**
     * Shortcut constructor that draws a random request id, so each payload built this way carries
     * its own id.
     */
    public EditDocumentPayload(UUID matchId, UUID notebookId, int page, long revision, String text) {
        this(matchId, UUID.randomUUID(), notebookId, page, revision, text);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
