/*
 * Turns the lobby's waiting configuration and room state into client-facing setup views and
 * assembles them into one setup snapshot payload. The match setup, roster setup and game settings
 * views and the match preset options are each projected from the Inputs source plus injected
 * suppliers for the waiting config, its revision, validation and game-config resolution. Several
 * caches keep repeated calls cheap: synergy analyses in a 32-entry least-recently-used map, one
 * compatibility report per map id, and cached views compared by input records so their revision
 * numbers only advance when content changes. setupSnapshot reuses a prepared payload until any
 * input in its key changes, and invalidate() or gameSettingsChanged() forces the next call to
 * rebuild.
 */
package net.dornerex.veiled.server.setup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.model.GameConfigOverrides;
import net.dornerex.veiled.config.model.GameConfigResolver;
import net.dornerex.veiled.config.model.LocatorBarMode;
import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.config.model.WaitingRosterConfig;
import net.dornerex.veiled.config.model.WaitingRosterConfigurationEditor;
import net.dornerex.veiled.config.presets.MatchPreset;
import net.dornerex.veiled.config.presets.MatchPresetRepository;
import net.dornerex.veiled.config.presets.RosterPreset;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.config.validation.ConfigValidationIssue;
import net.dornerex.veiled.config.validation.GameConfigValidator;
import net.dornerex.veiled.config.validation.MatchGameConfigValidator;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.search.RosterConfigurationValidator;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyIssue;
import net.dornerex.veiled.game.content.role.synergy.RoleSynergyValidator;
import net.dornerex.veiled.game.session.state.MatchParameters;
import net.dornerex.veiled.game.session.state.RoleRuleValues;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.persistence.MapDefinitionMigration;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.publication.MapCompatibilityReport;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.projection.setup.SetupRosterProjector;
import net.dornerex.veiled.network.view.setup.room.LobbyParticipantView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupIssueView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupMapView;
import net.dornerex.veiled.network.view.setup.room.MatchSetupView;
import net.dornerex.veiled.network.view.setup.room.SetupIssueDestination;
import net.dornerex.veiled.network.view.setup.roster.MatchSetupRosterView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.dornerex.veiled.network.view.setup.settings.GameConfigIssueView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingEntryView;
import net.dornerex.veiled.network.view.setup.settings.GameSettingsView;
import net.dornerex.veiled.network.view.setup.settings.MatchPresetOptionView;
import net.dornerex.veiled.network.view.setup.settings.MatchPresetSettingDifferenceView;
import net.dornerex.veiled.server.PlayerConnectionCoordinator;
import net.dornerex.veiled.server.runtime.AdministrationAvailability;

public final class SetupProjectionBuilder
{
    /**
     * Every accessor is called again on each build, so results always reflect the room's current
     * state rather than a copy taken at construction.
     */
    private final Inputs source;
    private final Supplier<WaitingConfig> waitingConfig;
    private final LongSupplier waitingConfigRevision;
    /**
     * A RuntimeException thrown from this consumer makes projectMatchPreset report the preset as
     * invalid instead of propagating.
     */
    private final Consumer<WaitingConfig> validate;
    private final BiFunction<MapDefinition, GameConfigOverrides, GameConfig> resolve;
    /**
     * Constructed with accessOrder true, so each get moves its key to the end and iteration starts
     * at the least recently used key; cachedSynergyIssues caps it at 32 entries.
     */
    private final Map<SynergyKey, List<RoleSynergyIssue>> synergyCache = new LinkedHashMap<>(16, .75f, true);
    /**
     * Counters that only grow: roleSetupRevision when the roster view is rebuilt,
     * setupSnapshotRevision when snapshot content differs from the previous build.
     */
    private long roleSetupRevision, setupSnapshotRevision;
    /**
     * The prepared payload is built with SetupSnapshotPayload.PUSH as its request id, and
     * setupSnapshot copies it with each caller's id.
     */
    private SetupSnapshotPayload preparedSetup; private SetupSnapshotInputs cachedSnapshotInputs;
    /**
     * Part of PreparedSetupKey, so bumping it forces a rebuild even when every other key component
     * is unchanged.
     */
    private long setupProjectionGeneration;
    private PreparedSetupKey preparedSetupKey;
    private RoleSetupInputs cachedRoleSetupInputs; private RosterSetupView cachedRoleSetup;
    /**
     * gameSettingsRevision is only advanced by gameSettingsChanged; matchSetupRevision is advanced
     * by matchSetupView when the built view differs.
     */
    private long gameSettingsRevision, matchSetupRevision; private MatchSetupView cachedMatchSetup;

