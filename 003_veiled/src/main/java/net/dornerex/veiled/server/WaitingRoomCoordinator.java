/*
 * Tracks each player's place (being moved, placed in the waiting area, active in a match or
 * observing) and their readiness, and turns that state plus matchmaking, setup and lobby facts
 * into per-player room views sent to clients. refreshContext recomputes the revision counters that
 * make up the ready token before readiness is judged or a projection is built. The parts of the
 * view common to all players are built once per server tick as a SharedRoom and cached in shared;
 * any state change sets shared to null so the next publish rebuilds it. bind must run before any
 * other method, since almost every method reads ports.
 */
package net.dornerex.veiled.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.presets.MatchPreset;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.mixin.hosting.HostingCommonConnectionAccess;
import net.dornerex.veiled.network.payload.setup.room.RoomReadyResultPayload;
import net.dornerex.veiled.network.payload.setup.room.RoomViewPayload;
import net.dornerex.veiled.network.payload.setup.room.SetRoomReadyPayload;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.LobbyParticipantView;
import net.dornerex.veiled.network.view.setup.room.LobbyPresence;
import net.dornerex.veiled.network.view.setup.room.ReadyState;
import net.dornerex.veiled.network.view.setup.room.ReadyToken;
import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomStage;
import net.dornerex.veiled.network.view.setup.room.RoomStartStatus;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.network.view.setup.room.SetupCapabilities;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.dornerex.veiled.server.connection.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.hosting.RelayBindings;
import net.dornerex.veiled.server.lobby.LobbyAdministrationService;
import net.dornerex.veiled.server.lobby.LobbyAvailability;
import net.dornerex.veiled.server.setup.SetupProjectionBuilder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Authoritative, stage-neutral room state.  It turns facts from matchmaking,
 * startup, live gameplay and the lobby catalog into one selective projection.
 */
public final class WaitingRoomCoordinator {
	/**
	 * Set exactly once by bind.
	 */
	private WaitingRoomPorts.Ports ports;
	/**
	 * Random per coordinator instance and part of every ready token and room view, so a token
	 * issued by another instance never equals the current one.
	 */
	private final UUID epoch = UUID.randomUUID();

	/**
	 * Keeps the exact ServerPlayer object seen at activation; active() compares it by identity
	 * with the player list, so a reconnect or a different match id stops the entry from counting.
	 */
	private record ActiveConnection(ServerPlayer player, UUID match) {
	}

	private final Map<UUID, ActiveConnection> activePlayers = new HashMap<>();
	/**
	 * Connection object recorded when waiting placement succeeded; safelyWaiting requires it to
	 * still be the player's live connection.
	 */
	private final Map<UUID, ServerPlayer> placed = new HashMap<>();
	private final Set<UUID> transitioning = new HashSet<>();
	/**
	 * delivered holds the last view sent to each player; setupBaselines marks players owed a setup
	 * baseline after their next successful send; sent is the tick of that send; retry is the
	 * earliest tick a send may be tried again after a failure.
	 */
	private final Map<UUID, RoomView> delivered = new HashMap<>();
	private final Set<UUID> setupBaselines = new HashSet<>();
	private final Map<UUID, Long> sent = new HashMap<>();
	private final Map<UUID, Long> retry = new HashMap<>();
	private List<LobbyParticipantView> roster = List.of();
	private List<MapDefinition> maps = List.of();
	private List<MatchPreset> presets = List.of();
	private long rosterRevision;
	private long editorRevision, roomRevision;
	/**
	 * Starts at -1 so the first refreshContext with any other document revision bumps
	 * publicRulesRevision.
	 */
	private long publicRulesRevision; private long lastDocumentRevision = -1;
	private String rulesMap; private long waitingCycle, selectionRevision, selectedMetadata = -1;
	private InstalledMapSelection selectedRelease; private boolean consumedReadiness;
	/**
	 * Maps each player to the token current when they became ready; refreshContext drops entries
	 * whose token no longer matches, so any token change clears all readiness.
	 */
	private final Map<UUID, ReadyToken> readiness = new HashMap<>();
	/**
	 * A null shared means the cached projection is stale; sharedTick is the server tick it was
	 * built on.
	 */
	private SharedRoom shared; private int sharedTick;

