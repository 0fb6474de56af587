/*
 * Holds the lobby's waiting configuration (selected map, roster, game setting overrides), saves
 * each accepted change through ConfigStore and rebroadcasts the views derived from it. Mutators
 * build a candidate, validate it, save it, replace the field and then call gameSettingsChanged,
 * which publishes roster setup, game settings, book reference and match setup in that order. Each
 * derived view is memoized on an input record or an equality check, and each publish method
 * compares the new view by identity with the last one sent, so unchanged views are not resent.
 * flushRoleSetupChanges compares the participant list with the last one seen and may re-apply the
 * roster's source preset for the new count. Synergy analysis and map compatibility reports are
 * held in two caches: one capped by size, one with one entry per map id.
 */
package net.dornerex.veiled.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.config.ConfigStore;
import net.dornerex.veiled.config.ConfigValidationIssue;
import net.dornerex.veiled.config.ConfigValidator;
import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameConfigOverrides;
import net.dornerex.veiled.config.GameConfigResolver;
import net.dornerex.veiled.config.GameConfigValidator;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.GameSettingKey;
import net.dornerex.veiled.config.GameSettingOverrideChange;
import net.dornerex.veiled.config.LocatorBarMode;
import net.dornerex.veiled.config.MatchGameConfigValidator;
import net.dornerex.veiled.config.RosterPreset;
import net.dornerex.veiled.config.WaitingConfig;
import net.dornerex.veiled.config.WaitingRosterConfig;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchParameters;
import net.dornerex.veiled.game.RoleRuleValues;
import net.dornerex.veiled.game.core.CoreRolePublicRules;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterConfigurationValidator;
import net.dornerex.veiled.game.role.RosterCounts;
import net.dornerex.veiled.game.role.synergy.RoleSynergyIssue;
import net.dornerex.veiled.game.role.synergy.RoleSynergyKind;
import net.dornerex.veiled.map.MapCompatibilityReport;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.MapDefinitionMigration;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.network.BookReferenceProjector;
import net.dornerex.veiled.network.RoleViewProjector;
import net.dornerex.veiled.network.payload.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.BookReferencePayload;
import net.dornerex.veiled.network.payload.GameSettingsPayload;
import net.dornerex.veiled.network.payload.LobbyPresencePayload;
import net.dornerex.veiled.network.payload.MatchSetupPayload;
import net.dornerex.veiled.network.payload.RolePoolOperation;
import net.dornerex.veiled.network.payload.RosterSetupPayload;
import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.GameConfigIssueView;
import net.dornerex.veiled.network.view.GameSettingEntryView;
import net.dornerex.veiled.network.view.GameSettingsView;
import net.dornerex.veiled.network.view.LobbyParticipantView;
import net.dornerex.veiled.network.view.MatchSetupIssueView;
import net.dornerex.veiled.network.view.MatchSetupMapView;
import net.dornerex.veiled.network.view.MatchSetupRosterView;
import net.dornerex.veiled.network.view.MatchSetupView;
import net.dornerex.veiled.network.view.PublicRoleRuleView;
import net.dornerex.veiled.network.view.PublicRuleArgumentView;
import net.dornerex.veiled.network.view.RoleSetupArchetypeView;
import net.dornerex.veiled.network.view.RoleSetupEntryView;
import net.dornerex.veiled.network.view.RoleSetupIssueSeverity;
import net.dornerex.veiled.network.view.RoleSetupIssueView;
import net.dornerex.veiled.network.view.RosterPresetOptionView;
import net.dornerex.veiled.network.view.RosterSetupView;
import net.dornerex.veiled.network.view.SetupIssueDestination;
import net.dornerex.veiled.world.WorldState;
import net.minecraft.server.level.ServerPlayer;

final class WaitingConfigurationCoordinator {
	private final GameManager manager;
	/**
	 * Replaced as a whole rather than edited in place. Mutators save before assigning, so if the
	 * save throws, this field keeps its old value.
	 */
	WaitingConfig waitingConfig;
	/**
	 * The third constructor argument makes iteration follow access order, so each get moves its
	 * entry to the end and the first key is the least recently used; cachedSynergyIssues caps the
	 * size.
	 */
	private final Map<SynergyKey, List<RoleSynergyIssue>> synergyCache = new LinkedHashMap<>(16, .75f, true);
	/**
	 * Incremented only when rosterSetupView builds a new view; flushRoleSetupChanges reads it to
	 * tell whether a rebuild already happened during the flush.
	 */
	private long roleSetupRevision;
	private BookReferenceView cachedBookReference;
	private BookInputs cachedBookInputs;
	private RoleSetupInputs cachedRoleSetupInputs;
	private RosterSetupView cachedRoleSetup;
	/**
	 * Last view sent to administrators, compared by reference so that a memoized view returned
	 * again is not resent.
	 */
	private RosterSetupView publishedRoleSetup;
	/**
	 * Incremented on every gameSettingsChanged call, so each game settings broadcast carries a new
	 * revision even when the settings are unchanged.
	 */
	private long gameSettingsRevision;
	private long matchSetupRevision;
	private MatchSetupView cachedMatchSetup;
	private MatchSetupView publishedMatchSetup;