    public interface Inputs {
        ContentCatalog content();
        RosterConfigurationValidator rosterValidator();
        RoleSynergyValidator synergyValidator();
        WaitingRosterConfigurationEditor rosterEditor();
        MapRepository maps();
        WorldState templateState(MapDefinition map);
        boolean hasCompiledAcoustics(MapDefinition map);
        MatchPresetRepository matchPresets();
        boolean installedSources();
        MapDefinition matchMap(String id);
        MapDefinition requireMatchMap(String id);
        Collection<MapDefinition> matchMaps();
        void requireWaitingState();
        List<UUID> waitingParticipants();
        WaitingRoster.Snapshot waitingRosterSnapshot();
        List<PlayerConnectionCoordinator.WaitingPlayerStatus> waitingPlayerStatuses();
        UUID roomEpoch();
        long editorRevision();
        long rosterRevision();
        AdministrationAvailability administrationAvailability();
        List<ValidationIssue> startIssues();
    }

    /**
     * Cache hits depend on record equality of all three components; rules may be null when
     * lobbyRoleRules could not resolve them.
     */
    private record SynergyKey(
        RosterConfiguration configuration,
        int playerCount,
        RoleRuleValues rules
    ) {}

    /**
     * Excludes request id and revision, so two builds with the same content compare equal and
     * leave setupSnapshotRevision unchanged.
     */
    private record SetupSnapshotInputs(
        UUID epoch,
        long configRevision,
        long editorRevision,
        long rosterRevision,
        MatchSetupView match,
        RosterSetupView roster,
        GameSettingsView settings,
        List<MatchPresetOptionView> presets,
        boolean presetLoadFailed
    ) {}

    /**
     * Collects every input the snapshot is built from; equality against the stored key decides
     * whether setupSnapshot rebuilds.
     */
    private record PreparedSetupKey(
        UUID epoch,
        long configRevision,
        long generation,
        long editor,
        long roster,
        Object availability,
        List<PlayerConnectionCoordinator.WaitingPlayerStatus> participants,
        List<?> maps,
        List<MatchPreset> presets,
        boolean presetLoadFailed,
        List<?> worldStates
    ) {}

    private record RoleSetupInputs(
        WaitingRosterConfig roster,
        int playerCount,
        RoleRuleValues rules,
        List<RoleSynergyIssue> synergy
    ) {}

    /**
     * Includes the resolved config and world state, so a change to overrides or world availability
     * invalidates a map's cached report.
     */
    private record CompatibilityKey(
        MapDefinition map,
        int playerCount,
        GameConfig config,
        WorldState state
    ) {}

    private record CachedCompatibility(
        CompatibilityKey key,
        MapCompatibilityReport report
    ) {}

    /**
     * Holds at most one entry per map id; a new key for the same id replaces the old entry, and
     * ids no longer found by matchMap are pruned in buildMatchSetupView.
     */
    private final Map<String, CachedCompatibility> compatibilityCache = new HashMap<>();

    public SetupProjectionBuilder(Inputs inputs, Supplier<WaitingConfig> waitingConfig, LongSupplier waitingConfigRevision, Consumer<WaitingConfig> validate, BiFunction<MapDefinition, GameConfigOverrides, GameConfig> resolve) {
        this.source = inputs;
        this.waitingConfig = waitingConfig;
        this.waitingConfigRevision = waitingConfigRevision;
        this.validate = validate;
        this.resolve = resolve;
    }

    private WaitingConfig waitingConfig() { return waitingConfig.get(); }
    private long waitingConfigRevision() { return waitingConfigRevision.getAsLong(); }
    private void validateWaitingConfiguration(WaitingConfig candidate) { validate.accept(candidate); }
    private GameConfig resolveGameConfig(MapDefinition map, GameConfigOverrides overrides) { return resolve.apply(map, overrides); }
    private RosterConfigurationValidator.Result validateRosterConfiguration(RosterConfiguration configuration, int count) { return source.rosterValidator().validate(configuration, count); }
    public long gameSettingsRevision() { return gameSettingsRevision; }
    /**
     * Also bumps the generation so the next setupSnapshot rebuilds with the new settings revision.
     */
    public void gameSettingsChanged() { gameSettingsRevision++; invalidate(); }
    public void invalidate() { setupProjectionGeneration++; }

