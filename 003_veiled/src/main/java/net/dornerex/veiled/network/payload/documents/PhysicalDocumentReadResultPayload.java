/*
 * Answers a physical document read with either a document snapshot or a rejection, keyed by the
 * request id. On the wire the request id comes first, then a boolean tag. A true tag is followed
 * by the match id and the snapshot's fields; a false tag is followed by the rejection's ordinal.
 * write and read must keep this layout in step, and the sealed Result type limits the outcome to
 * the Success record or a Rejection constant.
 */
package net.dornerex.veiled.network.payload.documents;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.items.document.DocumentReadService;
import net.dornerex.veiled.game.items.document.DocumentRecord;
import net.dornerex.veiled.network.codec.common.BoundedCodecPrimitives;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PhysicalDocumentReadResultPayload(UUID requestId,
                                                Result result) implements CustomPacketPayload {
    public static final Type<PhysicalDocumentReadResultPayload> TYPE = new Type<>(
            Veiled.id("physical_document_read_result_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PhysicalDocumentReadResultPayload> CODEC = StreamCodec.of(PhysicalDocumentReadResultPayload::write, PhysicalDocumentReadResultPayload::read);

    private static void write(RegistryFriendlyByteBuf buffer, PhysicalDocumentReadResultPayload payload) {
        buffer.writeUUID(payload.requestId);
        // The switch over the sealed Result needs no default; a new permitted type would need a
        // case here and a matching branch in read.
        switch (payload.result) {
            case Success(var matchId, var document) -> {
                buffer.writeBoolean(true);
                buffer.writeUUID(matchId);
                buffer.writeUUID(document.itemId());
                buffer.writeUUID(document.documentId());
                buffer.writeVarLong(document.revision());
                buffer.writeEnum(document.kind());
                buffer.writeUtf(document.text(), 4096);
                // Author, signatures and recipient go through the shared bounded helpers, and read
                // uses the same helpers, so both sides agree on the layout.
                BoundedCodecPrimitives.optional(buffer, document.author(), BoundedCodecPrimitives::uuid);
                BoundedCodecPrimitives.list(buffer, document.signatures(), BoundedCodecPrimitives::uuid);
                BoundedCodecPrimitives.optional(buffer, document.recipient(), BoundedCodecPrimitives::uuid);
            }
            case Rejection rejection -> {
                buffer.writeBoolean(false);
                // Rejection constants are sent as ordinals, so reordering the enum changes which
                // rejection the receiver decodes.
                buffer.writeEnum(rejection);
            }
        }
    }

    private static PhysicalDocumentReadResultPayload read(RegistryFriendlyByteBuf buffer) {
        UUID requestId = buffer.readUUID();
        // A false tag means no match id or snapshot follows, only the rejection ordinal.
        if (!buffer.readBoolean()) {
            return new PhysicalDocumentReadResultPayload(requestId, buffer.readEnum(Rejection.class));
        }
        UUID matchId = buffer.readUUID();
        // Arguments are evaluated left to right, so the snapshot fields are read in exactly the
        // order that write emitted them.
        var document = new DocumentReadService.Snapshot(
                buffer.readUUID(), buffer.readUUID(), buffer.readVarLong(), buffer.readEnum(DocumentRecord.Kind.class),
                buffer.readUtf(4096),
                BoundedCodecPrimitives.optional(buffer, BoundedCodecPrimitives::uuid),
                BoundedCodecPrimitives.readList(buffer, BoundedCodecPrimitives::uuid, "Too many document signatures: "),
                BoundedCodecPrimitives.optional(buffer, BoundedCodecPrimitives::uuid));
        return new PhysicalDocumentReadResultPayload(requestId, new Success(matchId, document));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public sealed interface Result permits Success, Rejection {
    }

    public record Success(UUID matchId, DocumentReadService.Snapshot document) implements Result {
    }

    public enum Rejection implements Result {
        STALE_POPUP, DENIED, NOT_HELD, NOT_A_DOCUMENT, UNAVAILABLE
    }
}
