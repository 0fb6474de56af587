package net.dornerex.veiled.map;

/** Identifies maps that still use a legacy schema or a namespaced world reference. */
public final class MapDefinitionMigration {
    private MapDefinitionMigration() {
    }

    /**
     * Returns false for a null map. Otherwise it returns true when the schema differs from the
     * current one in either direction, or when the world template id contains a colon.
     */
    public static boolean isLegacyWorldReference(MapDefinition map) {
        return map != null && (map.schemaVersion() != MapDefinition.CURRENT_SCHEMA
                || (map.worldTemplateId() != null && map.worldTemplateId().contains(":")));
    }
}