	private record SharedRoom(
			RoomStage stage, List<RoomPlayerView> players, RoomStartStatus start, UUID matchId,
			UUID resultMatchId, long configRevision, long preferenceRevision, String joinCode,
			LobbyAvailability lobbyAvailability) {
	}

	private record ReadyChange(RoomReadyResultPayload reply, boolean changed) {
	}

	/** Applies participant readiness and returns the token-bound acknowledgement. */
	RoomReadyResultPayload setReady(ServerPlayer actor, SetRoomReadyPayload request) {
		return changeReady(actor, request).reply();
	}

	/**
	 * A stale token is answered with CONTEXT_CHANGED before any eligibility check. Otherwise the
	 * actor must be a connected, safely waiting, included and online roster member who is not the
	 * owner, while the match is waiting, not stopping and readiness is not yet consumed.
	 */
	private ReadyChange changeReady(ServerPlayer actor, SetRoomReadyPayload request) {
		refreshContext(); var current = currentReadyToken();
		var status = RoomReadyResultPayload.Status.ACCEPTED;
		if (!request.token().equals(current)) status = RoomReadyResultPayload.Status.CONTEXT_CHANGED;
		else if (ports.match().stopping() || !ports.match().waiting() || consumedReadiness || roster.size() > 4096
				|| actor.getUUID().equals(ports.match().owner())
				|| ports.match().server().getPlayerList().getPlayer(actor.getUUID()) != actor
				|| !((HostingCommonConnectionAccess) actor.connection).veiled$connection().isConnected()
				|| !safelyWaiting(actor.getUUID()) || roster.stream()
				.noneMatch(player -> player.playerId().equals(actor.getUUID()) && player.included() && player.online()))
			status = RoomReadyResultPayload.Status.NOT_WAITING_PARTICIPANT;
		// The reply reports the requested state when accepted and the stored state otherwise.
		// Example: ready under the current token, then ready=false with that token gives wasReady
		// true, changed true, the entry removed and a reply of false; sending ready=true twice
		// changes nothing the second time.
		boolean wasReady = current.equals(readiness.get(actor.getUUID())); boolean accepted = status == RoomReadyResultPayload.Status.ACCEPTED;
		boolean changed = accepted && wasReady != request.ready();
		if (changed) {
			if (request.ready()) readiness.put(actor.getUUID(), current); else readiness.remove(actor.getUUID());
			// Drops the cached projection so the next publish shows the new ready state.
			shared = null;
		}
		var reply = new RoomReadyResultPayload(request.operationId(), current, status, accepted ? request.ready() : wasReady);
		return new ReadyChange(reply, changed);
	}

	/** Applies a readiness proposal and publishes the room when it changed or was rejected. */
	public void publishReady(ServerPlayer actor, SetRoomReadyPayload request) {
		var result = changeReady(actor, request);
		// Rejections also publish, so the client receives the current token; the room view is sent
		// before the acknowledgement.
		if (result.changed() || result.reply().status() != RoomReadyResultPayload.Status.ACCEPTED) publish(actor);
		ports.delivery().packets().send(actor, result.reply());
	}

	/**
	 * Clears readiness once it has been used; refreshContext later advances waitingCycle when the
	 * match is waiting again, which changes the token.
	 */
	void consumeReadiness() { readiness.clear(); consumedReadiness = true; shared = null; }

	private ReadyToken currentReadyToken() {
		// Any change in epoch or one of these four counters makes earlier tokens unequal to the
		// current one.
		return new ReadyToken(epoch, waitingCycle, selectionRevision, publicRulesRevision, rosterRevision);
	}

	WaitingRoomCoordinator() {
	}

	public LobbyAdministrationService lobbyAdministration() {
		return ports.lobby().administration();
	}

	public void refreshLobbyStatus(ServerPlayer player) { shared = null; publish(player); }

	/**
	 * A second bind throws rather than replacing the services.
	 */
	void bind(WaitingRoomPorts.Ports ports) {
		if (this.ports != null) throw new IllegalStateException("Waiting room services already bound");
		this.ports = Objects.requireNonNull(ports);
	}

	UUID epoch() { return epoch; }

