/*
 * Reports the result of an inventory operation: the request family and context, the operation ID,
 * a status and an optional message key. The constructor is the one validation point, so payloads
 * built locally and payloads decoded from a buffer must both pass it. The nested Outcome pairs a
 * status with an optional key in the same shape.
 */
package net.dornerex.veiled.network.payload.inventory;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record InventoryOperationResultPayload(
        RequestDeferredPayload.Family family,
        RequestDeferredPayload.Context context,
        UUID operationId,
        Status status,
        String messageKey) implements CustomPacketPayload {
    public static final Type<InventoryOperationResultPayload> TYPE = new Type<>(Veiled.id("inventory_operation_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, InventoryOperationResultPayload> CODEC = StreamCodec.of(
            (buffer, value) -> {
                // writeEnum sends the ordinal, so reordering the Family or Status constants
                // changes what the other side decodes.
                buffer.writeEnum(value.family());
                RequestDeferredPayload.writeContext(buffer, value.context());
                buffer.writeUUID(value.operationId());
                buffer.writeEnum(value.status());
                buffer.writeBoolean(value.messageKey() != null);
                // The 128 cap matches the constructor's length rule, and the decoder reads back
                // null when the flag is false.
                if (value.messageKey() != null) buffer.writeUtf(value.messageKey(), 128);
            },
            buffer -> new InventoryOperationResultPayload(
                    buffer.readEnum(RequestDeferredPayload.Family.class),
                    RequestDeferredPayload.readContext(buffer),
                    buffer.readUUID(),
                    buffer.readEnum(Status.class),
                    buffer.readBoolean() ? buffer.readUtf(128) : null));

    public InventoryOperationResultPayload {
        Objects.requireNonNull(operationId);
        Objects.requireNonNull(status);
        // Rejects a family and context pair that RequestDeferredPayload.accepts refuses, the READY
        // family, and a message key that is blank or longer than 128 characters; a null key
        // passes.
        if (!RequestDeferredPayload.accepts(family, context) || family == RequestDeferredPayload.Family.READY
                || messageKey != null && (messageKey.isBlank() || messageKey.length() > 128)) {
            throw new IllegalArgumentException("Invalid inventory operation result");
        }
    }

    public enum Status { COMPLETED, REJECTED, STALE, FAULTED, ABANDONED, UNKNOWN }

    /**
     * Only status is checked here, so a blank or over-long key is refused only when it reaches the
     * payload constructor.
     */
    public record Outcome(Status status, String messageKey) {
        public static final Outcome COMPLETED = new Outcome(Status.COMPLETED, null);
        public static final Outcome STALE = new Outcome(Status.STALE, "error.veiled.inventory.stale");
        public Outcome {
            Objects.requireNonNull(status);
        }

        public static Outcome rejected(String messageKey) {
            return new Outcome(Status.REJECTED, messageKey);
        }
    }

    @Override public Type<InventoryOperationResultPayload> type() { return TYPE; }
}
