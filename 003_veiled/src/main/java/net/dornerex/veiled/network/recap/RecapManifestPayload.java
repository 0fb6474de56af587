/*
 * Commits a recap transfer to one hash, a fragment count and a total byte size, tied to the recap
 * key, the revision and the request id it answers. Count and size are checked by
 * RecapProtocol.LIMITS.validateManifest in the constructor, so a manifest that decodes without
 * throwing already fits those limits.
 */
package net.dornerex.veiled.network.recap;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Commitment to the complete bounded snapshot and the request it is answering. */
public record RecapManifestPayload(
        RecapKey key,
        long revision,
        UUID requestId,
        String hash,
        int fragmentCount,
        int totalBytes) implements CustomPacketPayload {
    public static final Type<RecapManifestPayload> TYPE =
            new Type<>(Veiled.id("recap_manifest_v2"));

    /**
     * Apart from the 64-character hash, nothing here is length-capped during decoding; the bounds
     * on fragmentCount and totalBytes are applied only in the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecapManifestPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.key.roomEpoch());
                buffer.writeUUID(payload.key.matchId());
                buffer.writeVarLong(payload.revision);
                buffer.writeUUID(payload.requestId);
                buffer.writeUtf(payload.hash, 64);
                buffer.writeVarInt(payload.fragmentCount);
                buffer.writeVarInt(payload.totalBytes);
            }, buffer -> new RecapManifestPayload(
                    new RecapKey(buffer.readUUID(), buffer.readUUID()),
                    buffer.readVarLong(), buffer.readUUID(),
                    buffer.readUtf(64),
                    buffer.readVarInt(), buffer.readVarInt()));

    public RecapManifestPayload {
        Objects.requireNonNull(key);
        Objects.requireNonNull(requestId);
        RecapProtocol.revision(revision);
        RecapProtocol.hash(hash);
        RecapProtocol.LIMITS.validateManifest(fragmentCount, totalBytes);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
