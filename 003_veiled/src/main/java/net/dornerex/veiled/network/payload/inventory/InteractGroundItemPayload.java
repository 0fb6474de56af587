/*
 * Carries a request to interact with one item entity on the ground. The entity is named by both
 * its numeric entity ID and its UUID, alongside nonce, operation and match IDs, an optional
 * expected item ID and an expected revision. The codec writes the fields in record order, with a
 * presence flag in front of the optional item ID.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record InteractGroundItemPayload(
        UUID nonce,
        UUID operationId,
        UUID matchId,
        int entityId,
        UUID entityUuid,
        UUID expectedItemId,
        long expectedRevision) implements CustomPacketPayload {
    public static final Type<InteractGroundItemPayload> TYPE = new Type<>(Veiled.id("interact_ground_item_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, InteractGroundItemPayload> CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeUUID(v.nonce());
                buf.writeUUID(v.operationId());
                buf.writeUUID(v.matchId());
                buf.writeVarInt(v.entityId());
                buf.writeUUID(v.entityUuid());
                // The boolean tells the decoder whether a UUID follows, so a null expected item ID
                // costs one byte and decodes back to null.
                buf.writeBoolean(v.expectedItemId() != null);
                if (v.expectedItemId() != null) buf.writeUUID(v.expectedItemId());
                buf.writeVarLong(v.expectedRevision());
            },
            buf -> {
                UUID nonce = buf.readUUID();
                UUID operationId = buf.readUUID();
                UUID match = buf.readUUID();
                int id = buf.readVarInt();
                UUID uuid = buf.readUUID();
                UUID expected = buf.readBoolean() ? buf.readUUID() : null;
                // Java evaluates arguments left to right, so reading the revision inside this call
                // still consumes it after the optional UUID, matching the write order.
                return new InteractGroundItemPayload(
                        nonce,
                        operationId,
                        match,
                        id,
                        uuid,
                        expected,
                        buf.readVarLong());
            });
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