    /**
     * Returns an empty list without running synergy analysis when the roster is invalid for the
     * given player count.
     */
    public List<RoleSynergyIssue> roleSynergyIssues(RosterConfiguration configuration, int playerCount) {
        if (!validateRosterConfiguration(configuration, playerCount).valid()) return List.of();
        return cachedSynergyIssues(configuration, playerCount, lobbyRoleRules(waitingConfig(), configuration));
    }

    public record CandidateRosterAnalysis(
        RoleRuleValues rules,
        RosterConfigurationValidator.Result validation,
        List<RoleSynergyIssue> synergy
    ) {}

    /**
     * Runs validation first and only analyzes synergy for a valid roster, so synergy is empty
     * whenever validation fails.
     */
    public CandidateRosterAnalysis candidateRosterAnalysis(WaitingConfig candidate, int playerCount) {
        RosterConfiguration configuration = candidate.roster().configuration();
        RosterConfigurationValidator.Result validation = validateRosterConfiguration(configuration, playerCount);
        RoleRuleValues rules = lobbyRoleRules(candidate, configuration);
        var synergy = validation.valid() ? cachedSynergyIssues(configuration, playerCount, rules) : List.<RoleSynergyIssue>of();
        return new CandidateRosterAnalysis(rules, validation, synergy);
    }

    /**
     * Returns null unless a map id is set, it names a MATCH map, and the map defaults merged with
     * the candidate's overrides pass GameConfigValidator with no issues.
     */
    private RoleRuleValues lobbyRoleRules(WaitingConfig candidate, RosterConfiguration configuration) {
        RoleRuleValues rules = null;
        if (candidate.mapId() != null) {
            MapDefinition map = source.matchMap(candidate.mapId());
            if (map != null && map.kind() == MapKind.MATCH) {
                GameConfig effective = GameConfigResolver.resolve(map.gameDefaults(), candidate.gameOverrides());
                if (GameConfigValidator.issues(effective).isEmpty()) rules = MatchParameters.resolveRoleRules(effective, configuration);
            }
        }
        return rules;
    }

    public List<RoleSynergyIssue> cachedSynergyIssues(RosterConfiguration configuration, int playerCount, RoleRuleValues rules) {
        var key = new SynergyKey(configuration, playerCount, rules);
        List<RoleSynergyIssue> previous = synergyCache.get(key);
        if (previous != null) return previous;
        // Analysis only runs on a miss; the returned list is the same instance stored in the cache
        // and shared with later callers.
        var result = source.synergyValidator().analyze(configuration, playerCount, rules);
        // Access-ordered map: drop the least recently used entry once full
        if (synergyCache.size() == 32) synergyCache.remove(synergyCache.keySet().iterator().next());
        synergyCache.put(key, result);
        return result;
    }

    /**
     * Player count comes from the waiting participants, and the cached view is returned unchanged
     * when roster, count, rules and synergy all equal the previous call.
     */
    public RosterSetupView rosterSetupView() {
        source.requireWaitingState();
        var candidate = waitingConfig();
        int playerCount = source.waitingParticipants().size();
        var analysis = candidateRosterAnalysis(candidate, playerCount);
        var inputs = new RoleSetupInputs(candidate.roster(), playerCount, analysis.rules(), analysis.synergy());
        if (inputs.equals(cachedRoleSetupInputs)) return cachedRoleSetup;
        // Pre-increment gives the first projected view revision 1, since cachedRoleSetupInputs
        // starts null and never equals the first inputs.
        cachedRoleSetup = SetupRosterProjector.project(++roleSetupRevision, source.content(), candidate.roster(), playerCount, analysis.validation(), analysis.synergy());
        cachedRoleSetupInputs = inputs;
        return cachedRoleSetup;
    }