	/**
	 * Equality key for the memoized book reference: if a recomputation yields equal inputs, the
	 * cached view is reused.
	 */
	private record BookInputs(
		RosterConfiguration configuration,
		Set<String> setupGuaranteed,
		List<PublicRoleRuleView> rules) {}
	/**
	 * Equality key for the memoized roster setup view; it includes the player count and synergy
	 * results, so a participant change alone rebuilds the view.
	 */
	private record RoleSetupInputs(
		WaitingRosterConfig roster,
		int playerCount,
		RoleRuleValues rules,
		List<RoleSynergyIssue> synergy) {}
	private record ValidationKey(RosterCounts counts, int playerCount, List<String> roleIds) {}
	private List<GameManager.WaitingPlayerStatus> previousParticipants = List.of();
	/**
	 * Starts at -1, which no real count equals, so the first recorded participant change always
	 * reaches onParticipantCountChanged as a count change.
	 */
	private int previousParticipantCount = -1;
	private boolean roleSetupDirty;

	private record SynergyKey(
		RosterConfiguration configuration,
		int playerCount,
		RoleRuleValues rules) {}

	/**
	 * A compatibility report is reused only when the map definition, player count, resolved config
	 * and world state all match this key.
	 */
	private record CompatibilityKey(
		MapDefinition map,
		int playerCount,
		GameConfig config,
		WorldState state) {}
	private record CachedCompatibility(CompatibilityKey key, MapCompatibilityReport report) {}
	/**
	 * Keyed by map id with one entry per map; a new key for the same id replaces the old entry.
	 */
	private final Map<String, CachedCompatibility> compatibilityCache = new HashMap<>();

	WaitingConfigurationCoordinator(GameManager manager) {
		this.manager = manager;
	}

	/**
	 * Detects participant changes, publishes presence, lets the roster adapt to the new count and
	 * then rebroadcasts. The revision is captured first because an adapted roster goes through
	 * commitRoster and gameSettingsChanged, which rebuild the roster view and bump the revision;
	 * in that case the second broadcast is skipped.
	 */
	void flushRoleSetupChanges() {
		if (!manager.isWaitingOperational()) return;
		var revision = roleSetupRevision;
		var participants = manager.waitingPlayerStatuses();
		if (!participants.equals(previousParticipants)) {
			previousParticipants = participants;
			publishLobbyPresence();
			// Only included players count. For example, five statuses with four marked included
			// give a count of 4.
			var count = (int) participants.stream().filter(GameManager.WaitingPlayerStatus::included).count();
			onParticipantCountChanged(previousParticipantCount, count);
			previousParticipantCount = count;
			roleSetupDirty = true;
		}
		// The waiting state is checked again because the participant handling above has already
		// run and published by this point.
		if (roleSetupDirty && manager.isWaitingOperational()) {
			roleSetupDirty = false;
			if (roleSetupRevision == revision) gameSettingsChanged();
		}
	}
	/**
	 * Delegates the edit to the roster editor; commitRoster ignores the result if it equals the
	 * current roster.
	 */
	void setRoleEnabled(String roleId, boolean enabled) {
		manager.requireWaiting();
		commitRoster(manager.rosterEditor.setRoleEnabled(waitingConfig.roster(), roleId, enabled));
	}
	void setRosterCounts(RosterCounts counts) {
		manager.requireWaiting();
		commitRoster(manager.rosterEditor.setCounts(waitingConfig.roster(), counts));
	}

	/**
	 * Both operations act on the whole role pool at once and go through the same commit path as
	 * single edits.
	 */
	void applyRolePoolOperation(RolePoolOperation operation) {
		manager.requireWaiting();
		var next = switch (operation) {
			case ENABLE_ALL -> manager.rosterEditor.enableAll(waitingConfig.roster());
			case DISABLE_ALL -> manager.rosterEditor.disableAll(waitingConfig.roster());
		};
		commitRoster(next);
	}

	/**
	 * Returns early on an equal roster, so repeated identical edits neither write to disk nor
	 * broadcast.
	 */
	void commitRoster(WaitingRosterConfig roster) {
		if (roster.equals(waitingConfig.roster())) return;
		var candidate = waitingConfig.withRoster(roster);
		ConfigStore.saveWaitingConfig(candidate);
		waitingConfig = candidate;
		gameSettingsChanged();
	}

	RosterConfigurationValidator.Result validateRosterConfiguration(RosterConfiguration configuration, int playerCount) {
		return manager.rosterConfigurationValidator.validate(configuration, playerCount);
	}
	int minimumHitmanEligibleSlots(RosterConfiguration configuration, int playerCount) {
		return manager.rosterConfigurationValidator.minimumVillagerBurdenerSlots(configuration, playerCount);
	}
	/**
	 * Returns an empty list for an invalid roster, so synergy warnings appear only for rosters
	 * that pass validation. The rules in the key may be null when no usable map config exists.
	 */
	List<RoleSynergyIssue> roleSynergyIssues(RosterConfiguration configuration, int playerCount) {
		if (!validateRosterConfiguration(configuration, playerCount).valid()) return List.of();
		var key = new SynergyKey(configuration, playerCount, lobbyRoleRules(configuration));
		return cachedSynergyIssues(configuration, playerCount, key);
	}

