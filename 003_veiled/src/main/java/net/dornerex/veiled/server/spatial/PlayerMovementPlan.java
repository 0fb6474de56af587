/*
 * Holds a player's boundary snapshot together with a room id that may be null and a position
 * revision. UNRESTRICTED pairs the empty snapshot with no room and revision 0. mapVolume builds a
 * map-wide boundary volume from the map's play area and vertical bounds.
 */
package net.dornerex.veiled.server.spatial;

import java.util.Objects;

import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.position.boundary.BoundaryReason;
import net.dornerex.veiled.position.boundary.BoundarySnapshot;
import net.dornerex.veiled.position.boundary.BoundaryVolume;
import net.dornerex.veiled.position.boundary.VerticalPolicy;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;

public record PlayerMovementPlan(BoundarySnapshot snapshot,
                                 AcousticRoomId legacyRoom,
                                 long positionRevision) {
    public static final PlayerMovementPlan UNRESTRICTED = new PlayerMovementPlan(BoundarySnapshot.EMPTY, null, 0L);

    public PlayerMovementPlan {
        Objects.requireNonNull(snapshot);
    }

    public static BoundaryVolume mapVolume(MapDefinition map) {
        VerticalPlayBounds bounds = map.verticalBounds();
        return new BoundaryVolume("map", BoundaryReason.MAP, map.playArea(),
                new VerticalPolicy.RecoveryBand(bounds.minY(), bounds.maxY() + 1D));
    }
}
