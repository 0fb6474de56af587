/*
 * Sends a nonce, an operation ID and an abandon flag together with a request family and context.
 * The order on the wire differs from the order of the record components. The constructor refuses
 * null IDs, any family and context pair that RequestDeferredPayload.accepts refuses, and the READY
 * and INVENTORY_OUTCOME families.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record InventoryOutcomePayload(
        UUID nonce,
        RequestDeferredPayload.Family family,
        RequestDeferredPayload.Context context,
        UUID operationId,
        boolean abandon) implements CustomPacketPayload {
    public static final Type<InventoryOutcomePayload> TYPE = new Type<>(Veiled.id("inventory_outcome"));
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryOutcomePayload> CODEC = StreamCodec.of(
            (buffer, value) -> {
                // Wire order is nonce, operation ID, abandon, family, context, and the decoder
                // must read in exactly this order.
                buffer.writeUUID(value.nonce());
                buffer.writeUUID(value.operationId());
                buffer.writeBoolean(value.abandon());
                buffer.writeEnum(value.family());
                RequestDeferredPayload.writeContext(buffer, value.context());
            },
            buffer -> {
                // The first three values go into locals because they come before family and
                // context on the wire but after them in the record constructor.
                UUID nonce = buffer.readUUID();
                UUID operationId = buffer.readUUID();
                boolean abandon = buffer.readBoolean();
                return new InventoryOutcomePayload(
                        nonce,
                        buffer.readEnum(RequestDeferredPayload.Family.class),
                        RequestDeferredPayload.readContext(buffer),
                        operationId,
                        abandon);
            });

    public InventoryOutcomePayload {
        Objects.requireNonNull(nonce);
        Objects.requireNonNull(operationId);
        if (!RequestDeferredPayload.accepts(family, context) || family == RequestDeferredPayload.Family.READY
                || family == RequestDeferredPayload.Family.INVENTORY_OUTCOME) {
            throw new IllegalArgumentException("Invalid inventory outcome query");
        }
    }
    @Override public Type<InventoryOutcomePayload> type() { return TYPE; }
}