	/**
	 * Returns null when no map is selected, the selected id no longer resolves to a map, or the
	 * effective config has validation issues. Callers pass that null on to the synergy analysis
	 * and use it in cache keys.
	 */
	private RoleRuleValues lobbyRoleRules(RosterConfiguration configuration) {
		RoleRuleValues rules = null;
		if (waitingConfig.mapId() != null) {
			var map = manager.maps.get(waitingConfig.mapId());
			if (map != null) {
				var effective = GameConfigResolver.resolve(map.gameDefaults(), waitingConfig.gameOverrides());
				if (GameConfigValidator.issues(effective).isEmpty()) {
					rules = MatchParameters.resolveRoleRules(effective, configuration);
				}
			}
		}
		return rules;
	}

	/**
	 * A hit returns the stored list itself, so every caller with an equal key shares one result
	 * instance.
	 */
	private List<RoleSynergyIssue> cachedSynergyIssues(RosterConfiguration configuration, int playerCount, SynergyKey key) {
		var cached = synergyCache.get(key);
		if (cached != null) return cached;
		var result = manager.roleSynergyValidator.analyze(configuration, playerCount, key.rules());
		// Access-ordered map: drop the least recently used entry once 32 results are held.
		if (synergyCache.size() == 32) {
			synergyCache.remove(synergyCache.keySet().iterator().next());
		}
		synergyCache.put(key, result);
		return result;
	}

	/**
	 * Computes the cheap inputs first and returns the previous view instance when they are equal.
	 * That reuse is what lets publishRoleSetup skip resending by identity check.
	 */
	RosterSetupView rosterSetupView() {
		manager.requireWaiting();
		var configuration = waitingConfig.roster().configuration();
		var selectedRoles = configuration.possibleRoleIds();
		var playerCount = manager.connections.waitingParticipants().size();
		var synergy = roleSynergyIssues(configuration, playerCount);
		var inputs = new RoleSetupInputs(
			waitingConfig.roster(), playerCount, lobbyRoleRules(configuration), synergy);
		if (inputs.equals(cachedRoleSetupInputs)) return cachedRoleSetup;
		var validation = validateRosterConfiguration(configuration, playerCount);
		// Roster validation failures become errors and synergy findings become warnings, in one
		// mutable list so both can be sorted together.
		var issues = validation.issues().stream()
			.map(issue -> new RoleSetupIssueView(RoleSetupIssueSeverity.ERROR, issue.code(), issue.arguments()))
			.collect(Collectors.toCollection(ArrayList::new));
		synergy.forEach(warning -> {
			issues.add(new RoleSetupIssueView(
				RoleSetupIssueSeverity.WARNING, warning.code(), warning.arguments()));
		});
		// The boolean key is false for errors and false sorts before true, so errors come first
		// and ties are broken by code. A warning "a" and an error "z" sort as error "z", then
		// warning "a".
		issues.sort(Comparator.comparing((RoleSetupIssueView issue) ->
				issue.severity() != RoleSetupIssueSeverity.ERROR)
			.thenComparing(RoleSetupIssueView::code));
		var summaries = new ArrayList<RoleSetupArchetypeView>();
		// For each archetype, counts how many selected role ids resolve to a role of that
		// archetype. Ids with no role definition are dropped by the null filter.
		for (var archetype : RoleArchetype.values()) {
			var candidates = (int) selectedRoles.stream()
				.map(manager.content.roles()::get)
				.filter(role -> role != null && role.archetype() == archetype)
				.count();
			summaries.add(new RoleSetupArchetypeView(archetype.name(),
				configuration.publicCounts().get(archetype), candidates));
		}
		// Lists every known role, not just the selected ones, ordered by archetype enum order and
		// then id, and flags each as selected, impossible or guaranteed by the validation result.
		var roles = manager.content.allRoles().stream()
			.sorted(Comparator.comparing(RoleDefinition::archetype).thenComparing(RoleDefinition::id))
			.map(role -> new RoleSetupEntryView(RoleViewProjector.project(role),
				selectedRoles.contains(role.id()), validation.impossibleRoles().contains(role.id()),
				validation.guaranteedRoles().contains(role.id())))
			.toList();
		// Presets are ordered by id, and each lists its supported player counts in ascending
		// order, along with whether it supports the current count.
		var presets = manager.content.presets().values().stream()
			.sorted(Comparator.comparing(RosterPreset::id))
			.map(preset -> new RosterPresetOptionView(preset.id(), preset.supports(playerCount),
				preset.countsByPlayerCount().keySet().stream().sorted().toList()))
			.toList();
		cachedRoleSetupInputs = inputs;
		// Pre-increment, so the first view built carries revision 1.
		cachedRoleSetup = new RosterSetupView(++roleSetupRevision,
			waitingConfig.roster().sourcePresetId(), playerCount, presets, summaries, roles, issues);
		return cachedRoleSetup;
	}

