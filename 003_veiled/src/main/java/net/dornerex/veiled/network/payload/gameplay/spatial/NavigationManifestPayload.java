/*
 * Announces a navigation graph that is sent in fragments. It gives the match, context sequence,
 * dimension string, revision, 64-character hash, total byte length and fragment count. Both local
 * construction and decoding go through the canonical constructor, so every instance carries a
 * count consistent with its length.
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NavigationManifestPayload(UUID matchId,long contextSequence,String dimension,long revision,String hash,int length,int fragments)implements CustomPacketPayload{
 public static final Type<NavigationManifestPayload> TYPE=new Type<>(Veiled.id("spatial_navigation_manifest_v1"));public static final StreamCodec<RegistryFriendlyByteBuf,NavigationManifestPayload> CODEC=StreamCodec.of((b,p)->write(b,p),b->read(b));
 public NavigationManifestPayload(UUID matchId,String dimension,long revision,String hash,int length,int fragments){this(matchId,0,dimension,revision,hash,length,fragments);}
 // fragments must equal the length divided by 16384, rounded up
 public NavigationManifestPayload{if(contextSequence<0||!hash.matches("[0-9a-f]{64}")||length<1||length>67_108_864||fragments!=(length+16_383)/16_384||revision<0)throw new IllegalArgumentException("Invalid navigation manifest");}
 /**
  * The dimension is capped at 256 characters when read but has no other check in the constructor.
  */
 @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}private static NavigationManifestPayload read(RegistryFriendlyByteBuf buffer){return new NavigationManifestPayload(buffer.readUUID(),buffer.readVarLong(),buffer.readUtf(256),buffer.readLong(),buffer.readUtf(64),buffer.readVarInt(),buffer.readVarInt());}
 private static void write(RegistryFriendlyByteBuf buffer,NavigationManifestPayload payload){buffer.writeUUID(payload.matchId());buffer.writeVarLong(payload.contextSequence());buffer.writeUtf(payload.dimension(),256);buffer.writeLong(payload.revision());buffer.writeUtf(payload.hash(),64);buffer.writeVarInt(payload.length());buffer.writeVarInt(payload.fragments());}
}
