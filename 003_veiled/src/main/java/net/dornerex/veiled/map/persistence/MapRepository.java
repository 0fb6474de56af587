package net.dornerex.veiled.map.persistence;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapIds;
import net.dornerex.veiled.map.publication.MapCompatibilityAnalyzer;
import net.dornerex.veiled.map.publication.MapCompatibilityReport;
import net.dornerex.veiled.map.publication.MapValidationService;
import net.dornerex.veiled.map.validation.ValidationReport;

/** Owns map registries, validation, compatibility, and the storage boundary. */
public final class MapRepository {
  private final MapValidationService validation;
  private final MapCompatibilityAnalyzer compatibility;
  private final MapStore store;
  private final Map<String, MapDefinition> maps = new LinkedHashMap<>();
  private final Map<String, MapDefinition> legacyMaps = new LinkedHashMap<>();
  private final Map<String, MapDefinition> drafts = new LinkedHashMap<>();
  private final Map<String, MapDefinition> repairableMaps = new LinkedHashMap<>();
  /**
   * Never mutated in place; every update swaps in a new unmodifiable list, so a list already
   * handed out by loadProblems() does not change under its caller.
   */
  private List<MapStore.MapLoadProblem> loadProblems = List.of();

  public MapRepository(MapStore store, MapValidationService validation) {
    this.store = store;
    this.validation = validation;
    this.compatibility = new MapCompatibilityAnalyzer(validation);
    // The constructor loads at once, so a storage failure or a duplicate map ID surfaces here as
    // an exception rather than as an empty repository.
    reload();
  }

  /** Validates one map for a match with the given player count and world state. */
  public ValidationReport validateMatch(
      MapDefinition map, int playerCount, GameConfig config, WorldState worldState) {
    return validation.validateMatch(map, playerCount, config, worldState);
  }

  /** Analyzes how well a map fits the given player count, config and world state. */
  public MapCompatibilityReport analyzeCompatibility(
      MapDefinition map, int playerCount, GameConfig config, WorldState worldState) {
    return compatibility.analyze(map, playerCount, config, worldState);
  }

  /** Validates definition-local structure for authoring or publication. */
  public ValidationReport validateDefinition(MapDefinition map, boolean includeCartography) {
    return validation.validateDefinition(map, includeCartography);
  }

  public ValidationReport validateDefinition(MapDefinition map) {
    return validation.validateDefinition(map);
  }

  /** Returns the selectable/runtime definition, never a draft. */
  public MapDefinition get(String mapId) {
    return maps.get(mapId);
  }

  /** Returns only the latest persisted draft, never the active map or a legacy map. */
  public MapDefinition getDraft(String mapId) {
    return drafts.get(mapId);
  }

  /** Returns the most recent editable source: published, draft or repairable. */
  public MapDefinition getEditable(String mapId) {
    MapDefinition current = maps.get(mapId);
    MapDefinition draft = drafts.get(mapId);
    MapDefinition editable = current;
    // Ties go to the earlier source: a draft must have a strictly higher revision to replace the
    // published map, and a repairable source must beat both. With published 3 and draft 3, the
    // published map is returned.
    if (draft != null && (editable == null || draft.revision() > editable.revision())) {
      editable = draft;
    }
    MapDefinition repairable = repairableMaps.get(mapId);
    if (repairable != null && (editable == null || repairable.revision() > editable.revision())) {
      editable = repairable;
    }
    return editable;
  }

  /** Returns the editable source or rejects an unknown identifier. */
  public MapDefinition requireEditable(String mapId) {
    MapDefinition map = getEditable(mapId);
    if (map == null) {
      throw new MapStorageException(MapStorageException.Kind.NOT_FOUND, mapId, null);
    }
    return map;
  }

  /** Returns all editable definitions, one per map identity. */
  public Collection<MapDefinition> editableMaps() {
    LinkedHashSet<String> ids = new LinkedHashSet<>();
    ids.addAll(maps.keySet());
    ids.addAll(drafts.keySet());
    ids.addAll(repairableMaps.keySet());
    return ids.stream().map(this::getEditable).toList();
  }

  public List<MapStore.MapLoadProblem> loadProblems() {
    return loadProblems;
  }

  public long validDraftCount() {
    return drafts.size();
  }