	Set<String> configuredRoleIds() {
		return waitingConfig.roster().configuration().possibleRoleIds();
	}

	/**
	 * Sent only to players who pass the administer permission check.
	 */
	void publishRoleSetup() {
		var view = rosterSetupView();
		if (view == publishedRoleSetup) return;
		publishedRoleSetup = view;
		var payload = new RosterSetupPayload(view, false);
		for (var player : manager.server.getPlayerList().getPlayers()) {
			if (VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
				ServerPlayNetworking.send(player, payload);
			}
		}
	}

	/**
	 * During a match, uses the session's roster, its public hitman contract roles, its resolved
	 * role rules and the roster's public total as player count. In the lobby, uses the waiting
	 * roster, no guaranteed roles, lobby rules (possibly a placeholder) and the participant count.
	 * Equal inputs return the previous instance; otherwise the revision starts at 0 and then rises
	 * by 1 per rebuild.
	 */
	BookReferenceView bookReferenceView() {
		GameSession active = manager.session();
		var configuration = active == null
			? waitingConfig.roster().configuration()
			: active.rosterConfiguration();
		var setupGuaranteed = active == null
			? Set.<String>of()
			: Set.copyOf(active.setupPlan().publicHitmanContractRoleIds());
		var baseRules = active == null
			? lobbyPublicRoleRules(configuration)
			: CoreRolePublicRules.resolve(active.matchParameters().roleRules());
		var playerCount = active == null
			? manager.connections.waitingParticipants().size()
			: configuration.publicCounts().total();
		var issues = active == null
			? roleSynergyIssues(configuration, playerCount)
			: cachedSynergyIssues(configuration, playerCount,
				new SynergyKey(configuration, playerCount, active.matchParameters().roleRules()));
		var publicRules = addPublicInteractions(baseRules, issues);
		var inputs = new BookInputs(configuration, setupGuaranteed, publicRules);
		if (inputs.equals(cachedBookInputs)) return cachedBookReference;
		cachedBookReference = BookReferenceProjector.project(
			cachedBookReference == null ? 0L : cachedBookReference.revision() + 1L,
			manager.content, configuration, setupGuaranteed, publicRules, manager.rosterAnalysis);
		cachedBookInputs = inputs;
		return cachedBookReference;
	}

	/**
	 * When any issue has mechanic "hunter_snitch" with kind INTERACTION_RISK, appends one hunter
	 * rule that names the snitch role and returns an immutable copy. Otherwise the base list
	 * itself is returned.
	 */
	static List<PublicRoleRuleView> addPublicInteractions(
		List<PublicRoleRuleView> base, List<RoleSynergyIssue> issues) {
		var hunterSnitch = issues.stream().anyMatch(issue ->
			issue.mechanicId().equals("hunter_snitch")
				&& issue.kind() == RoleSynergyKind.INTERACTION_RISK);
		if (!hunterSnitch) return base;
		var result = new ArrayList<>(base);
		result.add(new PublicRoleRuleView("hunter", "hunter_snitch", List.of(
			PublicRuleArgumentView.role("snitch", "snitch"))));
		return List.copyOf(result);
	}

	/**
	 * Yields a single placeholder rule with an empty role id when no map is selected, or when
	 * resolving, validating or projecting the config throws either caught exception type.
	 */
	private List<PublicRoleRuleView> lobbyPublicRoleRules(RosterConfiguration roster) {
		if (waitingConfig.mapId() == null) {
			return List.of(unresolvedPublicRoleRule("map_unselected"));
		}
		try {
			var effective = GameConfigResolver.resolve(
				manager.maps.require(waitingConfig.mapId()).gameDefaults(),
				waitingConfig.gameOverrides());
			GameConfigValidator.validate(effective);
			var values = MatchParameters.resolveRoleRules(effective, roster);
			return CoreRolePublicRules.resolve(values);
		} catch (IllegalArgumentException | IllegalStateException invalidConfiguration) {
			return List.of(unresolvedPublicRoleRule("configuration_invalid"));
		}
	}

	private static PublicRoleRuleView unresolvedPublicRoleRule(String ruleId) {
		return new PublicRoleRuleView("", ruleId, List.of());
	}

