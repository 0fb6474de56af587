/*
 * Carries a match UUID, a locator bar mode and a map diameter as one payload. Read builds the
 * record through the canonical constructor, so decoded packets get the same validation as locally
 * built ones.
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.LocatorBarMode;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LocatorPresentationPayload(UUID matchId,LocatorBarMode mode,double mapDiameter)implements CustomPacketPayload{
 public static final Type<LocatorPresentationPayload> TYPE=new Type<>(Veiled.id("locator_presentation"));
 public static final StreamCodec<RegistryFriendlyByteBuf,LocatorPresentationPayload> CODEC=StreamCodec.of((buffer,p)->write(buffer,p),b->read(b));
 /**
  * Rejects a null id or mode and any diameter that is NaN, infinite, zero or negative. For
  * example, 0.0 or -5.0 throws, while 256.0 passes.
  */
 public LocatorPresentationPayload{Objects.requireNonNull(matchId);Objects.requireNonNull(mode);if(!Double.isFinite(mapDiameter)||mapDiameter<=0)throw new IllegalArgumentException("Invalid map diameter");}
 @Override
 public Type<? extends CustomPacketPayload> type(){return TYPE;}
 private static LocatorPresentationPayload read(RegistryFriendlyByteBuf buffer){
  return new LocatorPresentationPayload(buffer.readUUID(),buffer.readEnum(LocatorBarMode.class),buffer.readDouble());
 }
 private static void write(RegistryFriendlyByteBuf buffer,LocatorPresentationPayload payload){
  // writeEnum sends the constant's ordinal, so reordering LocatorBarMode changes which mode the
  // other side decodes.
  buffer.writeUUID(payload.matchId());buffer.writeEnum(payload.mode());buffer.writeDouble(payload.mapDiameter());
 }
}