  public boolean hasKnownId(String mapId) {
    return maps.containsKey(mapId)
        || drafts.containsKey(mapId)
        || legacyMaps.containsKey(mapId)
        || loadProblems.stream().anyMatch(problem -> problem.id().equals(mapId));
  }

  /** Small structural floor; semantic compatibility remains in {@link MapValidationService}. */
  private static boolean structurallyEditable(MapDefinition map) {
    // A null parse (an unreadable file) fails here, so only problems that still produced a
    // definition become repairable. The template ID must be lowercase letters, digits, '_' or '-'.
    return map != null
        && MapIds.valid(map.id())
        && map.displayName() != null
        && map.worldTemplateId() != null
        && map.worldTemplateId().matches("[a-z0-9_-]+")
        && map.playArea() != null
        && map.verticalBounds() != null
        && map.gameDefaults() != null
        && map.revision() >= 1
        && !MapDefinitionMigration.isLegacyWorldReference(map);
  }

  /** Returns the selectable/runtime map, rejecting an unknown identifier explicitly. */
  public MapDefinition require(String mapId) {
    MapDefinition map = maps.get(mapId);
    if (map == null) {
      throw new MapStorageException(MapStorageException.Kind.NOT_FOUND, mapId, null);
    }
    return map;
  }

  /** Returns all selectable/runtime maps. */
  public Collection<MapDefinition> all() {
    return List.copyOf(maps.values());
  }

  /** Returns the persisted definitions stored under one identifier. */
  public List<MapDefinition> persistedDefinitions(String mapId) {
    try {
      return store.persistedDefinitions(mapId);
    } catch (IOException e) {
      throw new MapStorageException(MapStorageException.Kind.STORAGE_FAILURE, mapId, e);
    }
  }

  /** Returns all persisted identities sharing an identifier. */
  public List<MapStore.PersistedMapIdentity> persistedIdentities(String mapId) {
    try {
      return store.persistedIdentities(mapId);
    } catch (IOException e) {
      throw new MapStorageException(MapStorageException.Kind.STORAGE_FAILURE, mapId, e);
    }
  }

  /** Returns one legacy definition; it is never runtime content. */
  public MapDefinition getLegacy(String mapId) {
    return legacyMaps.get(mapId);
  }

  public MapDefinition requireLegacy(String mapId) {
    MapDefinition map = legacyMaps.get(mapId);
    if (map == null) {
      throw new MapStorageException(MapStorageException.Kind.NOT_FOUND, mapId, null);
    }
    return map;
  }

  /** Returns every unmigrated legacy source. */
  public Collection<MapDefinition> legacyMaps() {
    return List.copyOf(legacyMaps.values());
  }

  public boolean hasLegacyMaps() {
    return !legacyMaps.isEmpty();
  }

  /** Returns either a migratable runtime source or an explicitly migratable legacy source. */
  public MapDefinition requireForMigration(String mapId) {
    MapDefinition runtime = maps.get(mapId);
    // A runtime map is offered for migration only while it still uses a legacy world reference;
    // otherwise the legacy registry is tried.
    if (runtime != null && MapDefinitionMigration.isLegacyWorldReference(runtime)) {
      return runtime;
    }
    MapDefinition legacy = legacyMaps.get(mapId);
    if (legacy != null) {
      return legacy;
    }
    throw new MapStorageException(
        MapStorageException.Kind.MIGRATION_UNAVAILABLE, mapId, null);
  }

  /** Checks whether any loaded source other than the given map uses the template. */
  public boolean templateUsedByOtherMap(String templateId, String mapId) {
    return Stream.of(maps.values(), drafts.values(),
            repairableMaps.values(), legacyMaps.values())
        .flatMap(Collection::stream)
        .anyMatch(map -> !map.id().equals(mapId)
            && Objects.equals(map.worldTemplateId(), templateId));
  }

  /** Checks every loaded source, including drafts, repairable and legacy sources. */
  public boolean referencesTemplate(String templateId) {
    return Stream.of(
            maps.values(), drafts.values(), repairableMaps.values(), legacyMaps.values())
        .flatMap(Collection::stream)
        .anyMatch(map -> Objects.equals(map.worldTemplateId(), templateId));
  }