	long editorRevision() { refreshContext(); return editorRevision; }

	long rosterRevision() { refreshContext(); return rosterRevision; }

	/**
	 * Moves the player into the transitioning state, so neither active() nor safelyWaiting() holds
	 * for them until placement succeeds or they are activated.
	 */
	void beginWaitingPlacement(UUID player) { activePlayers.remove(player); placed.remove(player); readiness.remove(player); transitioning.add(player); shared = null; ports.delivery().voice().refresh(); }

	/**
	 * If the player has no online connection the call changes nothing and the player stays marked
	 * transitioning.
	 */
	void waitingPlacementSucceeded(UUID player) {
		ServerPlayer connection = ports.match().server().getPlayerList().getPlayer(player);
		if (connection == null) return;
		placed.put(player, connection); transitioning.remove(player); shared = null; ports.delivery().voice().refresh();
	}

	/**
	 * Records the match id with the connection found now and clears waiting state and readiness;
	 * gravity is restored because enforceWaiting turns it off.
	 */
	void activated(UUID player, UUID match) { ServerPlayer online = ports.match().server().getPlayerList().getPlayer(player); activePlayers.put(player, new ActiveConnection(online, match)); placed.remove(player); transitioning.remove(player); readiness.remove(player); shared = null; if (online != null) online.setNoGravity(false); ports.delivery().voice().refresh(); }

	boolean active(UUID player) {
		GameSession session = ports.match().session(); var connection = activePlayers.get(player);
		// Transitioning always wins. Otherwise a healthy session is needed, and either a
		// participant entry whose connection and match id are still current, or observer status
		// with no pending evacuation.
		return !transitioning.contains(player) && session != null && ports.match().healthy(session)
				&& ((connection != null && connection.player() == ports.match().server().getPlayerList().getPlayer(player)
				&& session.matchId().value().equals(connection.match()))
				|| ports.match().observers().observing(player)
				&& !ports.match().observerLifecycle().pendingEvacuation(player));
	}

	boolean safelyWaiting(UUID player) {
		GameSession session = ports.match().session(); ServerPlayer connection = placed.get(player);
		// Requires the placement connection to be the live one, no transition, not active, and no
		// player entry in any current session.
		return connection != null && ports.match().server().getPlayerList().getPlayer(player) == connection
				&& !transitioning.contains(player) && !active(player)
				&& (session == null || session.findPlayer(player) == null);
	}

	void observerActivated(ServerPlayer player) { transitioning.remove(player.getUUID()); placed.remove(player.getUUID()); readiness.remove(player.getUUID()); shared = null; player.setNoGravity(false); ports.delivery().voice().refresh(); }

	/**
	 * Only runs for hosted rooms, and only touches players the match reports as restricted.
	 */
	void enforceWaiting() {
		if (!ports.match().hosted()) return;
		for (ServerPlayer player : ports.match().server().getPlayerList().getPlayers()) {
			if (!ports.match().restricted(player)) continue;
			// Motion is frozen for every restricted player, including those skipped below.
			player.stopRiding(); player.setDeltaMovement(Vec3.ZERO); player.setNoGravity(true); player.connection.resetFlyingTicks();
			// Players about to start a match and, while terminating, players still in the session
			// or observing are frozen but not moved.
			MatchStartupCoordinator.PendingMatchStart pending = ports.match().pending(); if (pending != null && pending.participants().contains(player.getUUID())) continue;
			GameSession session = ports.match().session(); if (ports.match().terminating() && session != null && (session.findPlayer(player.getUUID()) != null || ports.match().observers().observing(player.getUUID()))) continue;
			WorldLocation anchor = ports.match().waitingAnchor();
			if (placed.get(player.getUUID()) == player && player.level() == anchor.level()) {
				PositionRegion p = anchor.position();
				// 0.0025 is the squared distance, so a player is teleported back only when more
				// than 0.05 blocks from the anchor; players not placed or in another level are
				// handed to prepareWaitingPlayer instead.
				if (player.position().distanceToSqr(new Vec3(p.x(), p.y(), p.z())) > .0025) MinecraftPlayerAdapter.teleport(player, anchor.level(), p);
			} else ports.setup().connections().prepareWaitingPlayer(player);
		}
	}

