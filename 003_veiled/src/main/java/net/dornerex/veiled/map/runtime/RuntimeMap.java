/*
 * Pairs a map definition with its live level, runtime id and world purpose; slot(index) reads a
 * player slot from the definition.
 */
package net.dornerex.veiled.map.runtime;

import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.minecraft.server.level.ServerLevel;

public record RuntimeMap(MapDefinition definition, String runtimeId, ServerLevel level, WorldPurpose purpose) {public PlayerSlot slot(int index){return definition.playerSlots().get(index);}}