	/**
	 * The previous instance is captured before recomputing because bookReferenceView overwrites
	 * the cache. An unchanged reference is skipped by identity; a changed one goes to every
	 * player, not just administrators.
	 */
	void publishBookReference() {
		var previous = cachedBookReference;
		var reference = bookReferenceView();
		if (reference == previous) return;
		var payload = new BookReferencePayload(reference);
		for (var player : manager.server.getPlayerList().getPlayers()) {
			ServerPlayNetworking.send(player, payload);
		}
	}
	/**
	 * Always sends the current reference to this one player, whether or not it changed since the
	 * last broadcast.
	 */
	void publishBookReference(ServerPlayer player) {
		ServerPlayNetworking.send(player, new BookReferencePayload(bookReferenceView()));
	}
	/**
	 * Broadcast to every online player, with no permission check.
	 */
	void publishLobbyPresence() {
		var payload = new LobbyPresencePayload(manager.waitingPlayerCount());
		for (var player : manager.server.getPlayerList().getPlayers()) {
			ServerPlayNetworking.send(player, payload);
		}
	}
	WaitingConfig waitingConfig() {
		return waitingConfig;
	}
	void selectMap(String id) {
		selectMap(id, false);
	}
	/**
	 * Refused while the map is being edited, and require fails for an unknown id. The kept or
	 * cleared overrides are resolved against the new map's defaults before anything is saved, so
	 * an override that is invalid for that map aborts the selection. An unchanged config is
	 * neither saved nor broadcast.
	 */
	void selectMap(String id, boolean clearOverrides) {
		manager.requireWaiting();
		if (manager.mapAdmin.hasActiveSessionFor(id)) {
			throw VeiledOperationException.translated("error.veiled.map.select_blocked_while_editing");
		}
		var map = manager.maps.require(id);
		var next = clearOverrides ? GameConfigOverrides.none() : waitingConfig.gameOverrides();
		resolveGameConfig(map, next);
		var candidate = new WaitingConfig(id, waitingConfig.roster(), next);
		if (candidate.equals(waitingConfig)) return;
		ConfigStore.saveWaitingConfig(candidate);
		waitingConfig = candidate;
		gameSettingsChanged();
	}

	/**
	 * Any IllegalArgumentException thrown while applying or committing the preset is reported as
	 * the translated unsupported-player-count error, carrying the preset id and count.
	 */
	void applyPreset(String id, int targetPlayerCount) {
		manager.requireWaiting();
		try {
			commitRoster(manager.rosterEditor.applyPreset(id, targetPlayerCount));
		} catch (IllegalArgumentException failure) {
			throw VeiledOperationException.translated(
				"error.veiled.roster.preset_player_count_unsupported", id, targetPlayerCount);
		}
	}
	/**
	 * Targets the current number of waiting participants.
	 */
	void applyPreset(String id) {
		applyPreset(id, manager.connections.waitingParticipants().size());
	}
	/**
	 * Re-applies the source preset only when the roster is flagged to adapt, has a source preset,
	 * and that preset still exists and supports the new count. For example, with a preset
	 * supporting 6 and 8, going from 6 to 7 changes nothing, while going from 7 to 8 applies it.
	 */
	void onParticipantCountChanged(int previousCount, int newCount) {
		if (previousCount == newCount) return;
		var roster = waitingConfig.roster();
		if (!roster.automaticallyAdapt() || roster.sourcePresetId() == null) return;
		var preset = manager.content.presets().get(roster.sourcePresetId());
		if (preset == null || !preset.supports(newCount)) return;
		commitRoster(manager.rosterEditor.applyPreset(preset.id(), newCount));
	}
	/**
	 * The loaded config is validated before assignment, so a file that fails validation leaves the
	 * current config in place. Loading does not write back to disk.
	 */
	void reloadConfig() {
		manager.requireWaiting();
		var loaded = ConfigStore.loadWaitingConfig();
		validateWaitingConfiguration(loaded);
		waitingConfig = loaded;
		gameSettingsChanged();
	}
	/**
	 * Validates the in-memory config before writing it, so an invalid state is not persisted.
	 */
	void saveConfig() {
		manager.requireWaiting();
		validateWaitingConfiguration(waitingConfig);
		ConfigStore.saveWaitingConfig(waitingConfig);
	}
	/**
	 * True when at least one known role id is missing from the configured set.
	 */
	boolean hasRolesToEnable() {
		return manager.content.roles().keySet().stream()
			.anyMatch(role -> !configuredRoleIds().contains(role));
	}
	boolean hasRolesToDisable() {
		return !configuredRoleIds().isEmpty();
	}
	/**
	 * True when any catalog setting has a non-null override value.
	 */
	boolean hasGameOverrides() {
		var overrides = waitingConfig.gameOverrides();
		return GameSettingCatalog.all().stream().anyMatch(key -> key.overrideValue(overrides) != null);
	}
	/**
	 * Legacy world references are reported as unavailable without asking the world host.
	 */
	WorldState mapWorldState(MapDefinition map) {
		if (MapDefinitionMigration.isLegacyWorldReference(map)) return WorldState.UNAVAILABLE;
		return manager.worldHost.templateState(map);
	}
	MapCompatibilityReport analyzeMap(MapDefinition map, int playerCount) {
		return analyzeMap(map, playerCount, mapWorldState(map));
	}
	/**
	 * resolveGameConfig throws when the resolved config fails validation, so analysis never runs
	 * on an invalid config.
	 */
	MapCompatibilityReport analyzeMap(MapDefinition map, int playerCount, WorldState state) {
		var config = resolveGameConfig(map, waitingConfig.gameOverrides());
		return cachedCompatibility(map, playerCount, config, state);
	}

