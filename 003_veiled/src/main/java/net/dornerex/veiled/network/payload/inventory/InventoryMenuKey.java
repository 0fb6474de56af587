/*
 * Identifies one inventory menu by match ID, opening request ID and container ID, and provides the
 * stream codec that other inventory payloads embed to send it.
 */
package net.dornerex.veiled.network.payload.inventory;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Identifies an inventory menu opened for a match request. Negative container IDs are rejected. */
public record InventoryMenuKey(UUID matchId, UUID openingRequestId, int containerId) {
    /**
     * Decoding goes through the compact constructor, so a received key with container ID -1 fails
     * with IllegalArgumentException while 0 is accepted.
     */
    public static final StreamCodec<ByteBuf, InventoryMenuKey> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, InventoryMenuKey::matchId,
            UUIDUtil.STREAM_CODEC, InventoryMenuKey::openingRequestId,
            ByteBufCodecs.VAR_INT, InventoryMenuKey::containerId,
            InventoryMenuKey::new);

    public InventoryMenuKey {
        Objects.requireNonNull(matchId);
        Objects.requireNonNull(openingRequestId);
        if (containerId < 0) throw new IllegalArgumentException("Invalid inventory menu ID");
    }
}
