/*
 * Requests the navigation graph for a match id, context sequence and hash. These are encoded as a
 * UUID, a VarLong and a string capped at 64 characters.
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NavigationGraphRequestPayload(UUID matchId,long contextSequence,String hash)implements CustomPacketPayload{
 public static final Type<NavigationGraphRequestPayload> TYPE=new Type<>(Veiled.id("spatial_navigation_request_v1"));public static final StreamCodec<RegistryFriendlyByteBuf,NavigationGraphRequestPayload> CODEC=StreamCodec.of((b,p)->write(b,p),b->read(b));
 /**
  * Fixes the context sequence at 0.
  */
 public NavigationGraphRequestPayload(UUID matchId,String hash){this(matchId,0,hash);}
 /**
  * Throws for a negative sequence or a hash that is not exactly 64 lowercase hex characters.
  * Uppercase hex passes readUtf(64) on length but fails this pattern.
  */
 public NavigationGraphRequestPayload{if(contextSequence<0||!hash.matches("[0-9a-f]{64}"))throw new IllegalArgumentException("Invalid spatial graph request");}
 @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}private static NavigationGraphRequestPayload read(RegistryFriendlyByteBuf buffer){return new NavigationGraphRequestPayload(buffer.readUUID(),buffer.readVarLong(),buffer.readUtf(64));}
 private static void write(RegistryFriendlyByteBuf buffer,NavigationGraphRequestPayload payload){buffer.writeUUID(payload.matchId());buffer.writeVarLong(payload.contextSequence());buffer.writeUtf(payload.hash(),64);}
}
