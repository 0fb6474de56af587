/*
 * Carries a dimension identifier and an on/off flag under the knock_availability type. The codec
 * writes the identifier first and then the boolean, and reads them back in that same order.
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record KnockAvailabilityPayload(Identifier dimension,boolean enabled)implements CustomPacketPayload{
 public static final Type<KnockAvailabilityPayload> TYPE=new Type<>(Veiled.id("knock_availability"));
 public static final StreamCodec<RegistryFriendlyByteBuf,KnockAvailabilityPayload> CODEC=StreamCodec.of((b,p)->write(b,p),b->read(b));
 @Override
 public Type<? extends CustomPacketPayload> type(){return TYPE;}
 /**
  * Field order must mirror write below. If either side were swapped, the boolean would be read as
  * part of the identifier.
  */
 private static KnockAvailabilityPayload read(RegistryFriendlyByteBuf buffer){return new KnockAvailabilityPayload(buffer.readIdentifier(),buffer.readBoolean());}
 private static void write(RegistryFriendlyByteBuf buffer,KnockAvailabilityPayload payload){buffer.writeIdentifier(payload.dimension());buffer.writeBoolean(payload.enabled());}
}
