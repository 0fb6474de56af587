/*
 * Reports a non-null map as legacy when its schema version is not 9 or its world template ID
 * contains a colon.
 */
package net.dornerex.veiled.map.persistence;

import net.dornerex.veiled.map.model.MapDefinition;

public final class MapDefinitionMigration {
    private MapDefinitionMigration() {}

    public static boolean isLegacyWorldReference(MapDefinition map) {
        return map != null &&
            (map.schemaVersion() != 9 ||
                map.worldTemplateId() != null && map.worldTemplateId().contains(":"));
    }
}
