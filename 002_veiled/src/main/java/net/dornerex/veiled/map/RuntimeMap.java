/*
 * Binds a map definition to a runtime ID, a server level and a world purpose; slot reads from the
 * definition's player slot list by index.
 */
package net.dornerex.veiled.map;

import net.dornerex.veiled.world.WorldPurpose;
import net.minecraft.server.level.ServerLevel;

public record RuntimeMap(MapDefinition definition, String runtimeId, ServerLevel level,
        WorldPurpose purpose) {
    public PlayerSlot slot(int index) { return definition.playerSlots().get(index); }
}
