/*
 * Collects a map's position regions into one immutable list in a fixed order: the day spawn, then
 * each named location's target, then for match maps each slot's house and meeting seat, followed
 * by all execution positions.
 */
package net.dornerex.veiled.map.spatial;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;

public final class SpatialDestinations {
    private SpatialDestinations() {}

    public static List<PositionRegion> required(MapDefinition map) {
        var targets = new ArrayList<PositionRegion>();
        if (map.daySpawn() != null) targets.add(map.daySpawn());
        for (var location : map.spatial().locations()) targets.add(location.target());
        // Lobby maps contribute only the spawn and the location targets.
        if (map.kind() == MapKind.MATCH) {
            for (PlayerSlot slot : map.playerSlots()) {
                if (slot.house() != null) targets.add(slot.house());
                if (slot.meetingSeat() != null) targets.add(slot.meetingSeat());
            }
            targets.addAll(map.executionPositions());
        }
        return List.copyOf(targets);
    }
}