  /** Rereads persisted state and replaces the registries. */
  public void reload() {
    MapStore.LoadedMaps loaded;
    try {
      loaded = store.loadAll();
    } catch (IOException e) {
      // A full reload concerns no single map, so an empty ID is reported.
      throw new MapStorageException(MapStorageException.Kind.STORAGE_FAILURE, "", e);
    }
    installLoaded(loaded);
  }

  /** Creates a separate repository freshly loaded from the same store. */
  public MapRepository detachedCopy() {
    // The copy reloads from the store and shares no registries with this instance.
    return new MapRepository(store, validation);
  }

  /** Loads persisted sources without installing them into live registries. */
  public MapStore.LoadedMaps loadDetached() throws IOException {
    return store.loadAll();
  }

  public void installLoaded(MapStore.LoadedMaps loaded) {
    Map<String, MapDefinition> nextMaps = new LinkedHashMap<>();
    Map<String, MapDefinition> nextLegacy = new LinkedHashMap<>();
    Map<String, MapDefinition> nextRepairable = new LinkedHashMap<>();
    // Several problems can share one ID; only the highest revision is kept. Revisions 2 and 5
    // leave 5.
    for (MapStore.MapLoadProblem problem : loaded.problems()) {
      MapDefinition parsed = problem.parsed();
      if (!structurallyEditable(parsed)) {
        continue;
      }
      MapDefinition existing = nextRepairable.get(parsed.id());
      if (existing == null || parsed.revision() > existing.revision()) {
        nextRepairable.put(parsed.id(), parsed);
      }
    }
    for (MapDefinition map : loaded.current()) {
      if (nextMaps.putIfAbsent(map.id(), map) != null) {
        throw new IllegalStateException("Duplicate loaded map ID: " + map.id());
      }
    }
    for (MapDefinition map : loaded.legacy()) {
      // A legacy ID that also appears among current maps is rejected, not shadowed.
      if (nextLegacy.putIfAbsent(map.id(), map) != null || nextMaps.containsKey(map.id())) {
        throw new IllegalStateException("Duplicate loaded map ID: " + map.id());
      }
    }
    // Live registries are cleared only after both duplicate checks have passed, so a failed
    // install leaves the previous state intact.
    maps.clear();
    maps.putAll(nextMaps);
    legacyMaps.clear();
    legacyMaps.putAll(nextLegacy);
    drafts.clear();
    for (MapDefinition draft : loaded.drafts()) {
      MapDefinition active = maps.get(draft.id());
      // A draft at or below the active revision is dropped. Active 4 with draft 4 keeps no draft.
      if (active == null || draft.revision() > active.revision()) {
        drafts.put(draft.id(), draft);
      }
    }
    repairableMaps.clear();
    repairableMaps.putAll(nextRepairable);
    loadProblems = List.copyOf(loaded.problems());
  }

  /** Makes the readable persisted result authoritative for one map only. */
  public void installScoped(MapStore.LoadedMaps loaded, String mapId) {
    // Everything held for mapId is removed first, so an ID that is absent from the loaded result
    // disappears entirely. Other IDs are left untouched.
    maps.remove(mapId);
    legacyMaps.remove(mapId);
    drafts.remove(mapId);
    repairableMaps.remove(mapId);
    // No duplicate check here; if the result holds several current entries for the ID, the last
    // one wins.
    loaded.current().stream()
        .filter(map -> map.id().equals(mapId))
        .forEach(map -> maps.put(mapId, map));
    loaded.legacy().stream()
        .filter(map -> map.id().equals(mapId))
        .forEach(map -> legacyMaps.put(mapId, map));
    loaded.drafts().stream()
        .filter(map -> map.id().equals(mapId))
        .filter(map -> !maps.containsKey(mapId) || map.revision() > maps.get(mapId).revision())
        .forEach(map -> drafts.put(mapId, map));
    var retainedProblems = loaded.problems().stream().filter(problem -> problem.id().equals(mapId)).toList();
    for (MapStore.MapLoadProblem problem : retainedProblems) {
      MapDefinition parsed = problem.parsed();
      if (structurallyEditable(parsed)) {
        repairableMaps.compute(mapId,
            (ignored, old) -> old == null || parsed.revision() > old.revision() ? parsed : old);
      }
    }
    // Problems for other IDs survive; those for this ID are replaced by the freshly loaded ones.
    loadProblems = Stream.concat(
            loadProblems.stream().filter(problem -> !problem.id().equals(mapId)),
            retainedProblems.stream())
        .toList();
  }

