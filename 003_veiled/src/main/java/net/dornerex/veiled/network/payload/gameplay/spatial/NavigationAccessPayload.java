/*
 * Describes which portals are blocked in a match's navigation graph, together with a permitted
 * flag. The state is tagged by a context sequence, a 64-character graph hash and a revision. Read
 * passes the decoded values through the canonical constructor, so wire data gets the same
 * normalising and bounds checks as local data.
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record NavigationAccessPayload(UUID matchId,long contextSequence,String graphHash,long revision,boolean permitted,Set<Integer>blockedPortals)implements CustomPacketPayload{
 public static final Type<NavigationAccessPayload> TYPE=new Type<>(Veiled.id("spatial_navigation_access_v1"));public static final StreamCodec<RegistryFriendlyByteBuf,NavigationAccessPayload> CODEC=StreamCodec.of((b,p)->write(b,p),b->read(b));
 // Uses sequence 0 and an all-zero graph hash
 public NavigationAccessPayload(UUID matchId,long revision,boolean permitted,Set<Integer>blockedPortals){this(matchId,0,"0".repeat(64),revision,permitted,blockedPortals);}
 /**
  * Set.copyOf yields an unmodifiable set and rejects null elements. The check then requires all of
  * the following: a non-negative sequence and revision, exactly 64 lowercase hex characters, at
  * most 65,536 entries, and each portal in 0 to 65,535. A portal of 65,536 throws.
  */
 public NavigationAccessPayload{blockedPortals=Set.copyOf(blockedPortals);if(contextSequence<0||!graphHash.matches("[0-9a-f]{64}")||revision<0||blockedPortals.size()>65_536||blockedPortals.stream().anyMatch(portal->portal<0||portal>=65_536))throw new IllegalArgumentException("Invalid navigation access overlay");}
 /**
  * The count is bounded before the loop, so a corrupt length cannot drive an oversized read.
  * Repeated portal ids on the wire collapse into one HashSet entry.
  */
 @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}private static NavigationAccessPayload read(RegistryFriendlyByteBuf buffer){var match=buffer.readUUID();long sequence=buffer.readVarLong();var hash=buffer.readUtf(64);long revision=buffer.readLong();boolean permitted=buffer.readBoolean();int size=buffer.readVarInt();if(size<0||size>65_536)throw new IllegalArgumentException("Invalid portal count");var blocked=new HashSet<Integer>();for(int i=0;i<size;i++)blocked.add(buffer.readVarInt());return new NavigationAccessPayload(match,sequence,hash,revision,permitted,blocked);}
 private static void write(RegistryFriendlyByteBuf buffer,NavigationAccessPayload payload){buffer.writeUUID(payload.matchId());buffer.writeVarLong(payload.contextSequence());buffer.writeUtf(payload.graphHash(),64);buffer.writeLong(payload.revision());buffer.writeBoolean(payload.permitted());buffer.writeVarInt(payload.blockedPortals().size());for(int portal:payload.blockedPortals())buffer.writeVarInt(portal);}
}
