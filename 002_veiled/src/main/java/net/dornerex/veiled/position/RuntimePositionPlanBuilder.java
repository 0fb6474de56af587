/*
 * Validates the map against its acoustic topology and, only if that passes, maps each player slot
 * index to the night room located at the slot's house. An invalid map throws
 * MapCompilationException carrying the validator's issues, so no plan is built from it.
 */
package net.dornerex.veiled.position;

import java.util.HashMap;

import net.dornerex.veiled.acoustic.AcousticMapValidator;
import net.dornerex.veiled.acoustic.AcousticRoomId;
import net.dornerex.veiled.acoustic.AcousticTopology;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.validation.MapCompilationException;

public final class RuntimePositionPlanBuilder {
    public RuntimePositionPlan build(
            MapDefinition map,
            AcousticTopology topology
    ) {
        var report = new AcousticMapValidator().validate(map, topology);
        if (!report.valid()) {
            throw new MapCompilationException(report.issues());
        }

        var rooms = new HashMap<Integer, AcousticRoomId>();
        // Keys are zero-based list positions, so slot 0 is the first entry of playerSlots.
        for (int i = 0; i < map.playerSlots().size(); i++) {
            rooms.put(i, topology.locateRoom(map.playerSlots().get(i).house()));
        }

        return new RuntimePositionPlan(rooms);
    }
}