	/**
	 * A hit needs the whole key to be equal, map definition record included, so an edited map or a
	 * changed player count, config or world state triggers a fresh analysis.
	 */
	private MapCompatibilityReport cachedCompatibility(
		MapDefinition map, int playerCount, GameConfig config, WorldState state) {
		var key = new CompatibilityKey(map, playerCount, config, state);
		var cached = compatibilityCache.get(map.id());
		if (cached != null && cached.key().equals(key)) return cached.report();
		var report = manager.maps.analyzeCompatibility(map, playerCount, config, state);
		compatibilityCache.put(map.id(), new CachedCompatibility(key, report));
		return report;
	}
	/**
	 * Throws when no map is selected; otherwise the resolved config is also validated.
	 */
	GameConfig effectiveGameConfig() {
		if (waitingConfig.mapId() == null) throw new IllegalStateException("No map selected");
		return resolveGameConfig(manager.maps.require(waitingConfig.mapId()), waitingConfig.gameOverrides());
	}
	/**
	 * Requires a selected map. Issues combine base config validation with match validation against
	 * the roster and the snapshot's participant count. Resolved role values are used only when the
	 * base config is valid; otherwise effective values come straight from the config. The input
	 * field shows the override when one is set and the effective configured value when not.
	 */
	GameSettingsView gameSettingsView() {
		var map = manager.maps.require(waitingConfig.mapId());
		var defaults = map.gameDefaults();
		var overrides = waitingConfig.gameOverrides();
		var effective = GameConfigResolver.resolve(defaults, overrides);
		var issues = new ArrayList<ConfigValidationIssue>();
		var gameConfigIssues = GameConfigValidator.issues(effective);
		issues.addAll(gameConfigIssues);
		issues.addAll(MatchGameConfigValidator.issues(
			effective,
			waitingConfig.roster().configuration(),
			manager.connections.waitingRosterSnapshot().participants().size()));
		var hasInvalidGameConfig = !gameConfigIssues.isEmpty();
		var resolvedRoleValues = hasInvalidGameConfig ? Map.<String, Object>of() : resolvedRoleValues(effective);
		var entries = GameSettingCatalog.all().stream().map(key -> {
			var override = key.overrideValue(overrides);
			var effectiveValue = resolvedRoleValues.getOrDefault(key.id(), key.configuredValue(effective));
			return new GameSettingEntryView(key.id(), key.format(key.configuredValue(defaults)),
				override == null ? null : key.format(override), key.format(effectiveValue), key.type().name(),
				key.inputValue(override != null ? override : key.configuredValue(effective)),
				key.inputValue(key.configuredValue(defaults)));
		}).toList();
		return new GameSettingsView(gameSettingsRevision, map.id(), entries,
			issues.stream().map(issue -> new GameConfigIssueView(issue.code(),
				issue.settingId(), issue.arguments())).toList());
	}
	/**
	 * Publishes in a fixed order. Game settings are resent on every call when a map is selected,
	 * because the revision always changes. Roster, book and match setup views are sent only when
	 * they changed.
	 */
	void gameSettingsChanged() {
		publishRoleSetup();
		gameSettingsRevision++;
		if (waitingConfig.mapId() != null) {
			var payload = new GameSettingsPayload(gameSettingsView(), false);
			for (var player : manager.server.getPlayerList().getPlayers()) {
				if (VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
					ServerPlayNetworking.send(player, payload);
				}
			}
		}
		publishBookReference();
		publishMatchSetup();
	}
	/**
	 * A legacy world reference short-circuits to a single error. Otherwise this resolves without
	 * validating, so invalid overrides do not throw here, then adds compatibility issues and an
	 * error when compiled acoustics are missing for this map revision.
	 */
	List<ValidationIssue> matchMapIssues(MapDefinition map, int playerCount) {
		if (MapDefinitionMigration.isLegacyWorldReference(map)) return List.of(new ValidationIssue(
			IssueSeverity.ERROR, "map.world.legacy", "worldTemplateId",
			List.of(map.id(), map.worldTemplateId())));
		var issues = new ArrayList<ValidationIssue>();
		var effective = GameConfigResolver.resolve(map.gameDefaults(), waitingConfig.gameOverrides());
		issues.addAll(cachedCompatibility(map, playerCount, effective, mapWorldState(map)).validation().issues());
		if (!manager.worldHost.hasCompiledAcoustics(map)) issues.add(new ValidationIssue(
			IssueSeverity.ERROR, "map.acoustic.missing", "map",
			List.of(map.id(), Long.toString(map.revision()))));
		return List.copyOf(issues);
	}

	private Map<String, Object> resolvedRoleValues(GameConfig effective) {
		return MatchParameters.resolveRoleRules(effective, waitingConfig.roster().configuration()).values();
	}

	static MatchSetupIssueView projectIssue(ValidationIssue issue) {
		return new MatchSetupIssueView(issue.severity(), issue.code(),
			issue.path(), destination(issue), issue.arguments());
	}

