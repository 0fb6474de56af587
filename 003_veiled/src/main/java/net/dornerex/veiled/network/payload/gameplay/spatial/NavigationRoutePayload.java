/*
 * Sends a route to a destination for a given match and phase. The payload holds the destination's
 * kind, level id, coordinates and radius, then the waypoints, then one traversal code for each
 * segment between consecutive waypoints. Both directions require finite coordinates, and read also
 * bounds the waypoint count and ties the segment count to it.
 */
package net.dornerex.veiled.network.payload.gameplay.spatial;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.dornerex.veiled.infrastructure.navigation.search.NavigationRoute;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.network.view.gameplay.participant.PositionView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

public record NavigationRoutePayload(UUID matchId,MatchPhase phase,PositionView destination,NavigationRoute route)implements CustomPacketPayload{
 public static final Type<NavigationRoutePayload>TYPE=new Type<>(Veiled.id("navigation_route"));
 public static final StreamCodec<RegistryFriendlyByteBuf,NavigationRoutePayload>CODEC=StreamCodec.of((b,p)->write(b,p),b->read(b));
 private static void write(RegistryFriendlyByteBuf b,NavigationRoutePayload p){b.writeUUID(p.matchId());b.writeEnum(p.phase());var d=p.destination();
  b.writeEnum(d.kind());b.writeUtf(d.levelId());b.writeDouble(d.x());b.writeDouble(d.y());b.writeDouble(d.z());b.writeDouble(d.radius());b.writeVarInt(p.route().waypoints().size());
  // Each waypoint is checked before its doubles are written. A NaN or infinite coordinate
  // therefore throws mid-encode, after earlier fields are already in the buffer.
  for(var v:p.route().waypoints()){if(!Double.isFinite(v.x)||!Double.isFinite(v.y)||!Double.isFinite(v.z))throw new IllegalArgumentException("Invalid navigation waypoint");b.writeDouble(v.x);b.writeDouble(v.y);b.writeDouble(v.z);}
  // Segment ids go out as single bytes and come back through readUnsignedByte, so only ids 0 to
  // 255 survive the round trip.
  b.writeVarInt(p.route().segments().size());for(var s:p.route().segments())b.writeByte(s.id());
 }
 /**
  * Only six destination fields travel on the wire. The receiver fills the last two PositionView
  * arguments with 0L and false.
  */
 private static NavigationRoutePayload read(RegistryFriendlyByteBuf b){var id=b.readUUID();var phase=b.readEnum(MatchPhase.class);var d=new PositionView(b.readEnum(PositionKind.class),b.readUtf(),b.readDouble(),b.readDouble(),b.readDouble(),b.readDouble(),0L,false);
  int size=b.readVarInt();if(size<0||size>4096)throw new IllegalArgumentException("Invalid navigation route size");List<Vec3>points=new ArrayList<>(size);for(int i=0;i<size;i++){var v=new Vec3(b.readDouble(),b.readDouble(),b.readDouble());if(!Double.isFinite(v.x)||!Double.isFinite(v.y)||!Double.isFinite(v.z))throw new IllegalArgumentException("Invalid navigation waypoint");points.add(v);}
  // Five waypoints must carry four segments. An empty route carries zero segments, because
  // Math.max stops size-1 from going negative.
  int segments=b.readVarInt();if(segments!=Math.max(0,size-1))throw new IllegalArgumentException("Invalid navigation segment count");List<TraversalType>codes=new ArrayList<>(segments);for(int i=0;i<segments;i++)codes.add(TraversalType.fromId(b.readUnsignedByte()));
  return new NavigationRoutePayload(id,phase,d,new NavigationRoute(points,codes));
 }
 @Override public Type<? extends CustomPacketPayload>type(){return TYPE;}
}
