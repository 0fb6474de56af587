/*
 * Carries one numbered slice of a match's cartography data, keyed by match id and content hash. It
 * has the same index and size limits as the editor fragment but no revision. The constructor
 * copies the array and the accessor returns a fresh copy, so the held bytes cannot be changed from
 * outside.
 */
package net.dornerex.veiled.network.payload.cartography;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CartographyFragmentPayload(UUID matchId, String hash, int index, byte[] bytes) implements CustomPacketPayload {
    public static final Type<CartographyFragmentPayload> TYPE = new Type<>(Veiled.id("cartography_fragment"));
    public static final StreamCodec<RegistryFriendlyByteBuf, CartographyFragmentPayload> CODEC =
            StreamCodec.of((buf, value) -> {
                buf.writeUUID(value.matchId);
                buf.writeUtf(value.hash, 64);
                buf.writeVarInt(value.index);
                buf.writeByteArray(value.bytes);
            }, buf -> new CartographyFragmentPayload(buf.readUUID(), buf.readUtf(64), buf.readVarInt(),
                    buf.readByteArray(16384)));
    public CartographyFragmentPayload {
        // Accepted indexes are 0 to 255 and bodies 1 to 16384 bytes. Together these cover up to
        // 256 * 16384 = 4194304 bytes, which is the manifest's length ceiling.
        if (index < 0 || index >= 256 || bytes.length < 1 || bytes.length > 16384) {
            throw new IllegalArgumentException("Invalid cartography fragment");
        }
        bytes = bytes.clone();
    }
    @Override
    public byte[] bytes() {
        return bytes.clone();
    }
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