    /**
     * A legacy world reference is always UNAVAILABLE; otherwise installed sources report AVAILABLE
     * for every map, and only without them is the map's template state consulted.
     */
    public WorldState mapWorldState(MapDefinition map) {
        if (MapDefinitionMigration.isLegacyWorldReference(map)) return WorldState.UNAVAILABLE;
        return source.installedSources() ? WorldState.AVAILABLE : source.templateState(map);
    }
    public MapCompatibilityReport analyzeMap(MapDefinition map, int playerCount) { return analyzeMap(map, playerCount, mapWorldState(map)); }
    /**
     * Resolves the config through the injected resolver with the current waiting overrides before
     * consulting the per-map cache.
     */
    public MapCompatibilityReport analyzeMap(MapDefinition map, int playerCount, WorldState state) {
        var config = resolveGameConfig(map, waitingConfig().gameOverrides());
        return cachedCompatibility(map, playerCount, config, state);
    }

    /**
     * Lookup is by map id, but the stored report is reused only when map, player count, config and
     * world state all equal the stored key.
     */
    private MapCompatibilityReport cachedCompatibility(MapDefinition map, int playerCount, GameConfig config, WorldState state) {
        var key = new CompatibilityKey(map, playerCount, config, state);
        CachedCompatibility previous = compatibilityCache.get(map.id());
        if (previous != null && previous.key().equals(key)) return previous.report();
        MapCompatibilityReport report = source.maps().analyzeCompatibility(map, playerCount, config, state);
        compatibilityCache.put(map.id(), new CachedCompatibility(key, report));
        return report;
    }

    /**
     * Player count here is taken from the waiting roster snapshot's participants.
     */
    public GameSettingsView gameSettingsView() { return gameSettingsView(waitingConfig(), source.waitingRosterSnapshot().participants().size()); }

    /**
     * buildSetupSnapshot only reaches this when the selected map id resolves through matchMap.
     */
    public GameSettingsView gameSettingsView(WaitingConfig candidate, int playerCount) {
        MapDefinition map = source.requireMatchMap(candidate.mapId());
        var defaults = map.gameDefaults();
        var overrides = candidate.gameOverrides();
        var effective = GameConfigResolver.resolve(defaults, overrides);
        var issues = new ArrayList<ConfigValidationIssue>();
        var gameConfigIssues = GameConfigValidator.issues(effective);
        issues.addAll(gameConfigIssues);
        issues.addAll(MatchGameConfigValidator.issues(effective, candidate.roster().configuration(), playerCount));
        // Role values are resolved only when the base game config has no issues; match-level
        // issues from MatchGameConfigValidator do not block them.
        boolean hasInvalidGameConfig = !gameConfigIssues.isEmpty();
        Map<String, Object> resolvedRoleValues = hasInvalidGameConfig
            ? Map.of()
            : MatchParameters.resolveRoleRules(effective, candidate.roster().configuration()).values();
        // One entry per catalog setting: the displayed effective value prefers a resolved role
        // value with the same id, while the input value uses the override or else the configured
        // effective value. For example, a role setting with no override shows its role-resolved
        // value but keeps the configured value as input.
        var entries = GameSettingCatalog.all().stream().map(key -> {
            Object override = key.overrideValue(overrides);
            Object effectiveValue = resolvedRoleValues.getOrDefault(key.id(), key.configuredValue(effective));
            return new GameSettingEntryView(
                key.id(),
                key.format(key.configuredValue(defaults)),
                override == null ? null : key.format(override),
                key.format(effectiveValue),
                key.type().name(),
                key.inputValue(override != null ? override : key.configuredValue(effective)),
                key.inputValue(key.configuredValue(defaults))
            );
        }).toList();
        // Uses the stored gameSettingsRevision; building this view never advances it.
        return new GameSettingsView(
            gameSettingsRevision,
            map.id(),
            entries,
            issues.stream().map(issue -> new GameConfigIssueView(issue.code(), issue.settingId(), issue.arguments())).toList()
        );
    }

