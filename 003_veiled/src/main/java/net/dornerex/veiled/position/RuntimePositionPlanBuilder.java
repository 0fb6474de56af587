/*
 * Checks a map against its acoustic topology and, if that passes, maps each player slot index to
 * the acoustic room that holds that slot's house.
 */
package net.dornerex.veiled.position;

import java.util.HashMap;

import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticMapValidator;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.validation.MapCompilationException;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;

public final class RuntimePositionPlanBuilder {
    public RuntimePositionPlan build(MapDefinition map, AcousticTopology topology) {
        var report = new AcousticMapValidator().validate(map, topology);
        // Any validation issue stops the build and throws every reported issue, so a plan is never
        // built from an invalid map.
        if (!report.valid()) {
            throw new MapCompilationException(report.issues());
        }
        // Keys follow playerSlots order, so the third slot gets key 2; each result of locateRoom
        // is stored as returned.
        var rooms = new HashMap<Integer, AcousticRoomId>();
        for (int i = 0; i < map.playerSlots().size(); i++) {
            rooms.put(i, topology.locateRoom(map.playerSlots().get(i).house()));
        }
        return new RuntimePositionPlan(rooms);
    }
}
