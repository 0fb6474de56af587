package net.dornerex.veiled.infrastructure.navigation.search;

import java.util.UUID;

import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationObstacles;
import net.dornerex.veiled.map.model.position.PositionRegion;

/**
 * Complete identity of a navigation search request.
 */
public record NavigationSearchKey(
        UUID contextId,
        long contextSequence,
        String targetId,
        long targetRevision,
        long graphRevision,
        long accessRevision,
        PositionRegion destination,
        int startRegion,
        NavigationObstacles obstacles
) {
}