    /**
     * The map list is copied once and reused for both the key and the per-map world states, so
     * both describe the same maps.
     */
    public SetupSnapshotPayload setupSnapshot(UUID requestId) {
        var maps = List.copyOf(source.matchMaps());
        var key = new PreparedSetupKey(
            source.roomEpoch(), waitingConfigRevision(), setupProjectionGeneration,
            source.editorRevision(), source.rosterRevision(), source.administrationAvailability(),
            List.copyOf(source.waitingPlayerStatuses()), maps, List.copyOf(source.matchPresets().all()),
            source.matchPresets().hasLoadError(), maps.stream().map(this::mapWorldState).toList()
        );
        // Rebuilds only on the first call or when any key component differs; otherwise every
        // caller shares the prepared payload.
        if (preparedSetup == null || !key.equals(preparedSetupKey)) {
            preparedSetup = buildSetupSnapshot(SetupSnapshotPayload.PUSH, key);
            preparedSetupKey = key;
        }
        // This local shadows the source field for the rest of the method.
        var source = preparedSetup;
        // Copies every field of the prepared payload except the request id, which becomes the
        // caller's.
        return new SetupSnapshotPayload(
            source.roomEpoch(), source.configRevision(), source.editorContextRevision(),
            source.rosterRevision(), requestId, source.revision(), source.matchSetup(),
            source.rosterSetup(), source.gameSettings(), source.matchPresets(), source.matchPresetLoadFailed()
        );
    }

    /**
     * The match view is built before the roster view; building it prunes the compatibility cache
     * before later lookups.
     */
    private SetupSnapshotPayload buildSetupSnapshot(UUID requestId, PreparedSetupKey key) {
        MatchSetupView match = matchSetupView();
        RosterSetupView roster = rosterSetupView();
        // Settings are left null when no map is selected or the id no longer resolves, which keeps
        // gameSettingsView's requireMatchMap from being reached.
        GameSettingsView settings = waitingConfig().mapId() == null || source.matchMap(waitingConfig().mapId()) == null ? null : gameSettingsView();
        // Presets are judged against the roster view's player count, which comes from the waiting
        // participants.
        int count = roster.playerCount();
        var presets = key.presets().stream().map(preset -> projectMatchPreset(preset, count)).toList();
        boolean presetLoadFailed = key.presetLoadFailed();
        var inputs = new SetupSnapshotInputs(
            key.epoch(), key.configRevision(), key.editor(), key.roster(), match, roster,
            settings, presets, presetLoadFailed
        );
        // Example: an invalidate() with no real change rebuilds the payload, but equal inputs keep
        // setupSnapshotRevision as it was.
        if (!inputs.equals(cachedSnapshotInputs)) {
            cachedSnapshotInputs = inputs;
            setupSnapshotRevision++;
        }
        return new SetupSnapshotPayload(
            key.epoch(), key.configRevision(), key.editor(), key.roster(), requestId,
            setupSnapshotRevision, match, roster, settings, presets, presetLoadFailed
        );
    }

    /**
     * Checks run cheapest first: roster preset support for the count, then a target map, then a
     * full trial of the preset's roster and overrides.
     */
    private MatchPresetOptionView projectMatchPreset(MatchPreset preset, int playerCount) {
        RosterPreset rosterPreset = (RosterPreset) source.content().presets().get(preset.rosterPresetId());
        // A missing or non-supporting roster preset is the only case reported with supportsCount
        // false.
        boolean supportsCount = rosterPreset != null && rosterPreset.supports(playerCount);
        if (!supportsCount) return invalidPresetView(preset, "error.veiled.roster.preset_player_count_unsupported", false);
        // A preset without its own map falls back to the currently selected map.
        String targetMapId = preset.mapId() == null ? waitingConfig().mapId() : preset.mapId();
        if (targetMapId == null) return invalidPresetView(preset, "error.veiled.setup.no_map_selected", true);
        MapDefinition targetMap = source.matchMap(targetMapId);
        if (targetMap == null) return invalidPresetView(preset, "error.veiled.map.not_found", true);
        // Any RuntimeException from applying the roster, validation, resolution or analysis marks
        // the preset invalid rather than failing the whole snapshot.
        try {
            var roster = source.rosterEditor().applyPreset(preset.rosterPresetId(), playerCount);
            var candidate = new WaitingConfig(targetMapId, roster, preset.gameOverrides());
            validateWaitingConfiguration(candidate);
            var proposed = resolveGameConfig(targetMap, preset.gameOverrides());
            // Calls the repository directly rather than cachedCompatibility, so trial configs
            // never replace a map's cached report.
            var compatibility = source.maps().analyzeCompatibility(targetMap, playerCount, proposed, mapWorldState(targetMap));
            if (!compatibility.compatible()) return invalidPresetView(preset, "error.veiled.match_preset.invalid", true);
            var currentMap = waitingConfig().mapId() == null ? null : source.matchMap(waitingConfig().mapId());
            var current = currentMap == null ? null : resolveGameConfig(currentMap, waitingConfig().gameOverrides());
            Map<String, Object> proposedRoleValues = MatchParameters.resolveRoleRules(proposed, roster.configuration()).values();
            Map<String, Object> currentRoleValues = current == null
                ? Map.of()
                : MatchParameters.resolveRoleRules(current, waitingConfig().roster().configuration()).values();
            var changes = new ArrayList<MatchPresetSettingDifferenceView>();
            // Differences are only listed when the current selection resolves to a map; with none
            // selected the change list stays empty.
            if (current != null) {
                for (var setting : GameSettingCatalog.all()) {
                    Object before = currentRoleValues.getOrDefault(setting.id(), setting.configuredValue(current));
                    Object after = proposedRoleValues.getOrDefault(setting.id(), setting.configuredValue(proposed));
                    // Example: a setting whose value is 60 now and 90 under the preset yields one
                    // difference entry with both values formatted.
                    if (!Objects.equals(before, after)) {
                        changes.add(new MatchPresetSettingDifferenceView(setting.id(), setting.format(before), setting.format(after)));
                    }
                }
            }
            // Valid presets carry an empty error key and the preset's own map id, which may be
            // null.
            return new MatchPresetOptionView(
                preset.id(), preset.rosterPresetId(), preset.mapId(), true, true, "",
                List.copyOf(changes)
            );
        } catch (RuntimeException failure) {
            return invalidPresetView(preset, "error.veiled.match_preset.invalid", true);
        }
    }

