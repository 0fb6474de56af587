/*
 * Sends a route to a destination as waypoints joined by traversal segments. The hand-written write
 * and read mirror each other: match id, phase enum and destination fields come first. Then come a
 * VarInt-counted list of waypoint coordinates and a VarInt-counted list of one-byte segment ids.
 * Both sides reject non-finite coordinates, while only the reader enforces the waypoint limit and
 * the segment count.
 */
package net.dornerex.veiled.network.payload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.navigation.NavigationRoute;
import net.dornerex.veiled.navigation.TraversalType;
import net.dornerex.veiled.network.view.PositionView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/** Navigation route towards a destination, with waypoints and traversal segments. */
public record NavigationRoutePayload(
		UUID matchId,
		MatchPhase phase,
		PositionView destination,
		NavigationRoute route
) implements CustomPacketPayload {

	public static final Type<NavigationRoutePayload> TYPE = new Type<>(Veiled.id("navigation_route"));

	public static final StreamCodec<RegistryFriendlyByteBuf, NavigationRoutePayload> CODEC = StreamCodec.of(
			NavigationRoutePayload::write,
			NavigationRoutePayload::read
	);

	private static void write(RegistryFriendlyByteBuf buffer, NavigationRoutePayload payload) {
		buffer.writeUUID(payload.matchId());
		buffer.writeEnum(payload.phase());
		PositionView destination = payload.destination();
		// Only the destination's kind, level id, coordinates and radius are written; its remaining
		// two fields are not sent.
		buffer.writeEnum(destination.kind());
		buffer.writeUtf(destination.levelId());
		buffer.writeDouble(destination.x());
		buffer.writeDouble(destination.y());
		buffer.writeDouble(destination.z());
		buffer.writeDouble(destination.radius());
		buffer.writeVarInt(payload.route().waypoints().size());
		for (Vec3 waypoint : payload.route().waypoints()) {
			// A NaN or infinite coordinate makes the encoder throw, rather than send a waypoint
			// the reader would refuse.
			if (!Double.isFinite(waypoint.x) || !Double.isFinite(waypoint.y) || !Double.isFinite(waypoint.z)) {
				throw new IllegalArgumentException("Invalid navigation waypoint");
			}
			buffer.writeDouble(waypoint.x);
			buffer.writeDouble(waypoint.y);
			buffer.writeDouble(waypoint.z);
		}
		buffer.writeVarInt(payload.route().segments().size());
		for (TraversalType segment : payload.route().segments()) {
			// Each segment travels as a single byte; the reader takes it back as an unsigned value
			// from 0 to 255 before mapping it with TraversalType.fromId.
			buffer.writeByte(segment.id());
		}
	}

	private static NavigationRoutePayload read(RegistryFriendlyByteBuf buffer) {
		UUID match = buffer.readUUID();
		MatchPhase phase = buffer.readEnum(MatchPhase.class);
		// The two PositionView fields that aren't on the wire are filled with 0L and false on the
		// receiving side.
		PositionView destination = new PositionView(
				buffer.readEnum(PositionKind.class),
				buffer.readUtf(),
				buffer.readDouble(),
				buffer.readDouble(),
				buffer.readDouble(),
				buffer.readDouble(),
				0L,
				false
		);
		int points = buffer.readVarInt();
		// At most 4096 waypoints are accepted, and the check happens before the list is allocated
		// with that capacity.
		if (points < 0 || points > 4096) {
			throw new IllegalArgumentException("Invalid navigation route size");
		}
		List<Vec3> waypoints = new ArrayList<>(points);
		for (int index = 0; index < points; index++) {
			Vec3 point = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			if (!Double.isFinite(point.x) || !Double.isFinite(point.y) || !Double.isFinite(point.z)) {
				throw new IllegalArgumentException("Invalid navigation waypoint");
			}
			waypoints.add(point);
		}
		int segmentCount = buffer.readVarInt();
		// n waypoints need n - 1 segments between them, and 0 or 1 waypoint allows none. For
		// example, 5 waypoints require exactly 4 segment bytes, or decoding throws.
		if (segmentCount != Math.max(0, points - 1)) {
			throw new IllegalArgumentException("Invalid navigation segment count");
		}
		List<TraversalType> segments = new ArrayList<>(segmentCount);
		for (int index = 0; index < segmentCount; index++) {
			segments.add(TraversalType.fromId(buffer.readUnsignedByte()));
		}
		return new NavigationRoutePayload(match, phase, destination,
				new NavigationRoute(waypoints, segments));
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

}