	void disconnected(UUID player) {
		// Clears every per-player record, so a reconnect starts with no placement, readiness or
		// delivery history.
		activePlayers.remove(player); placed.remove(player); transitioning.remove(player); readiness.remove(player); delivered.remove(player); sent.remove(player); retry.remove(player); setupBaselines.remove(player); shared = null;
		ports.lobby().administration().disconnected(player);
		ports.delivery().voice().refresh();
	}

	void invalidateProjection() { shared = null; }

	/**
	 * The order matters: selection and rules revisions, waiting cycle and roster revision are all
	 * settled before readiness is pruned against the resulting token.
	 */
	private void refreshContext() {
		long document = ports.setup().configuration().waitingReferenceRevision(); String mapId = ports.setup().configuration().waitingConfig().mapId();
		MapDefinition map = ports.setup().maps().matchMap(mapId); long metadata = map == null ? -1 : map.revision();
		InstalledMapSelection release = ports.match().hosted() ? ports.setup().hostedSelection() : null;
		boolean selectionChanged = !Objects.equals(mapId, rulesMap) || metadata != selectedMetadata || !Objects.equals(release, selectedRelease);
		// Uses the hosted catalogue's selection revision when one exists, otherwise just counts
		// changes locally.
		if (selectionChanged) { selectionRevision = ports.setup().hostedMaps() == null ? selectionRevision + 1
				: ports.setup().hostedMaps().snapshot().selectionRevision(); selectedMetadata = metadata; selectedRelease = release; }
		if (document != lastDocumentRevision || selectionChanged) { lastDocumentRevision = document; rulesMap = mapId; publicRulesRevision++; }
		if (consumedReadiness && ports.match().waiting()) { waitingCycle++; consumedReadiness = false; }
		List<LobbyParticipantView> next = ports.setup().connections().waitingPlayerStatuses().stream()
				.map(p -> new LobbyParticipantView(p.playerId(), p.name(), p.state(), p.online(), p.included())).toList();
		// Only the set of included ids counts: a name or online-state change keeps rosterRevision
		// and readiness, while including or excluding someone resets readiness.
		if (!includedIds(next).equals(includedIds(roster))) rosterRevision++;
		roster = next; var token = currentReadyToken(); readiness.values().removeIf(previous -> !previous.equals(token));
		List<MapDefinition> nextMaps = List.copyOf(ports.setup().maps().matchMaps()); List<MatchPreset> nextPresets = List.copyOf(ports.setup().presets().all());
		// editorRevision advances when either the map list or the preset list differs from the
		// last snapshot.
		if (!nextMaps.equals(maps) || !nextPresets.equals(presets)) { maps = nextMaps; presets = nextPresets; editorRevision++; }
	}

	private static Set<UUID> includedIds(List<LobbyParticipantView> players) {
		return players.stream().filter(LobbyParticipantView::included)
				.map(LobbyParticipantView::playerId).collect(Collectors.toSet());
	}

	/**
	 * Checked from most to least overriding, so a stopping match shows CLOSING even if a session
	 * or pending start also exists.
	 */
	private RoomStage stage() {
		if (ports.match().stopping()) return RoomStage.CLOSING;
		if (ports.match().terminating()) return RoomStage.RETURNING;
		if (ports.match().recovering()) return RoomStage.RECOVERING;
		if (ports.match().pending() != null) return RoomStage.PREPARING;
		if (ports.match().session() != null) return RoomStage.MATCH_ACTIVE;
		return RoomStage.WAITING;
	}

	RoomView view(ServerPlayer player) { return view(player, projectShared()); }