  /** A persisted definition and whether it was written as a draft. */
  public record PersistedDefinition(MapDefinition definition, boolean draft) {}

  public PersistedDefinition persistDefinition(MapDefinition map, boolean draft)
      throws IOException {
    // Only the store is written here; registries change only when the result is passed to
    // installPersisted.
    if (draft) {
      store.saveDraft(map);
    } else {
      store.save(map);
    }
    return new PersistedDefinition(map, draft);
  }

  /** Installs a persisted definition into the registries. */
  public void installPersisted(PersistedDefinition persisted) {
    MapDefinition map = persisted.definition();
    if (persisted.draft()) {
      drafts.put(map.id(), map);
      // Unlike loading, an equal revision replaces the repairable source, so the newly saved draft
      // is what getEditable sees.
      repairableMaps.compute(
          map.id(),
          (ignored, previous) ->
              previous == null || map.revision() >= previous.revision() ? map : previous);
      // Only draft-file problems are cleared, since a draft save leaves the published file and its
      // problems as they were.
      clearProblemsFor(map.id(), "draft.json");
    } else {
      // A published save supersedes every other source for the ID, including any legacy copy and
      // pending draft.
      maps.put(map.id(), map);
      legacyMaps.remove(map.id());
      drafts.remove(map.id());
      repairableMaps.remove(map.id());
      clearProblemsFor(map.id(), "map.json");
      clearProblemsFor(map.id(), "draft.json");
    }
  }

  /** Saves a runtime definition; draft replacement is handled separately. */
  public void save(MapDefinition map) {
    try {
      // Registries are updated only if the write succeeded; on IOException nothing is installed.
      installPersisted(persistDefinition(map, false));
    } catch (IOException e) {
      throw new MapStorageException(MapStorageException.Kind.STORAGE_FAILURE, map.id(), e);
    }
  }

  /** Deletes every persisted source for one validated identifier. */
  public void delete(String mapId) {
    delete(mapId, null);
  }

  /** Deletes source files, optionally moving them into the given quarantine. */
  public void delete(String mapId, String quarantineId) {
    // Fails with NOT_FOUND before any file is touched. An ID known only as legacy or only through
    // load problems is rejected here, because getEditable ignores both.
    requireEditable(mapId);
    persistDelete(mapId, quarantineId);
    // Runs only after the store call returned, so a storage failure leaves the registries
    // unchanged.
    installDeleted(mapId);
  }

  public void persistDelete(String mapId, String quarantineId) {
    try {
      if (quarantineId == null) {
        store.delete(mapId);
      } else {
        store.quarantineDelete(mapId, quarantineId);
      }
    } catch (IOException e) {
      throw new MapStorageException(MapStorageException.Kind.STORAGE_FAILURE, mapId, e);
    }
  }

  public void installDeleted(String mapId) {
    maps.remove(mapId);
    drafts.remove(mapId);
    legacyMaps.remove(mapId);
    repairableMaps.remove(mapId);
    // All problems for the ID go, whatever file they came from.
    loadProblems = loadProblems.stream().filter(p -> !p.id().equals(mapId)).toList();
  }

  /** Reports whether the map's metadata directory exists. */
  public boolean metadataDirectoryExists(String mapId) {
    return store.metadataDirectoryExists(mapId);
  }

  public boolean deletionQuarantineExists(String mapId, String quarantineId) {
    return store.deletionQuarantineExists(mapId, quarantineId);
  }

  public void removeDeletionQuarantine(String mapId, String quarantineId) {
    try {
      store.removeDeletionQuarantine(mapId, quarantineId);
    } catch (IOException e) {
      throw new MapStorageException(MapStorageException.Kind.STORAGE_FAILURE, mapId, e);
    }
  }

  /** Writes an inactive draft without changing {@link #get(String)}. */
  public void saveDraft(MapDefinition map) {
    try {
      installPersisted(persistDefinition(map, true));
    } catch (IOException e) {
      throw new MapStorageException(MapStorageException.Kind.STORAGE_FAILURE, map.id(), e);
    }
  }

  private void clearProblemsFor(String mapId, String filename) {
    loadProblems = loadProblems.stream()
        .filter(p -> !p.id().equals(mapId) || !p.filename().equals(filename))
        .toList();
  }
}
