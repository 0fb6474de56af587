/*
 * Keeps the published, legacy and draft map definitions from a MapStore in three insertion-ordered
 * tables, and passes validation and compatibility checks through to their services. reload
 * rebuilds all three tables from the store, and the constructor runs it. save, delete and
 * saveDraft write to the store first. They change the tables only if that write did not throw, and
 * they turn an IOException into an IllegalStateException. Editable lookups pick a draft over the
 * published entry only when the draft has a higher revision.
 */
package net.dornerex.veiled.map;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.server.VeiledOperationException;
import net.dornerex.veiled.world.WorldState;

public final class MapRepository {
    private final MapValidationService validation;
    private final MapCompatibilityAnalyzer compatibility;
    private final MapStore store;
    /**
     * Published definitions by map ID; keys never overlap with legacyMaps after a reload.
     */
    private final Map<String, MapDefinition> maps = new LinkedHashMap<>();
    /**
     * Definitions the store reports as legacy, kept apart so they can be migrated (see
     * requireForMigration).
     */
    private final Map<String, MapDefinition> legacyMaps = new LinkedHashMap<>();
    /**
     * Unpublished drafts by map ID; reload keeps only drafts newer than their published revision,
     * but saveDraft stores any draft it is given.
     */
    private final Map<String, MapDefinition> drafts = new LinkedHashMap<>();

    public MapRepository(MapStore store, MapValidationService validation) {
        this.store = store;
        this.validation = validation;
        this.compatibility = new MapCompatibilityAnalyzer(validation);
        // Loading in the constructor means a failed or duplicate-ID load aborts construction with
        // an IllegalStateException.
        reload();
    }

    public ValidationReport validateMatch(MapDefinition map, int playerCount, GameConfig config, WorldState worldState) {
        return validation.validateMatch(map, playerCount, config, worldState);
    }

    public MapCompatibilityReport analyzeCompatibility(
            MapDefinition map,
            int playerCount,
            GameConfig config,
            WorldState worldState) {
        return compatibility.analyze(map, playerCount, config, worldState);
    }

    public ValidationReport validateDefinition(MapDefinition map) {
        return validation.validateDefinition(map);
    }

    public MapDefinition get(String id) {
        return maps.get(id);
    }

    public MapDefinition getDraft(String id) {
        return drafts.get(id);
    }

    public MapDefinition getEditable(String id) {
        MapDefinition map = maps.get(id);
        MapDefinition draft = drafts.get(id);
        // With published revision 3 and a draft at 4, the draft wins; with a draft at 3 the
        // published map wins; with no published map any draft is returned.
        return draft != null && (map == null || draft.revision() > map.revision()) ? draft : map;
    }

    public MapDefinition requireEditable(String id) {
        MapDefinition map = getEditable(id);
        if (map == null) throw VeiledOperationException.translated("error.veiled.map.unknown_id", id);
        return map;
    }

    public Collection<MapDefinition> editableMaps() {
        Map<String, MapDefinition> editable = new LinkedHashMap<>(maps);
        // Draft IDs overwrite their published entries in place and draft-only IDs are appended
        // after the published ones; the result is an unmodifiable snapshot.
        drafts.keySet().forEach(id -> editable.put(id, getEditable(id)));
        return List.copyOf(editable.values());
    }

    public MapDefinition require(String id) {
        MapDefinition map = maps.get(id);
        if (map == null) throw VeiledOperationException.translated("error.veiled.map.unknown_id", id);
        return map;
    }

    public Collection<MapDefinition> all() {
        return List.copyOf(maps.values());
    }

    public List<MapDefinition> persistedDefinitions(String id) {
        try {
            return store.persistedDefinitions(id);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot inspect committed map " + id, failure);
        }
    }

    public MapDefinition getLegacy(String id) {
        return legacyMaps.get(id);
    }

    public MapDefinition requireLegacy(String id) {
        MapDefinition map = legacyMaps.get(id);
        if (map == null) throw VeiledOperationException.translated("error.veiled.map.unknown_id", id);
        return map;
    }

    public Collection<MapDefinition> legacyMaps() {
        return List.copyOf(legacyMaps.values());
    }

    public boolean hasLegacyMaps() {
        return !legacyMaps.isEmpty();
    }

    public MapDefinition requireForMigration(String id) {
        MapDefinition current = maps.get(id);
        // A current map is used only while it still references a legacy world; otherwise the
        // legacy table is tried.
        if (current != null && MapDefinitionMigration.isLegacyWorldReference(current)) return current;
        MapDefinition legacy = legacyMaps.get(id);
        if (legacy != null) return legacy;
        throw VeiledOperationException.translated("error.veiled.map.migration_unavailable", id);
    }

    public boolean templateUsedByOtherMap(String templateId, String mapId) {
        // Published and draft maps are both searched, excluding mapId itself, so a map's own draft
        // never counts against it; legacy maps are not considered.
        return Stream.concat(maps.values().stream(), drafts.values().stream())
            .anyMatch(map -> !map.id().equals(mapId) && map.worldTemplateId().equals(templateId));
    }

    public void reload() {
        MapStore.LoadedMaps loaded;
        try {
            loaded = store.loadAll();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to load Veiled maps", exception);
        }
        // Both tables are built in temporaries so a duplicate ID throws before the live tables are
        // cleared.
        Map<String, MapDefinition> nextMaps = new LinkedHashMap<>();
        Map<String, MapDefinition> nextLegacy = new LinkedHashMap<>();
        for (MapDefinition map : loaded.current())
            if (nextMaps.putIfAbsent(map.id(), map) != null)
                throw new IllegalStateException("Duplicate loaded map ID: " + map.id());
        for (MapDefinition map : loaded.legacy())
            if (nextLegacy.putIfAbsent(map.id(), map) != null || nextMaps.containsKey(map.id()))
                throw new IllegalStateException("Duplicate loaded map ID: " + map.id());
        maps.clear();
        maps.putAll(nextMaps);
        legacyMaps.clear();
        legacyMaps.putAll(nextLegacy);
        drafts.clear();
        for (MapDefinition draft : loaded.drafts()) {
            MapDefinition published = maps.get(draft.id());
            // Drafts at or below the published revision are dropped, so a draft at revision 2 of a
            // map published at 2 is discarded.
            if (published != null && draft.revision() <= published.revision()) continue;
            drafts.put(draft.id(), draft);
        }
    }

    public void save(MapDefinition map) {
        try {
            store.save(map);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to save map " + map.id(), exception);
        }
        maps.put(map.id(), map);
        // A successful save promotes the ID out of the legacy table and discards its draft.
        legacyMaps.remove(map.id());
        drafts.remove(map.id());
    }

    public void delete(String id) {
        // Throws unknown_id before touching the store; a map that exists only in the legacy table
        // fails here.
        requireEditable(id);
        try {
            store.delete(id);
        } catch (IOException failure) {
            throw new IllegalStateException("Unable to delete map " + id, failure);
        }
        maps.remove(id);
        drafts.remove(id);
    }

    public void saveDraft(MapDefinition map) {
        try {
            store.saveDraft(map);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to save draft " + map.id(), exception);
        }
        drafts.put(map.id(), map);
    }
}