	private SharedRoom projectShared() {
		refreshContext();
		RoomStage stage = stage(); GameSession active = ports.match().session(); UUID match = active == null ? null : active.matchId().value();
		MatchStartupCoordinator.PendingMatchStart pending = ports.match().pending(); MinecraftServer server = ports.match().server();
		// More than 4096 roster rows yields an empty player list, overflow set to the row count,
		// and a room that is not ready.
		var lobby = ports.lobby(); var lobbyAvailability = ports.match().hosted() ? null : lobby.availability(); int overflow = roster.size() > 4096 ? roster.size() : 0;
		List<RoomPlayerView> players = overflow != 0 ? List.of() : roster.stream().map(row -> {
			UUID id = row.playerId(); var connection = server.getPlayerList().getPlayer(id);
			// TRANSITIONING is also the result when an online player matches none of the cases
			// below.
			var presence = LobbyPresence.TRANSITIONING;
			if (connection == null) presence = LobbyPresence.OFFLINE;
			else if (pending != null && pending.participants().contains(id)) presence = LobbyPresence.TRANSITIONING;
			else if (active(id)) presence = activePlayers.containsKey(id) ? LobbyPresence.MATCH_PARTICIPANT : LobbyPresence.MATCH_OBSERVER;
			else if (safelyWaiting(id)) presence = LobbyPresence.PRIVATE_WAITING;
			else if (lobby.editor(id)) presence = LobbyPresence.EDITOR;
			else if (lobby.preview(id)) presence = LobbyPresence.PREVIEW;
			else if (lobby.inPublicLobby(connection)) presence = LobbyPresence.PUBLIC_LOBBY;
			else if (lobby.inRecovery(connection)) presence = LobbyPresence.RECOVERY;
			else if (lobby.isFallbackWaiting(connection)) presence = LobbyPresence.FALLBACK_WAITING;
			boolean canSet = presence == LobbyPresence.PRIVATE_WAITING && row.included() && stage == RoomStage.WAITING && !consumedReadiness;
			// The owner counts as ready whenever allowed to be, but the last field (whether the
			// player may toggle) is always false for the owner.
			boolean playerReady = canSet && (readiness.containsKey(id) || id.equals(ports.match().owner()));
			return new RoomPlayerView(id, row.name(), row.state(), row.online(), row.included(), presence,
					canSet ? playerReady ? ReadyState.READY : ReadyState.NOT_READY : ReadyState.UNAVAILABLE,
					canSet && !id.equals(ports.match().owner()));
		}).toList();
		List<ValidationIssue> assessment = ports.setup().availability().startAssessment();
		// Ready means no overflow and no ERROR-severity issue, but only the listed codes are
		// passed on to clients.
		boolean ready = overflow == 0 && assessment.stream().noneMatch(issue -> issue.severity() == IssueSeverity.ERROR);
		var issues = new ArrayList<>(assessment.stream().filter(issue -> switch (issue.code()) {
			case "map.selection.missing", "map.capacity.players", "game.cleanup.pending",
				 "game.start.pending", "game.setup.saving", "game.setup.storage_uncertain",
				 "game.start.unavailable", "room.tutorial.pending", "room.tutorial.invalid",
				 "room.tutorial.unavailable" -> true;
			default -> false;
		}).map(SetupProjectionBuilder::projectIssue).toList());
		if (overflow != 0) issues.add(SetupProjectionBuilder.projectIssue(new ValidationIssue(IssueSeverity.ERROR,
				"room.roster.overflow", "players", List.of(Integer.toString(overflow)))));
		// When blockers exist but none of them passes the filter, a generic runtime issue is added
		// so the start status never shows not-ready with an empty list.
		if (!ready && issues.isEmpty()) issues.add(SetupProjectionBuilder.projectIssue(new ValidationIssue(
				IssueSeverity.ERROR, "game.start.unavailable", "runtime", List.of())));
		return new SharedRoom(stage, players, new RoomStartStatus(ready,
				issues, overflow), match, ports.match().referenceMatch(), ports.setup().configuration().waitingConfigRevision(),
				ports.setup().connections().preferenceRevision(), RelayBindings.code(server), lobbyAvailability);
	}

