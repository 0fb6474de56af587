/*
 * Carries the block position of a door to knock on, encoded in the buffer's packed block-position
 * format.
 */
package net.dornerex.veiled.network.payload;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record KnockDoorPayload(BlockPos position) implements CustomPacketPayload {
    public static final Type<KnockDoorPayload> TYPE = new Type<>(Veiled.id("knock_door"));
    public static final StreamCodec<RegistryFriendlyByteBuf, KnockDoorPayload> CODEC =
        StreamCodec.of(
            (buf, value) -> buf.writeBlockPos(value.position()),
            buf -> new KnockDoorPayload(buf.readBlockPos()));

    public KnockDoorPayload {
        // Storing the immutable form keeps a mutable position passed in by the caller from
        // changing this payload after construction. A null position throws a NullPointerException
        // here.
        position = position.immutable();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
