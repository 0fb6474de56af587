/*
 * Decides whether a player may open lobby match setup, delivers setup snapshots and apply results,
 * and summarizes what an administrator can currently do. canOpenLobbySetup is the gate used by
 * both send methods. administrationAvailability folds startAssessment into its start-allowed flag.
 * The server phase is read through the waiting, active, starting and failed-cleanup suppliers on
 * every call rather than stored. startAssessment caches its last issue list, keyed by a record of
 * its inputs and the server tick, so repeated availability queries within 20 ticks reuse one
 * result unless something relevant changed.
 */
package net.dornerex.veiled.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.model.WaitingConfig;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.authoring.MapEditorWorkspace;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.server.admin.NextMatchRoleAdministration;
import net.dornerex.veiled.server.lobby.PublicLobbyCoordinator;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.dornerex.veiled.server.runtime.AdministrationAvailability;
import net.dornerex.veiled.server.runtime.MatchMapSourceAccess;
import net.dornerex.veiled.server.setup.SetupAuthority;
import net.dornerex.veiled.server.setup.WaitingRoster;
import net.dornerex.veiled.server.spatial.PlayerSceneTransitionService;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class SetupAvailabilityService {
  private final MinecraftServer server;
  private final BooleanSupplier waiting;
  private final BooleanSupplier activeMatch;
  private final BooleanSupplier startingMatch;
  private final BooleanSupplier failedStartCleanup;
  private final PublicLobbyCoordinator publicLobby;
  private final PlayerSceneTransitionService scenes;
  private final boolean hosted;
  private final MapAdministrationService mapAdmin;
  private final MapEditorWorldController editorWorlds;
  private final MapPreviewCoordinator previews;
  private final MatchShutdownCoordinator shutdown;
  private final WaitingConfigurationCoordinator configuration;
  private final MatchMapSourceAccess matchMapSources;
  private final PlayerConnectionCoordinator connections;
  private final NextMatchRoleAdministration nextMatchRoles;
  private final MatchStartupCoordinator startup;
  private final WaitingRoomCoordinator roomPresence;
  private final MatchPacketSender send;
  /**
   * Cache state for startAssessment: the tick and inputs of the last real check, and its immutable
   * issue list. A null startCheckInputs forces the next call to recompute.
   */
  private int startCheckTick = Integer.MIN_VALUE;
  private List<ValidationIssue> startIssues = List.of();
  private StartCheckInputs startCheckInputs;

  /**
   * Package-private. The phase flags stay suppliers so every query sees the current phase, while
   * hosted is fixed for the service's lifetime.
   */
  SetupAvailabilityService(
      MinecraftServer server,
      BooleanSupplier waiting,
      BooleanSupplier activeMatch,
      BooleanSupplier startingMatch,
      BooleanSupplier failedStartCleanup,
      PublicLobbyCoordinator publicLobby,
      PlayerSceneTransitionService scenes,
      boolean hosted,
      MapAdministrationService mapAdmin,
      MapEditorWorldController editorWorlds,
      MapPreviewCoordinator previews,
      MatchShutdownCoordinator shutdown,
      WaitingConfigurationCoordinator configuration,
      MatchMapSourceAccess matchMapSources,
      PlayerConnectionCoordinator connections,
      NextMatchRoleAdministration roles,
      MatchStartupCoordinator startup,
      WaitingRoomCoordinator roomPresence,
      MatchPacketSender send) {
    this.server = server;
    this.waiting = waiting;
    this.activeMatch = activeMatch;
    this.startingMatch = startingMatch;
    this.failedStartCleanup = failedStartCleanup;
    this.publicLobby = publicLobby;
    this.mapAdmin = mapAdmin;
    this.scenes = scenes;
    this.hosted = hosted;
    this.editorWorlds = editorWorlds;
    this.previews = previews;
    this.shutdown = shutdown;
    this.configuration = configuration;
    this.matchMapSources = matchMapSources;
    this.connections = connections;
    this.nextMatchRoles = roles;
    this.startup = startup;
    this.roomPresence = roomPresence;
    this.send = send;
  }

  /**
   * Setup is closed to anyone without edit authority for the current phase and to anyone with an
   * open map editor session, in every server mode.
   */
  public boolean canOpenLobbySetup(ServerPlayer player) {
    if (!SetupAuthority.mayEdit(server, player, waiting.getAsBoolean())
        || mapAdmin.hasActiveSession(player.getUUID())) {
      return false;
    }
    // On a hosted server the only further test is being in the same level as the lobby
    // destination; the preview check below does not apply there.
    if (hosted) {
      return player.level() == publicLobby.currentDestination().level();
    }
    // On a non-hosted server, a player viewing a map preview cannot open setup.
    if (previews.hasMapPreview(player.getUUID())) {
      return false;
    }
    // Otherwise eligibility follows where waiting players are sent: the ready public lobby must
    // contain the player, a fallback scene must have them waiting, and recovery or unavailable
    // destinations allow no setup.
    return switch (publicLobby.availability().destination()) {
      case PUBLIC_LOBBY ->
          publicLobby.readyLobby().filter(lobby -> lobby.contains(player)).isPresent();
      case FALLBACK -> scenes.isFallbackWaiting(player);
      case RECOVERY, UNAVAILABLE -> false;
    };
  }

  /**
   * Throws IllegalStateException when the gate refuses. Otherwise room presence is published
   * before the snapshot is sent.
   */
  public void sendSetupSnapshot(ServerPlayer player, java.util.UUID requestId) {
    if (!canOpenLobbySetup(player))
      throw new IllegalStateException("Match setup is not available");
    roomPresence.publish(player);
    send.send(player, configuration.setupSnapshot(requestId));
  }

  public void sendSetupResult(ServerPlayer player, SetupApplyResultPayload result) {
    // Drops the result if the player has left or been replaced by a new ServerPlayer for the same
    // UUID. It is also dropped if the waiting room's epoch no longer matches the one recorded in
    // the result.
    if (server.getPlayerList().getPlayer(player.getUUID()) != player
        || !roomPresence.epoch().equals(result.roomEpoch())) return;
    try {
      send.send(player, result);
      // A fresh snapshot is pushed unrequested (PUSH id) only while the gate still passes. Any
      // exception from either send ends up in the catch below.
      if (canOpenLobbySetup(player)) sendSetupSnapshot(player, SetupSnapshotPayload.PUSH);
    } catch (RuntimeException failure) {
      // A failed outbound packet is only logged; it does not undo the recorded result.
      Veiled.LOGGER.warn(
          "Setup result delivery failed; the recorded result remains available", failure);
    }
  }

  public AdministrationAvailability administrationAvailability(java.util.UUID administrator) {
    boolean global = activeMatch.getAsBoolean();
    boolean startInProgress = startingMatch.getAsBoolean();
    boolean startCleanup = failedStartCleanup.getAsBoolean();
    // With a null administrator every per-administrator flag is false and the workspace state is
    // null, so only the server-wide fields carry meaning.
    boolean editor = administrator != null && mapAdmin.hasActiveSession(administrator);
    MapEditorWorkspace workspace = administrator == null ? null : mapAdmin.workspaceFor(administrator);
    boolean preparing = administrator != null && editorWorlds.hasPendingPreparation(administrator);
    boolean operational = waiting.getAsBoolean();
    // Start counts as allowed when the assessment holds no ERROR issue; issues of other severities
    // do not block it.
    return new AdministrationAvailability(
        operational,
        global,
        startInProgress,
        startCleanup,
        editor,
        preparing,
        editorWorlds.hasDeferredCleanup(),
        startAssessment().stream().noneMatch(issue -> issue.severity() == IssueSeverity.ERROR),
        shutdown.hasPendingCleanup(),
        workspace == null ? null : workspace.state(),
        administrator != null && previews.hasActivePreview(administrator),
        administrator != null && previews.hasPendingPreview(administrator));
  }

  public List<ValidationIssue> startAssessment() {
    // Outside the waiting phase the cache is dropped and one runtime ERROR is returned: pending
    // start while a start is in progress, otherwise pending cleanup. Dropping the cache makes the
    // first waiting-phase call recompute.
    if (!waiting.getAsBoolean()) {
      startCheckInputs = null;
      return List.of(
          new ValidationIssue(
              IssueSeverity.ERROR,
              startingMatch.getAsBoolean() ? "game.start.pending" : "game.cleanup.pending",
              "runtime",
              List.of()));
    }
    WaitingConfig configSnapshot = configuration.waitingConfig();
    // A config without a map id gives a null match map, and the map world check below is then
    // skipped.
    MapDefinition match =
        configSnapshot.mapId() == null ? null : matchMapSources.matchMap(configSnapshot.mapId());
    // Everything besides elapsed time that can change the outcome is captured in one record.
    // Persistence counts as blocked while either the roster or the configuration is saving.
    StartCheckInputs inputs = new StartCheckInputs(
        configSnapshot,
        connections.waitingRosterSnapshot(),
        match,
        connections.participationEvidenceIssues(
            connections.requestedRosterSnapshot().participants()),
        nextMatchRoles.revision(),
        connections.rosterSaving() || configuration.saving(),
        configuration.uncertain());
    int tick = server.getTickCount();
    // Recomputes when any input differs from the last check or when 20 ticks have passed. For
    // example, after a check at tick 100 with inputs unchanged, a call at 110 reuses the cached
    // list and a call at 120 recomputes. The first call always recomputes because the cached
    // inputs are null.
    if (!inputs.equals(startCheckInputs) || tick - startCheckTick >= 20) {
      ArrayList<ValidationIssue> assessed =
          new ArrayList<>(startup.checkStart().issues());
      // A selected map whose world is not AVAILABLE adds a map-level ERROR on top of the startup
      // coordinator's own issues.
      if (match != null && configuration.mapWorldState(match) != WorldState.AVAILABLE) {
        assessed.add(
            new ValidationIssue(
                IssueSeverity.ERROR, "game.start.unavailable", "map", List.of()));
      }
      // Stored as an immutable copy, so callers holding the returned list cannot alter the cache.
      startIssues = List.copyOf(assessed);
      startCheckInputs = inputs;
      startCheckTick = tick;
    }
    return startIssues;
  }

  /**
   * Record equality compares every component, and the cache check in startAssessment relies on it.
   */
  private record StartCheckInputs(
      WaitingConfig config,
      WaitingRoster.Snapshot roster,
      MapDefinition map,
      List<String> participationIssues,
      long nextRoleRevision,
      boolean persistenceBlocked,
      boolean runtimeBlocked) {}
}