    private static MatchPresetOptionView invalidPresetView(MatchPreset preset, String errorKey, boolean supportsCount) {
        return new MatchPresetOptionView(
            preset.id(), preset.rosterPresetId(), preset.mapId(), supportsCount, false, errorKey, List.of()
        );
    }

    /**
     * A non-MATCH map or a legacy world reference returns a single error immediately without
     * running compatibility analysis.
     */
    public List<ValidationIssue> matchMapIssues(MapDefinition map, int playerCount) {
        if (map.kind() != MapKind.MATCH) return List.of(new ValidationIssue(IssueSeverity.ERROR, "map.kind.match_required", "mapId"));
        if (MapDefinitionMigration.isLegacyWorldReference(map)) {
            return List.of(new ValidationIssue(
                IssueSeverity.ERROR, "map.world.legacy", "worldTemplateId",
                List.of(map.id(), map.worldTemplateId())
            ));
        }
        var issues = new ArrayList<ValidationIssue>();
        // Merges map defaults with the current waiting overrides, so every map is checked under
        // the lobby's chosen overrides.
        var effective = GameConfigResolver.resolve(map.gameDefaults(), waitingConfig().gameOverrides());
        issues.addAll(cachedCompatibility(map, playerCount, effective, mapWorldState(map)).validation().issues());
        // The acoustic check only applies when installed sources are absent.
        if (!source.installedSources() && !source.hasCompiledAcoustics(map)) {
            issues.add(new ValidationIssue(
                IssueSeverity.ERROR, "map.acoustic.missing", "map",
                List.of(map.id(), Long.toString(map.artifactRevision()))
            ));
        }
        return List.copyOf(issues);
    }

    public static MatchSetupIssueView projectIssue(ValidationIssue issue) {
        return new MatchSetupIssueView(issue.severity(), issue.code(), issue.path(), destination(issue), issue.arguments());
    }

    /**
     * The first matching rule wins, so order matters: an issue with path "roster" goes to ROLES
     * even if its code starts with "map.".
     */
    private static SetupIssueDestination destination(ValidationIssue issue) {
        String path = issue.path();
        if (path.equals("roster")) return SetupIssueDestination.ROLES;
        if (path.equals("players")) return SetupIssueDestination.PARTICIPANTS;
        if (path.equals("presetId")) return SetupIssueDestination.PRESET_SELECTION;
        // Capacity issues are routed to map selection by code whatever their path.
        if (path.equals("mapId") || issue.code().equals("map.capacity.players")) return SetupIssueDestination.MAP_SELECTION;
        if (path.equals("runtime")) return SetupIssueDestination.RUNTIME;
        if (GameSettingCatalog.all().stream().anyMatch(key -> key.id().equals(path))) return SetupIssueDestination.GAME_SETTING;
        // Remaining map issues not tied to selection or a setting id go to map maintenance.
        if (issue.code().startsWith("map.")) return SetupIssueDestination.MAP_MAINTENANCE;
        return SetupIssueDestination.NONE;
    }

