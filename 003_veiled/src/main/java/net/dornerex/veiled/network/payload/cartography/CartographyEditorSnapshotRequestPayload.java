/*
 * Asks for an editor session's snapshot at a revision, optionally tied to an operation id. Because
 * the operation id may be null, the codec writes a presence flag before it, and the decoder reads
 * a UUID only when the flag is true.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CartographyEditorSnapshotRequestPayload(UUID sessionId, long revision, UUID operationId) implements CustomPacketPayload {
    public static final Type<CartographyEditorSnapshotRequestPayload> TYPE = new Type<>(Veiled.id("cartography_editor_snapshot_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyEditorSnapshotRequestPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.sessionId);
                buf.writeLong(value.revision);
                // The flag is what lets the decoder know whether a UUID follows. Without it, the
                // reader could not tell a request with an operation id from one without.
                buf.writeBoolean(value.operationId != null);
                if (value.operationId != null) {
                    buf.writeUUID(value.operationId);
                }
            }, buf -> new CartographyEditorSnapshotRequestPayload(buf.readUUID(), buf.readLong(), buf.readBoolean() ? buf.readUUID() : null));

    /**
     * Shorthand for a request with no operation id. It is written as a false flag with no UUID
     * after it.
     */
    public CartographyEditorSnapshotRequestPayload(UUID sessionId, long revision) {
        this(sessionId, revision, null);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
