/*
 * Carries a single block position under the knock_door type. The buffer's block-position read and
 * write methods encode and decode it.
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import net.dornerex.veiled.Veiled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record KnockDoorPayload(BlockPos position)implements CustomPacketPayload{
 public static final Type<KnockDoorPayload> TYPE=new Type<>(Veiled.id("knock_door"));
 public static final StreamCodec<RegistryFriendlyByteBuf,KnockDoorPayload> CODEC=StreamCodec.of((b,p)->write(b,p),b->read(b));
 /**
  * Stores an immutable copy, so a mutable position that the caller changes later cannot alter the
  * payload. A null position throws here.
  */
 public KnockDoorPayload{position=position.immutable();}
 @Override
 public Type<? extends CustomPacketPayload> type(){return TYPE;}
 private static KnockDoorPayload read(RegistryFriendlyByteBuf buffer){return new KnockDoorPayload(buffer.readBlockPos());}
 private static void write(RegistryFriendlyByteBuf buffer,KnockDoorPayload payload){buffer.writeBlockPos(payload.position());}
}
