/*
 * Carries one indexed chunk of a recap transfer, tagged with the same recap key, revision, request
 * id and hash that RecapManifestPayload carries, so chunks can be tied to the manifest of the same
 * request. Its bounds come from RecapProtocol.LIMITS, and the byte array is copied on the way in
 * and on the way out.
 */
package net.dornerex.veiled.network.recap;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.presentation.recap.model.RecapKey;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** One indexed chunk of a recap transfer. */
public record RecapFragmentPayload(
        RecapKey key,
        long revision,
        UUID requestId,
        String hash,
        int index,
        byte[] bytes) implements CustomPacketPayload {
    public static final Type<RecapFragmentPayload> TYPE =
            new Type<>(Veiled.id("recap_fragment_v2"));

    /**
     * The decoder rejects a byte array longer than maxFragmentBytes before the constructor runs.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecapFragmentPayload> CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUUID(payload.key.roomEpoch());
                buffer.writeUUID(payload.key.matchId());
                buffer.writeVarLong(payload.revision);
                buffer.writeUUID(payload.requestId);
                buffer.writeUtf(payload.hash, 64);
                buffer.writeVarInt(payload.index);
                buffer.writeByteArray(payload.bytes);
            }, buffer -> new RecapFragmentPayload(
                    new RecapKey(buffer.readUUID(), buffer.readUUID()),
                    buffer.readVarLong(), buffer.readUUID(),
                    buffer.readUtf(64), buffer.readVarInt(),
                    buffer.readByteArray(RecapProtocol.LIMITS.maxFragmentBytes())));

    public RecapFragmentPayload {
        Objects.requireNonNull(key);
        Objects.requireNonNull(requestId);
        RecapProtocol.revision(revision);
        RecapProtocol.hash(hash);
        // The index must lie in 0 to maxFragments − 1, and a fragment is never empty nor larger
        // than maxFragmentBytes; the copy is taken only after these checks pass.
        if (index < 0 || index >= RecapProtocol.LIMITS.maxFragments()
                || bytes == null || bytes.length == 0
                || bytes.length > RecapProtocol.LIMITS.maxFragmentBytes()) {
            throw new IllegalArgumentException("Invalid recap fragment");
        }
        bytes = bytes.clone();
    }

    /**
     * Returns a copy so the stored chunk cannot be altered.
     */
    @Override public byte[] bytes() { return bytes.clone(); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