    /**
     * The candidate is built with the current revision so it can equal the cached view, which
     * carries that same revision. Example: first call builds with 0, cached is null, so the view
     * is stored as revision 1; an unchanged later build at revision 1 then compares equal.
     */
    public MatchSetupView matchSetupView() {
        var candidate = buildMatchSetupView(matchSetupRevision);
        if (candidate.equals(cachedMatchSetup)) return cachedMatchSetup;
        cachedMatchSetup = candidate.withRevision(++matchSetupRevision);
        return cachedMatchSetup;
    }

    private MatchSetupView buildMatchSetupView(long revision) {
        // Drops cached compatibility reports for maps that no longer resolve, keeping the cache
        // bounded by existing maps.
        compatibilityCache.keySet().removeIf(id -> source.matchMap(id) == null);
        int playerCount = source.waitingParticipants().size();
        var roster = waitingConfig().roster().configuration();
        var counts = roster.publicCounts();
        var summary = new MatchSetupRosterView(
            waitingConfig().roster().sourcePresetId(), playerCount,
            counts.villagers(), counts.burdeners(), counts.accomplices(), counts.instigators(), counts.neutrals(),
            roster.possibleRoleIds().size(), validateRosterConfiguration(roster, playerCount).issues().isEmpty()
        );
        // Only MATCH maps are listed, sorted case-insensitively by display name; a map counts as
        // usable when none of its issues is an ERROR.
        var maps = source.matchMaps().stream().filter(map -> map.kind() == MapKind.MATCH)
            .sorted(Comparator.comparing(MapDefinition::displayName, String.CASE_INSENSITIVE_ORDER)).map(map -> {
                var issues = matchMapIssues(map, playerCount);
                return new MatchSetupMapView(map.id(), map.displayName(), map.playerSlots().size(), map.executionPositions().size(),
                        issues.stream().noneMatch(issue -> issue.severity() == IssueSeverity.ERROR),
                        issues.stream().map(SetupProjectionBuilder::projectIssue).toList());
            }).toList();
        // Counts settings that have an override; sections not named in the switch count only
        // toward the total.
        int total = 0, timing = 0, rules = 0, advanced = 0, role = 0;
        for (GameSettingDefinition key : GameSettingCatalog.all()) {
            if (key.overrideValue(waitingConfig().gameOverrides()) == null) continue;
            total++;
            switch (key.section()) {
                case TIMING -> timing++;
                case MATCH_RULES -> rules++;
                case MOVEMENT, PRESENTATION, PROMPTS, VOICE -> advanced++;
                case ROLE -> role++;
                default -> { }
            }
        }
        List<LobbyParticipantView> participants = source.waitingPlayerStatuses().stream().map(player -> new LobbyParticipantView(
            player.playerId(), player.name(), player.state(), player.online(), player.included()
        )).toList();
        var selectedMap = waitingConfig().mapId() == null ? null : source.matchMap(waitingConfig().mapId());
        // With no resolvable selected map the default locator mode falls back to DOTS.
        var defaultLocator = selectedMap == null ? LocatorBarMode.DOTS : selectedMap.gameDefaults().locatorBarMode();
        var locatorOverride = waitingConfig().gameOverrides().locatorBarMode();
        // Example: 4097 participants replace all start issues with one overflow error carrying
        // "4097" and send an empty participant list.
        boolean overflow = participants.size() > 4096;
        List<MatchSetupIssueView> issues = overflow
            ? List.of(projectIssue(new ValidationIssue(IssueSeverity.ERROR, "room.roster.overflow", "players", List.of(Integer.toString(participants.size())))))
            : source.startIssues().stream().map(SetupProjectionBuilder::projectIssue).toList();
        List<LobbyParticipantView> visibleParticipants = overflow ? List.of() : participants;
        return new MatchSetupView(
            revision, summary, waitingConfig().mapId(), total, timing, rules, advanced, role,
            visibleParticipants, maps, issues,
            locatorOverride == null ? defaultLocator : locatorOverride,
            defaultLocator, locatorOverride != null
        );
    }
}
