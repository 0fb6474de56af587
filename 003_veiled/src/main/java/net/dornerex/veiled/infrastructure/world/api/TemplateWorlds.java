/*
 * Reports a template's WorldState for a map definition, either generally or for one specific
 * WorldPurpose.
 */
package net.dornerex.veiled.infrastructure.world.api;

import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.map.model.MapDefinition;

public interface TemplateWorlds {
    WorldState templateState(MapDefinition definition);
    WorldState templateState(
            MapDefinition definition,
            WorldPurpose purpose
    );
}
