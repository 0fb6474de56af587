/*
 * Carries one indexed chunk of a navigation graph, identified by match, context sequence and
 * 64-character hash. A fragment holds 1 to 16,384 bytes at an index from 0 to 4,095. Together,
 * 4,096 full fragments cover 67,108,864 bytes, which is the largest length the manifest accepts.
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NavigationGraphFragmentPayload(UUID matchId,long contextSequence,String hash,int index,byte[]bytes)implements CustomPacketPayload{
 public static final Type<NavigationGraphFragmentPayload> TYPE=new Type<>(Veiled.id("spatial_navigation_fragment_v1"));public static final StreamCodec<RegistryFriendlyByteBuf,NavigationGraphFragmentPayload> CODEC=StreamCodec.of((b,p)->write(b,p),b->read(b));
 public NavigationGraphFragmentPayload(UUID matchId,String hash,int index,byte[]bytes){this(matchId,0,hash,index,bytes);}
 /**
  * The array is cloned after validation, and the bytes() accessor clones again, so neither the
  * sender's array nor a caller's copy can change the stored data.
  */
 public NavigationGraphFragmentPayload{if(contextSequence<0||index<0||index>=4096||bytes.length<1||bytes.length>16_384||!hash.matches("[0-9a-f]{64}"))throw new IllegalArgumentException("Invalid navigation fragment");bytes=bytes.clone();}
 @Override public byte[]bytes(){return bytes.clone();}@Override public Type<? extends CustomPacketPayload> type(){return TYPE;}private static NavigationGraphFragmentPayload read(RegistryFriendlyByteBuf buffer){return new NavigationGraphFragmentPayload(buffer.readUUID(),buffer.readVarLong(),buffer.readUtf(64),buffer.readVarInt(),buffer.readByteArray(16_384));}
 /**
  * Reads the field directly instead of going through bytes(), which would make an extra copy. On
  * decode, readByteArray caps the length at the same 16,384.
  */
 private static void write(RegistryFriendlyByteBuf buffer,NavigationGraphFragmentPayload payload){buffer.writeUUID(payload.matchId());buffer.writeVarLong(payload.contextSequence());buffer.writeUtf(payload.hash(),64);buffer.writeVarInt(payload.index());buffer.writeByteArray(payload.bytes);}
}