	/**
	 * The first matching rule wins. Code "map.capacity.players" goes to map selection whatever its
	 * path. A path equal to a setting id goes to game settings. Any other "map." code goes to
	 * maintenance; for example "map.acoustic.missing" with path "map" ends up at MAP_MAINTENANCE.
	 */
	private static SetupIssueDestination destination(ValidationIssue issue) {
		var path = issue.path();
		if (path.equals("roster")) return SetupIssueDestination.ROLES;
		if (path.equals("players")) return SetupIssueDestination.PARTICIPANTS;
		if (path.equals("presetId")) return SetupIssueDestination.PRESET_SELECTION;
		if (path.equals("mapId") || issue.code().equals("map.capacity.players")) {
			return SetupIssueDestination.MAP_SELECTION;
		}
		if (path.equals("runtime")) return SetupIssueDestination.RUNTIME;
		if (GameSettingCatalog.all().stream().anyMatch(key -> key.id().equals(path))) {
			return SetupIssueDestination.GAME_SETTING;
		}
		if (issue.code().startsWith("map.")) return SetupIssueDestination.MAP_MAINTENANCE;
		return SetupIssueDestination.NONE;
	}

	/**
	 * The candidate is built with the current revision, so an unchanged state compares equal to
	 * the cached view and reuses it. If the cached view has revision 3 and something changed, the
	 * new view gets revision 4.
	 */
	MatchSetupView matchSetupView() {
		var candidate = buildMatchSetupView(matchSetupRevision);
		if (candidate.equals(cachedMatchSetup)) return cachedMatchSetup;
		return cachedMatchSetup = candidate.withRevision(++matchSetupRevision);
	}

	private MatchSetupView buildMatchSetupView(long revision) {
		// Drops cached reports for maps that no longer exist before analyzing the current map
		// list.
		compatibilityCache.keySet().removeIf(id -> manager.maps.get(id) == null);
		var playerCount = manager.connections.waitingParticipants().size();
		var roster = waitingConfig.roster().configuration();
		var counts = roster.publicCounts();
		var summary = new MatchSetupRosterView(waitingConfig.roster().sourcePresetId(), playerCount,
			counts.villagers(), counts.burdeners(), counts.accomplices(), counts.instigators(),
			roster.possibleRoleIds().size(),
			validateRosterConfiguration(roster, playerCount).issues().isEmpty());
		var maps = manager.maps.all().stream()
			.sorted(Comparator.comparing(MapDefinition::displayName, String.CASE_INSENSITIVE_ORDER))
			.map(map -> {
				var issues = matchMapIssues(map, playerCount);
				return new MatchSetupMapView(map.id(), map.displayName(), map.playerSlots().size(),
					map.executionPositions().size(), issues.stream()
						.noneMatch(issue -> issue.severity() == IssueSeverity.ERROR),
					issues.stream().map(WaitingConfigurationCoordinator::projectIssue).toList());
			})
			.toList();
		// Counts overridden settings per section. Movement, prompts, presentation and voice all
		// fall into one advanced count, which is passed to the view before the role count.
		var total = 0;
		var timing = 0;
		var matchRules = 0;
		var role = 0;
		var advanced = 0;
		for (var key : GameSettingCatalog.all()) {
			if (key.overrideValue(waitingConfig.gameOverrides()) == null) continue;
			total++;
			switch (key.section()) {
				case TIMING -> timing++;
				case MATCH_RULES -> matchRules++;
				case ROLE -> role++;
				case MOVEMENT, PROMPTS, PRESENTATION, VOICE -> advanced++;
			}
		}
		var participants = manager.waitingPlayerStatuses().stream()
			.map(player -> new LobbyParticipantView(player.playerId(), player.name(),
				player.state(), player.online(), player.included()))
			.toList();
		// A selected id with no matching map falls back to the DOTS default, the same as having no
		// selection.
		var selectedMap = waitingConfig.mapId() == null ? null : manager.maps.get(waitingConfig.mapId());
		var defaultLocator = selectedMap == null
			? LocatorBarMode.DOTS
			: selectedMap.gameDefaults().locatorBarMode();
		var locatorOverride = waitingConfig.gameOverrides().locatorBarMode();
		return new MatchSetupView(revision, summary, waitingConfig.mapId(),
			total, timing, matchRules, advanced, role, participants, maps,
			manager.startup.checkStart().issues().stream()
				.map(WaitingConfigurationCoordinator::projectIssue).toList(),
			locatorOverride == null ? defaultLocator : locatorOverride,
			defaultLocator, locatorOverride != null);
	}

