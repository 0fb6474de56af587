/*
 * Tells the client that a recap request cannot be served, naming the recap key, the revision and
 * the request id together with a reason. The key travels as two UUIDs and is rebuilt on decode,
 * and the reason is sent by its ordinal.
 */
package net.dornerex.veiled.network.recap;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RecapUnavailablePayload(
        RecapKey key,
        long revision,
        UUID requestId,
        RecapUnavailableReason reason) implements CustomPacketPayload {
    public static final Type<RecapUnavailablePayload> TYPE =
            new Type<>(Veiled.id("recap_unavailable_v2"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RecapUnavailablePayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.key.roomEpoch());
                buffer.writeUUID(payload.key.matchId());
                buffer.writeVarLong(payload.revision);
                buffer.writeUUID(payload.requestId);
                buffer.writeEnum(payload.reason);
            }, buffer -> new RecapUnavailablePayload(
                    new RecapKey(buffer.readUUID(), buffer.readUUID()),
                    buffer.readVarLong(), buffer.readUUID(),
                    buffer.readEnum(RecapUnavailableReason.class)));

    /**
     * Only nullness and a non-negative revision are checked here; unlike the manifest and fragment
     * payloads, there is no hash field to validate.
     */
    public RecapUnavailablePayload {
        Objects.requireNonNull(key);
        Objects.requireNonNull(requestId);
        Objects.requireNonNull(reason);
        RecapProtocol.revision(revision);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