	private RoomView view(ServerPlayer player, SharedRoom room) {
		GameSession active = ports.match().session(); UUID match = room.matchId();
		PlayerSurface surface = ports.match().hosted() ? PlayerSurface.PRIVATE_ROOM : PlayerSurface.PUBLIC_LOBBY;
		// Active surfaces are only chosen while the shared projection has a match and the session
		// is healthy; observers also need to be in the active level.
		if (match != null && ports.match().healthy(active)) {
			if (active(player.getUUID()) && activePlayers.containsKey(player.getUUID())) surface = PlayerSurface.ACTIVE_PARTICIPANT;
			else if (active(player.getUUID()) && ports.match().observers().observing(player.getUUID()) && ports.match().activeLevel(player.level())) surface = PlayerSurface.ACTIVE_OBSERVER;
		}
		// A pending start overrides any earlier surface choice.
		MatchStartupCoordinator.PendingMatchStart pending = ports.match().pending(); if (pending != null && pending.participants().contains(player.getUUID())) surface = PlayerSurface.PREPARING_MATCH;
		boolean edit = ports.setup().availability().canOpenLobbySetup(player);
		// Starting requires both setup permission and a ready room; the last capability is only
		// held by the owner of a hosted room.
		SetupCapabilities capabilities = new SetupCapabilities(true, edit, edit && room.start().ready(), ports.match().hosted() && player.getUUID().equals(ports.match().owner()));
		// Revision 0 is a placeholder; publish stamps the real revision.
		return new RoomView(epoch, 0, ports.match().hosted() ? WaitingMode.PRIVATE_ROOM : WaitingMode.PUBLIC_LOBBY,
				room.stage(), surface, capabilities, room.configRevision(), editorRevision, rosterRevision, publicRulesRevision, room.players(), room.start(),
				match, room.resultMatchId(), waitingCycle, selectionRevision, room.joinCode(),
				room.preferenceRevision(),
				Optional.ofNullable(room.lobbyAvailability()).map(value -> ports.lobby().view(player, value)));
	}

	void publish(ServerPlayer player) {
		long tick = ports.match().server().getTickCount(); UUID id = player.getUUID();
		// Rebuilds the shared projection at most once per tick unless something set shared to
		// null.
		if (shared == null || sharedTick != tick) { shared = projectShared(); sharedTick = (int) tick; }
		RoomView candidate = view(player, shared); RoomView previous = delivered.get(id);
		// A player who just gained setup editing is marked for a setup baseline; losing it clears
		// the mark.
		if (candidate.capabilities().editSetup() && (previous == null || !previous.capabilities().editSetup())) setupBaselines.add(id);
		if (!candidate.capabilities().editSetup()) setupBaselines.remove(id);
		// Compares with the stored revision reset to 0 so only content decides whether anything
		// changed.
		boolean changed = previous == null || !withRevision(previous, 0).equals(candidate);
		// Unchanged views are resent at most every 100 ticks. Example: sent at tick 1000,
		// unchanged at 1050 is skipped, at 1100 it is resent. Long.MIN_VALUE / 2 keeps the
		// subtraction from overflowing for players never sent to.
		if (!changed && !setupBaselines.contains(id) && tick - sent.getOrDefault(id, Long.MIN_VALUE / 2) < 100) return;
		// After a failure, sending waits until the retry tick even if the view changed.
		if (tick < retry.getOrDefault(id, Long.MIN_VALUE)) return;
		// Unchanged resends reuse the previous view and its revision; only changes consume a new
		// roomRevision.
		RoomView outgoing = changed ? withRevision(candidate, ++roomRevision) : previous;
		try {
			ports.delivery().packets().send(player, new RoomViewPayload(outgoing)); delivered.put(id, outgoing); sent.put(id, tick); retry.remove(id);
			// The baseline is only published after the view send succeeded, and the mark is
			// cleared once it is.
			if (setupBaselines.contains(id)) { ports.setup().configuration().publishSetupBaseline(player); setupBaselines.remove(id); }
		} catch (RuntimeException failure) { retry.put(id, tick + 20L); Veiled.LOGGER.warn("Room projection delivery failed for {}", id, failure); throw failure; }
	}

	/**
	 * Copies every field except roomRevision, which is replaced by the given value.
	 */
	private static RoomView withRevision(RoomView v, long revision) {
		return new RoomView(v.roomEpoch(), revision, v.mode(), v.stage(), v.surface(),
				v.capabilities(), v.configRevision(), v.editorContextRevision(), v.rosterRevision(),
				v.publicRulesRevision(), v.players(), v.startStatus(), v.matchId(), v.resultMatchId(),
				v.waitingCycle(), v.selectionRevision(), v.joinCode(), v.preferenceRevision(), v.lobbyStatus());
	}
}