	/**
	 * Skipped entirely while a match session exists; otherwise sent to administrators only when
	 * the view instance changed.
	 */
	void publishMatchSetup() {
		if (manager.session() != null) return;
		var view = matchSetupView();
		if (view == publishedMatchSetup) return;
		publishedMatchSetup = view;
		var payload = new MatchSetupPayload(view, false);
		for (var player : manager.server.getPlayerList().getPlayers()) {
			if (VeiledPermissions.canAdminister(player.createCommandSourceStack())) {
				ServerPlayNetworking.send(player, payload);
			}
		}
	}
	/**
	 * Validation runs on every resolution, so callers use this both to obtain the config and to
	 * reject invalid overrides.
	 */
	GameConfig resolveGameConfig(MapDefinition map, GameConfigOverrides overrides) {
		var config = GameConfigResolver.resolve(map.gameDefaults(), overrides);
		GameConfigValidator.validate(config);
		return config;
	}
	/**
	 * Blocks override changes while the selected map is open in an editing session, since its
	 * defaults could still change.
	 */
	void requireSelectedMapDefaultsStable() {
		var mapId = waitingConfig.mapId();
		if (mapId != null && manager.mapAdmin.hasActiveSessionFor(mapId)) {
			throw VeiledOperationException.translated("error.veiled.map.finish_edit_before_overrides");
		}
	}
	/**
	 * Checks the config itself, then its overrides against the selected map's defaults, then looks
	 * up each configured role id; the lookup results are not kept.
	 */
	void validateWaitingConfiguration(WaitingConfig candidate) {
		ConfigValidator.validate(candidate);
		if (candidate.mapId() != null) {
			var map = manager.maps.require(candidate.mapId());
			resolveGameConfig(map, candidate.gameOverrides());
		}
		for (String roleId : candidate.roster().configuration().possibleRoleIds()) manager.content.role(roleId);
	}
	/**
	 * Wraps the typed key in a Set change and goes through the same batch path as client payloads.
	 */
	@SuppressWarnings("unchecked")
	void setGameOverride(GameSettingKey key, String raw) {
		applyGameOverrideChanges(List.of(new GameSettingOverrideChange.Set<>(key, raw)));
	}

	/**
	 * Applies a single override by setting id, skipping the payload conversion.
	 */
	void setGameOverride(String id, String raw) {
		var next = GameSettingCatalog.require(id).setOverride(waitingConfig.gameOverrides(), raw);
		saveGameOverrides(next);
	}

	/**
	 * Converts typed changes into payload records. A clear carries an empty raw value, and a set
	 * carries its raw text.
	 */
	void applyGameOverrideChanges(List<GameSettingOverrideChange> changes) {
		var definitions = changes.stream()
			.map(change -> new ApplyGameSettingOverridesPayload.Change(
				change.key().id(),
				change instanceof GameSettingOverrideChange.Clear,
				change instanceof GameSettingOverrideChange.Set<?> set ? set.raw() : ""))
			.toList();
		applyGameSettingChanges(definitions);
	}

	/**
	 * Changes are applied in order to a local copy, so a later change to the same setting wins; a
	 * set followed by a clear leaves it cleared. If any step throws, nothing is saved.
	 */
	void applyGameSettingChanges(List<ApplyGameSettingOverridesPayload.Change> changes) {
		var next = waitingConfig.gameOverrides();
		for (var change : changes) {
			var definition = GameSettingCatalog.require(change.setting());
			next = change.clear()
				? definition.clearOverride(next)
				: definition.setOverride(next, change.value());
		}
		saveGameOverrides(next);
	}

	void clearGameOverride(GameSettingKey key) {
		applyGameOverrideChanges(List.of(new GameSettingOverrideChange.Clear(key)));
	}

	void clearGameOverride(String id) {
		var next = GameSettingCatalog.require(id).clearOverride(waitingConfig.gameOverrides());
		saveGameOverrides(next);
	}

	/**
	 * Requires waiting state, a map that is not being edited, and overrides that validate against
	 * the selected map. An unchanged config is neither saved nor broadcast; otherwise it is saved,
	 * assigned, then broadcast.
	 */
	private void saveGameOverrides(GameConfigOverrides next) {
		manager.requireWaiting();
		requireSelectedMapDefaultsStable();
		resolveGameConfig(manager.maps.require(waitingConfig.mapId()), next);
		var candidate = waitingConfig.withGameOverrides(next);
		if (candidate.equals(waitingConfig)) return;
		ConfigStore.saveWaitingConfig(candidate);
		waitingConfig = candidate;
		gameSettingsChanged();
	}
	/**
	 * Follows the same checks and save order as saveGameOverrides, with an empty override set.
	 */
	void clearGameOverrides() {
		manager.requireWaiting();
		requireSelectedMapDefaultsStable();
		var next = GameConfigOverrides.none();
		resolveGameConfig(manager.maps.require(waitingConfig.mapId()), next);
		var candidate = waitingConfig.withGameOverrides(next);
		if (candidate.equals(waitingConfig)) return;
		ConfigStore.saveWaitingConfig(candidate);
		waitingConfig = candidate;
		gameSettingsChanged();
	}
	/**
	 * Ignored during a match. In the lobby, the next flushRoleSetupChanges rebroadcasts unless
	 * that flush already rebuilt the roster view.
	 */
	void markRoleSetupDirty() {
		if (manager.session() == null) roleSetupDirty = true;
	}
}
