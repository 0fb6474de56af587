/*
 * Identifies a search by match, graph and access revisions, destination, start region and
 * obstacles; the search cache compares keys with equals to recognise a repeated failed search.
 */
package net.dornerex.veiled.navigation;

import java.util.UUID;

import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.map.PositionRegion;

public record NavigationSearchKey(
        UUID matchId,
        long graphRevision,
        long accessRevision,
        PositionKind destinationKind,
        PositionRegion destination,
        int startRegion,
        NavigationObstacles obstacles
) {
}
