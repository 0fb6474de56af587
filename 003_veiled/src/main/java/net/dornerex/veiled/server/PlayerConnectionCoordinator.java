/*
 * Coordinates the player side of the mod: joins, disconnects, raised-hand gestures, waiting-roster
 * preferences and inventory restrictions, using match, roster, presentation, placement and
 * departure ports supplied through bind. A join is queued by queuePlayerInitialization and
 * completed a tick later by processPendingConnections, which retries failed attempts and moves the
 * player to the waiting area after the first failure. Roster changes go through
 * submitRosterOperation, which keys each request by actor and operation id so a replay gets the
 * same future. Disconnects clear hand state and defer the hand-down broadcast to
 * processPendingHandCleanup. bind and bindRosterStorage must run before most other calls, because
 * the ports and storage fields are dereferenced without null checks.
 */
package net.dornerex.veiled.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.connection.JoinState;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.game.mechanics.meeting.HandStateService;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.network.payload.inventory.HandStatePayload;
import net.dornerex.veiled.network.payload.match.LobbyPresencePayload;
import net.dornerex.veiled.server.connection.MinecraftPlayerAdapter;
import net.dornerex.veiled.server.connection.PlayerSafetyPolicy;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryPolicy;
import net.dornerex.veiled.server.match.MinecraftMatchHost;
import net.dornerex.veiled.server.runtime.InventoryPolicy;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.dornerex.veiled.server.setup.KnownPlayerDirectory;
import net.dornerex.veiled.server.setup.LobbyRosterPersistence;
import net.dornerex.veiled.server.setup.RosterStorageShutdown;
import net.dornerex.veiled.server.setup.WaitingRoster;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.tutorial.TutorialOrchestrator;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** Owns joins, hand state, waiting participation, presentation refresh, and disconnect cleanup. */
public final class PlayerConnectionCoordinator {
    private final MinecraftServer server;
    private final HandStateService hands;
    /**
     * The port fields stay null until bind runs, so methods that use match, roster or presentation
     * need bind to have happened first.
     */
    private PlayerConnectionPorts.Match match;
    private PlayerConnectionPorts.Roster roster;
    private PlayerConnectionPorts.Presentation presentation;
    /**
     * Set only by bindRosterStorage; rosterSaving and rosterUncertain tolerate null, but
     * preferenceRevision, roster submissions and processPendingConnections dereference it
     * directly.
     */
    private LobbyRosterPersistence rosterPersistence;
    private KnownPlayerDirectory knownPlayers;
    /**
     * Null until bindTutorials; while null, every participation-evidence method returns early or
     * returns an empty result.
     */
    private TutorialOrchestrator tutorials;

    /**
     * included is true only when the join state participates for the given online flag and the
     * match reports the player eligible for the next match.
     */
    public record WaitingPlayerStatus(UUID playerId, String name, JoinState state, boolean online, boolean included) {
    }

    /**
     * Key for deduplication: the same operation id sent by two different actors yields two
     * distinct keys.
     */
    private record RosterOperation(UUID actor, UUID operation) {}
    /**
     * The digest fingerprints the request content so a replayed id carrying different content can
     * be rejected; the future is shared with every replay of the same operation.
     */
    private record RecordedRosterOperation(String digest, CompletableFuture<Long> completion) {}
    /**
     * Insertion order lets eviction scan from the oldest recorded operation.
     */
    private final LinkedHashMap<RosterOperation, RecordedRosterOperation> rosterOperations =
            new LinkedHashMap<>();
    private static final int RETAINED_ROSTER_OPERATIONS = 256;

    private PlayerConnectionPorts.Placement placement;
    private PlayerConnectionPorts.Departure departure;

    /**
     * due is the server tick at or after which initialization is attempted; failureReported stops
     * the warning and lobby recovery from repeating on later retries.
     */
    private record PendingConnection(ServerPlayer player, long due, boolean failureReported) {
    }

    /**
     * An entry may be replaced when the same player reconnects, so readers compare entries and
     * player objects by identity before acting on them.
     */
    final Map<UUID, PendingConnection> pendingConnections = new HashMap<>();
    /**
     * Players whose hand was not down when they disconnected; processPendingHandCleanup broadcasts
     * DOWN for them later.
     */
    final Set<UUID> pendingHandDownBroadcasts = new HashSet<>();
    private RosterStorageShutdown rosterShutdown;

    PlayerConnectionCoordinator(MinecraftServer server, HandStateService hands) {
        this.server = Objects.requireNonNull(server);
        this.hands = Objects.requireNonNull(hands);
    }

    void bind(PlayerConnectionPorts.Inputs inputs) {
        // A non-null match port marks the coordinator as already bound, so a second bind is
        // rejected.
        if (this.match != null) {
            throw new IllegalStateException("Connection services already bound");
        }
        this.match = inputs.match();
        this.roster = inputs.roster();
        this.presentation = inputs.presentation();
        this.placement = inputs.placement();
        this.departure = inputs.departure();
    }

    void bindTutorials(TutorialOrchestrator tutorials) {
        // Evidence is refreshed at once so players who are already online are reported to the
        // tutorial orchestrator.
        this.tutorials = Objects.requireNonNull(tutorials);
        refreshParticipationEvidence(onlinePlayerNames());
    }

    public WaitingRoster.Snapshot requestedRosterSnapshot() {
        return roster.snapshot(onlinePlayerNames());
    }

    void ensureParticipationEvidence() {
        refreshParticipationEvidence(onlinePlayerNames());
    }

    /**
     * Gathers the online ids plus every EXPLICIT_YES roster entry. Above 4096 distinct ids, the
     * tutorials retain nothing and no connected notifications are sent. Otherwise they retain the
     * requested participants and hear about each online id. For example, 4000 online players plus
     * 200 offline explicit joiners makes 4200 ids, which clears the retained set.
     */
    private void refreshParticipationEvidence(Map<UUID, String> online) {
        if (tutorials == null) {
            return;
        }
        var ids = new HashSet<UUID>(online.keySet());
        roster.entries().stream().filter(entry -> entry.state() == JoinState.EXPLICIT_YES)
                .forEach(entry -> ids.add(entry.playerId()));
        if (ids.size() > 4096) {
            tutorials.retainRequested(List.of());
            return;
        }
        tutorials.retainRequested(roster.snapshot(online).participants());
        online.keySet().forEach(tutorials::connected);
    }

    /**
     * Maps each participant to its admission issue code, drops nulls and keeps only the first
     * occurrence of each code, in participant order.
     */
    List<String> participationEvidenceIssues(List<UUID> participants) {
        if (tutorials == null) {
            return List.of();
        }
        return participants.stream().map(tutorials::admissionIssue)
                .filter(Objects::nonNull).distinct().toList();
    }

    /**
     * Groups participant names under each issue code, with codes in the order first seen; a
     * participant missing from the snapshot's names is listed by its UUID string.
     */
    Map<String, List<String>> affectedTutorialParticipants() {
        if (tutorials == null) {
            return Map.of();
        }
        var requested = requestedRosterSnapshot();
        var affected = new java.util.LinkedHashMap<String, List<String>>();
        for (UUID id : requested.participants()) {
            String code = tutorials.admissionIssue(id);
            if (code != null) {
                affected.computeIfAbsent(code, ignored -> new ArrayList<>())
                        .add(requested.names().getOrDefault(id, id.toString()));
            }
        }
        return affected;
    }

    boolean participationEvidenceReady() {
        // Checks the requested roster, which is not yet filtered by next-match eligibility.
        return participationEvidenceIssues(requestedRosterSnapshot().participants()).isEmpty();
    }

    void requireParticipationEvidence() {
        // Evidence is refreshed first so the check does not read stale tutorial state; only the
        // first issue is turned into the thrown translation key.
        ensureParticipationEvidence();
        var issues = participationEvidenceIssues(requestedRosterSnapshot().participants());
        if (!issues.isEmpty()) {
            throw VeiledOperationException.translated(
                    "validation.veiled." + issues.getFirst());
        }
    }

    void bindRosterStorage(LobbyRosterPersistence storage, KnownPlayerDirectory directory) {
        this.rosterPersistence = storage;
        this.knownPlayers = directory;
        // The shutdown helper is built on the same storage and directory, so it must be rebuilt
        // whenever these are rebound.
        this.rosterShutdown = new RosterStorageShutdown(server, storage, directory);
    }

    RosterStorageShutdown rosterShutdown() {
        return rosterShutdown;
    }

    public boolean rosterSaving() {
        return rosterPersistence != null && rosterPersistence.blocksStart();
    }

    public boolean rosterUncertain() {
        return rosterPersistence != null && rosterPersistence.uncertain();
    }

    public long preferenceRevision() {
        // Throws if bindRosterStorage has not run yet.
        return rosterPersistence.revision();
    }

    public void toggleHand(UUID playerId, HandState gesture) {
        // While a session exists, the gesture is refused unless player inputs are allowed and the
        // match is healthy; with no session, waiting players toggle without these checks.
        if (match.session() != null) {
            match.requireSession().requirePlayerInputs();
            if (!match.healthy(match.session())) {
                throw new GameRuleException("MATCH_FAULTED");
            }
        }
        toggleHandState(playerId, gesture);
    }

    public int waitingPlayerCount() {
        // Counts only statuses that are both online and included in the next match.
        return (int) waitingPlayerStatuses().stream()
                .filter(status -> status.online() && status.included()).count();
    }

    /**
     * An online player gets voice, lifecycle and book data. An observer then receives an observer
     * resync and returns before the session views. An offline id still has its session views and
     * cartography resynchronized.
     */
    public void resynchronize(UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) {
            presentation.synchronizeVoice(player);
        }
        if (player != null) {
            presentation.sendLifecycle(player);
        }
        if (player != null) {
            presentation.publishBookReference(player);
        }
        if (player != null && presentation.observing(playerId)) {
            presentation.resynchronizeObserver(player);
            return;
        }
        if (match.session() != null) {
            match.session().views().resynchronize(playerId);
            if (match.session().host() instanceof MinecraftMatchHost host) {
                host.resynchronizeCartography(playerId);
            }
        }
    }

    private void toggleHandState(UUID playerId, HandState gesture) {
        // Non-participants are rejected during a session before any hand state changes.
        if (match.session() != null) {
            match.session().requireParticipant(playerId);
        }
        HandState state = hands.toggle(playerId, gesture);
        broadcastHandState(playerId, state);
        // Session views are republished after the broadcast so they reflect the new hand state.
        if (match.session() != null) {
            match.session().views().publishAll();
        }
    }

    void broadcastHandState(UUID playerId, HandState state) {
        // One payload goes to every online player, including the one who changed state.
        var payload = new HandStatePayload(playerId, state);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    void resetHands() {
        // clearAll returns the states it removed; a DOWN update is broadcast for each affected
        // player so clients drop their raised hands.
        for (UUID playerId : hands.clearAll().keySet()) {
            broadcastHandState(playerId, HandState.DOWN);
        }
    }

    /**
     * Sends the complete current hand map to one target only, so a joining client learns about
     * hands raised before it connected.
     */
    void synchronizeHands(ServerPlayer target) {
        for (var entry : hands.snapshot().entrySet()) {
            ServerPlayNetworking.send(
                    target,
                    new HandStatePayload(entry.getKey(), entry.getValue()));
        }
    }

    public List<UUID> lobbyPlayers() {
        // During a session the session's players are returned; otherwise the waiting participants
        // that are eligible for the next match.
        return match.session() == null
                ? waitingParticipants() : match.session().players().stream()
                .map(GamePlayer::id).toList();
    }

    public List<UUID> waitingParticipants() {
        return waitingRosterSnapshot().participants();
    }

    JoinState waitingJoinState(UUID playerId) {
        return roster.state(playerId);
    }

    /**
     * Records a player's own join-state change against the current preference revision.
     * The returned future completes with the preference revision once persistence finishes.
     */
    public CompletableFuture<Long> setWaitingJoinState(
            UUID playerId, String name, JoinState state) {
        // A fresh random operation id means a retry of this overload is never deduplicated; the
        // current revision is the expected one, and unknown players are not rejected.
        return submitRosterOperation(
                playerId, playerId, name, state, UUID.randomUUID(),
                preferenceRevision(), false);
    }

    public CompletableFuture<Long> setWaitingJoinState(
            UUID actor, UUID player, String name, JoinState state,
            UUID operationId, long expectedRevision) {
        // Callers supply the operation id and expected revision, so retries can be deduplicated;
        // the target must already have a roster row or be online.
        return submitRosterOperation(actor, player, name, state, operationId,
                expectedRevision, true);
    }

    private CompletableFuture<Long> submitRosterOperation(
            UUID actor, UUID player, String name, JoinState state,
            UUID operationId, long expectedRevision, boolean requireCurrentRow) {
        // rosterOperations is an unsynchronized map, so every mutation is confined to the server
        // thread.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Roster mutations require the server thread");
        }
        var operation = new RosterOperation(actor, operationId);
        String digest = rosterOperationDigest(actor, player, state,
                expectedRevision);
        // The replay check comes before requireWaiting, so a recorded operation returns its
        // original future even after a match has begun, and even when that future is already
        // complete.
        var recorded = rosterOperations.get(operation);
        if (recorded != null) {
            // The same actor and operation id carrying different content is a conflict, not a
            // replay. The name is not part of the digest, so a changed name alone does not
            // conflict.
            if (!recorded.digest().equals(digest)) {
                throw VeiledOperationException.translated(
                        "error.veiled.setup.conflict");
            }
            return recorded.completion();
        }
        match.requireWaiting();
        if (requireCurrentRow && roster.find(player).isEmpty()
                && server.getPlayerList().getPlayer(player) == null) {
            throw new GameRuleException("UNKNOWN_PLAYER");
        }
        // At capacity, only the first completed entry in insertion order is evicted. If all 256
        // are still pending, the request is refused as "saving" rather than dropping an in-flight
        // operation.
        if (rosterOperations.size() >= RETAINED_ROSTER_OPERATIONS) {
            Iterator<Map.Entry<RosterOperation, RecordedRosterOperation>> expired =
                    rosterOperations.entrySet().iterator();
            while (expired.hasNext()) {
                if (expired.next().getValue().completion().isDone()) {
                    expired.remove();
                    break;
                }
            }
            if (rosterOperations.size() >= RETAINED_ROSTER_OPERATIONS) {
                throw VeiledOperationException.translated(
                        "error.veiled.setup.saving");
            }
        }
        // After persistence completes, the revision is read again. If it differs from the expected
        // one (for example expected 7, now 8), evidence is refreshed and role setup is marked
        // dirty. Refresh failures are only logged, so the future still completes with the
        // committed revision.
        CompletableFuture<Long> completion = rosterPersistence.submit(
                        player, name, state, operationId, digest, expectedRevision)
                .thenApply(ignored -> {
                    long revision = preferenceRevision();
                    if (revision != expectedRevision) {
                        try {
                            ensureParticipationEvidence();
                            roster.markRoleSetupDirty();
                        } catch (RuntimeException failure) {
                            Veiled.LOGGER.warn(
                                    "Could not refresh setup after a committed roster change",
                                    failure);
                        }
                    }
                    return revision;
                });
        rosterOperations.put(operation, new RecordedRosterOperation(digest,
                completion));
        return completion;
    }

    /**
     * Hashes "actor/player/STATE/revision" with SHA-256 and returns 64 lowercase hex characters.
     * Every Java platform must provide SHA-256, so the catch should never run.
     */
    private static String rosterOperationDigest(UUID actor, UUID player,
                                                JoinState state,
                                                long revision) {
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            String content = actor + "/" + player + "/" + state.name()
                    + "/" + revision;
            return HexFormat.of().formatHex(hash.digest(
                    content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * These three wrappers all use the self-service overload, so each call gets a new operation id
     * and the current revision.
     */
    public CompletableFuture<Long> explicitlyJoin(UUID playerId, String name) {
        return setWaitingJoinState(playerId, name, JoinState.EXPLICIT_YES);
    }

    public CompletableFuture<Long> explicitlyLeave(UUID playerId, String name) {
        return setWaitingJoinState(playerId, name, JoinState.EXPLICIT_NO);
    }

    public CompletableFuture<Long> resetJoinState(UUID playerId, String name) {
        return setWaitingJoinState(playerId, name, JoinState.UNDECIDED);
    }

    public boolean isKnownPlayer(UUID id) {
        // A player counts as known if the name directory, the roster or the online player list has
        // them.
        return knownPlayers.name(id).isPresent()
                || roster.find(id).isPresent()
                || server.getPlayerList().getPlayer(id) != null;
    }

    public List<KnownPlayerDirectory.Identity> knownPlayerEntries() {
        return knownPlayers.entries();
    }

    public List<WaitingRoster.Entry> waitingRosterEntries() {
        return roster.entries();
    }

    public JoinState participation(UUID player) {
        return roster.state(player);
    }

    /**
     * A value that parses as a UUID is returned without checking that it is known. Otherwise
     * resolution tries online profile names (ignoring case), then the name directory, then roster
     * names, and fails with UNKNOWN_PLAYER carrying the value.
     */
    public UUID resolveKnownPlayer(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.getGameProfile().name().equalsIgnoreCase(value)) {
                    return player.getUUID();
                }
            }
            return knownPlayers.find(value)
                    .or(() -> roster.findByName(value)
                            .map(WaitingRoster.Entry::playerId))
                    .orElseThrow(() -> new GameRuleException(
                            "UNKNOWN_PLAYER", List.of(value)));
        }
    }

    public String knownPlayerName(UUID playerId) {
        // Resolution order: live profile name, directory name, roster last-known name, then the
        // UUID string, so a name is always returned.
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        if (online != null) {
            return online.getGameProfile().name();
        }
        return knownPlayers.name(playerId)
                .or(() -> roster.find(playerId).map(WaitingRoster.Entry::lastKnownName))
                .orElse(playerId.toString());
    }

    /**
     * Lists the union of explicit joiners and online players. Online players use their live
     * profile name. The list is sorted by name ignoring case, then by UUID, so players with the
     * same name still get a stable order.
     */
    public List<WaitingPlayerStatus> waitingPlayerStatuses() {
        Map<UUID, String> online = onlinePlayerNames();
        var ids = new LinkedHashSet<UUID>();
        roster.entries().stream()
                .filter(entry -> entry.state() == JoinState.EXPLICIT_YES)
                .forEach(entry -> ids.add(entry.playerId()));
        ids.addAll(online.keySet());
        return ids.stream().map(id -> {
            boolean connected = online.containsKey(id);
            JoinState state = roster.state(id);
            String name = connected ? online.get(id) : knownPlayerName(id);
            return new WaitingPlayerStatus(
                    id, name, state, connected,
                    state.participates(connected)
                            && match.eligibleForNextMatch(id));
        }).sorted(Comparator
                .comparing(WaitingPlayerStatus::name,
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(WaitingPlayerStatus::playerId)).toList();
    }

    Map<UUID, String> onlinePlayerNames() {
        // Keeps the player list's order; callers such as onDisconnectEvent may remove entries from
        // this fresh map.
        Map<UUID, String> result = new LinkedHashMap<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            result.put(player.getUUID(), player.getGameProfile().name());
        }
        return result;
    }

    /**
     * Filters the requested participants by next-match eligibility, restricts the connected set to
     * those survivors, and rebuilds the names through knownPlayerName instead of reusing the
     * snapshot's names.
     */
    public WaitingRoster.Snapshot waitingRosterSnapshot() {
        WaitingRoster.Snapshot requested = requestedRosterSnapshot();
        List<UUID> participants = requested.participants().stream()
                .filter(match::eligibleForNextMatch).toList();
        return new WaitingRoster.Snapshot(
                participants,
                requested.connectedParticipants().stream()
                        .filter(participants::contains)
                        .collect(Collectors.toUnmodifiableSet()),
                participants.stream().collect(Collectors.toUnmodifiableMap(
                        id -> id, this::knownPlayerName)));
    }

    public boolean veiledParticipant(ServerPlayer player) {
        // During a session, membership is decided by the session alone; otherwise the roster is
        // asked as if the player were online.
        GameSession active = match.session();
        return active != null
                ? active.findPlayer(player.getUUID()) != null
                : roster.participates(player.getUUID(), true);
    }

    public boolean inventoryRestricted(ServerPlayer player) {
        return veiledParticipant(player);
    }

    /**
     * Picks one policy per restricted online player. Private-waiting players that are in neither
     * the session nor a pending start get the generic inventory enforcement. Session participants
     * are reconciled by the match host while mutations are allowed. Everyone else has disabled
     * storage slots emptied, which is logged.
     */
    void enforceInventories() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!placement.inventoryRestricted(player)) {
                continue;
            }
            GameSession session = match.session();
            MatchStartupCoordinator.PendingMatchStart pending = match.pending();
            if (placement.privateWaitingRestricted(player)
                    && (session == null
                            || session.findPlayer(player.getUUID()) == null)
                    && (pending == null
                            || !pending.participants().contains(player.getUUID()))) {
                InventoryPolicy.enforce(player);
                continue;
            }
            if (match.mutationsAllowed(session)
                    && session.findPlayer(player.getUUID()) != null) {
                session.host().reconcileMatchInventory(session, player.getUUID());
                continue;
            }
            if (VeiledInventoryPolicy.enforceRestrictedStorage(player)) {
                Veiled.LOGGER.warn(
                        "Removed items from disabled inventory slots for {}",
                        player.getGameProfile().name());
            }
        }
    }

    public boolean restrictedPlayer(ServerPlayer player) {
        // The private-waiting check comes before the creative and spectator exemption, so those
        // game modes are still restricted while waiting privately.
        if (placement.privateWaitingRestricted(player)) {
            return true;
        }
        // Creative and spectator players are exempt from participant restrictions.
        if (player.isCreative() || player.isSpectator()) {
            return false;
        }
        return veiledParticipant(player);
    }

    public void queuePlayerInitialization(ServerPlayer player) {
        // Voice routing is marked as transitioning until prepareWaitingPlayer later sets it to
        // unmanaged.
        VoiceRoutingRegistry.forServer(server).transitioning(player);
        if (placement.installedSources()) {
            placement.beginWaitingPlacement(player.getUUID());
        }
        Veiled.LOGGER.debug("[LOGIN] Queuing Veiled initialization player={} uuid={} tick={}",
                player.getGameProfile().name(), player.getUUID(), server.getTickCount());
        UUID playerId = player.getUUID();
        // Initialization is due on the next tick, and a newer join by the same player replaces any
        // earlier pending entry.
        pendingConnections.put(playerId, new PendingConnection(player, server.getTickCount() + 1L, false));
    }

    void processPendingConnections(long tick) {
        // Storage and directory are ticked first, even on ticks that have no pending joins.
        rosterPersistence.tick(tick);
        knownPlayers.tick(tick);
        for (Map.Entry<UUID, PendingConnection> entry
                : List.copyOf(pendingConnections.entrySet())) {
            UUID playerId = entry.getKey();
            var pending = entry.getValue();
            if (tick < pending.due()
                    || pendingConnections.get(playerId) != pending) {
                continue;
            }
            ServerPlayer player = pending.player();
            // A stale player object, such as one that reconnected as a new instance or was
            // removed, drops the entry without initializing it.
            if (server.getPlayerList().getPlayer(playerId) != player
                    || player.isRemoved()) {
                pendingConnections.remove(playerId);
                continue;
            }
            try {
                initializeConnectedPlayer(player);
                if (pendingConnections.get(playerId) == pending) {
                    pendingConnections.remove(playerId);
                }
            } catch (RuntimeException failure) {
                // A failure reschedules the same player 20 ticks later, and keeps doing so while
                // they stay online. For example, a failure at tick 100 retries at 120, 140 and so
                // on. Only the first failure logs a warning and runs lobby recovery.
                if (pendingConnections.get(playerId) == pending) {
                    pendingConnections.put(playerId,
                            new PendingConnection(player, tick + 20L, true));
                }
                if (!pending.failureReported()) {
                    Veiled.LOGGER.warn(
                            "Veiled join initialization will retry for {}",
                            playerId, failure);
                    recoverFailedJoin(player, failure);
                }
            }
        }
    }

    void initializeConnectedPlayer(ServerPlayer player) {
        UUID playerId = player.getUUID();
        // Refresh tutorial evidence before reading the player's roster state.
        ensureParticipationEvidence();
        JoinState state = roster.state(playerId);
        // The same state is judged as if offline (before) and as if online (after); when they
        // differ, this connection changes the requested roster, which matters only while no match
        // is pending or running.
        boolean before = state.participates(false);
        try {
            // Names are advisory; failing to store one must not stop the
            // initialization below.
            knownPlayers.remember(playerId, player.getGameProfile().name());
        } catch (IllegalArgumentException invalid) {
            Veiled.LOGGER.warn("Could not retain advisory name for {}",
                    playerId, invalid);
        }
        boolean after = state.participates(true);
        if (match.pending() == null && match.session() == null && before != after) {
            roster.markRoleSetupDirty();
        }
        MatchStartupCoordinator.PendingMatchStart pending = match.pending();
        // A pending start's session player is marked connected so the startup sees the rejoin.
        if (pending != null && pending.session() != null) {
            GamePlayer pendingPlayer = pending.session().findPlayer(playerId);
            if (pendingPlayer != null) {
                pendingPlayer.setConnected(true);
            }
        }
        Veiled.LOGGER.debug("[LOGIN] Veiled initialization BEGIN player={} level={}",
                player.getGameProfile().name(), player.level().dimension().identifier());
        // Every joining player receives hands, room, voice, tabs, lifecycle, recap, book and the
        // lobby count, before any placement happens.
        synchronizeHands(player);
        placement.publishRoom(player);
        presentation.synchronizeVoice(player);
        presentation.sendTabs(player);
        presentation.sendLifecycle(player);
        presentation.connectedRecap(player);
        presentation.publishBookReference(player);
        // The count is taken after any roster change above, so it can include the joining player.
        ServerPlayNetworking.send(player, new LobbyPresencePayload(waitingPlayerCount()));
        GameSession active = match.session();
        // Until match mutations are allowed, even a previous participant is
        // placed in the waiting area.
        if (!match.mutationsAllowed(active)) {
            placeConnectedWaiting(player);
            // Only this branch reports participantConnected to the match.
            match.participantConnected(playerId);
            logPlayerInitialized(player);
            return;
		}
		GamePlayer gamePlayer = active.findPlayer(player.getUUID());
		// A non-participant joining a running match is placed in the waiting area and then either
		// made an automatic observer or told that observing is available.
		if (gamePlayer == null) {
			placeConnectedWaiting(player);
			if (placement.installedSources()) {
				placement.automaticObserverConnected(player);
			} else {
				player.sendSystemMessage(Component.translatable("command.veiled.observe.available"));
			}
			logPlayerInitialized(player);
			return;
		}
		// Marked connected before restoring state. On failure the flag is reset and the exception
		// rethrown, so processPendingConnections retries and, the first time, runs
		// recoverFailedJoin.
		gamePlayer.setConnected(true);
		try {
			placement.leaveScene(player);
			active.restoreMatchState(player.getUUID());
			match.reanchorPausedParticipant(player.getUUID());
			placement.activated(playerId, active.matchId().value());
		} catch (RuntimeException failure) {
			gamePlayer.setConnected(false);
			throw failure;
		}
		logPlayerInitialized(player);
	}

	/**
	 * With installed sources the full waiting preparation runs; otherwise only requestLobby is
	 * called, not the enterLobby fallback inside prepareWaitingPlayer.
	 */
	private void placeConnectedWaiting(ServerPlayer player) {
		if (placement.installedSources()) {
			prepareWaitingPlayer(player);
		} else {
			placement.requestLobby(player);
		}
	}

	void logPlayerInitialized(ServerPlayer player) {
		Veiled.LOGGER.debug("[LOGIN] Veiled initialization END player={} level={}",
				player.getGameProfile().name(), player.level().dimension().identifier());
	}

	void prepareWaitingPlayer(ServerPlayer player) {
		if (!placement.installedSources()) {
			// Without installed sources, fall back to the plain lobby entry.
			placement.enterLobby(player);
			return;
		}
		// Clears riding, invisibility, glowing, game mode and inventory before teleporting, so a
		// former participant arrives in the lobby as a plain adventure-mode player.
		placement.leaveScene(player);
		placement.beginWaitingPlacement(player.getUUID());
		player.stopRiding();
		player.setInvisible(false);
		player.setGlowingTag(false);
		player.setGameMode(GameType.ADVENTURE);
		InventoryPolicy.clear(player);
		PlayerSafetyPolicy.enforce(player);
		WorldLocation lobby = placement.waitingAnchor();
		MinecraftPlayerAdapter.teleport(player, lobby.level(), lobby.position());
		player.setDeltaMovement(Vec3.ZERO);
		// Checks the dimension after the teleport; a mismatch throws before
		// waitingPlacementSucceeded and the voice change, so those run only after a successful
		// placement.
		if (player.level() != lobby.level()) {
			throw new IllegalStateException("Waiting placement failed");
		}
		placement.waitingPlacementSucceeded(player.getUUID());
		VoiceRoutingRegistry.forServer(server).unmanaged(player);
	}

	void recoverFailedJoin(ServerPlayer player, RuntimeException originalFailure) {
		// If recovery also fails, its exception is attached as suppressed and the session
		// participant is left as it was.
		try {
			prepareWaitingPlayer(player);
		} catch (RuntimeException recoveryFailure) {
			originalFailure.addSuppressed(recoveryFailure);
			Veiled.LOGGER.error(
					"Could not recover {} to the permanent lobby after join failure",
					player.getGameProfile().name(), recoveryFailure);
			return;
		}

		GameSession active = match.session();
		if (active == null) {
			return;
		}
		GamePlayer gamePlayer = active.findPlayer(player.getUUID());
		if (gamePlayer == null) {
			return;
		}

		// The player was moved to the waiting lobby above; the participant is
		// marked disconnected from the match instead.
		gamePlayer.setConnected(false);
		Veiled.LOGGER.error(
				"Participant {} is online but match-state restoration failed; they were recovered to the lobby",
				player.getGameProfile().name());
	}

	void onDisconnectEvent(ServerPlayer player) {
		UUID playerId = player.getUUID();
		// The disconnecting player may still be listed; exclude this exact
		// player instance from the online names.
		Map<UUID, String> online = onlinePlayerNames();
		// The same player object is removed from the online names, but a newer connection with the
		// same id is kept.
		if (server.getPlayerList().getPlayer(playerId) == player) {
			online.remove(playerId);
		}
		refreshParticipationEvidence(online);
		departure.roomDisconnected(playerId);
		departure.setupDisconnected(playerId);
		match.participantDisconnected(playerId);
		// The pending entry is dropped only when it belongs to this player object, so a faster
		// reconnect keeps its own initialization.
		pendingConnections.computeIfPresent(playerId,
				(id, existing) -> existing.player() == player ? null : existing);
		GameSession active = match.session();
		if (active != null) {
			GamePlayer gamePlayer = active.findPlayer(playerId);
			if (gamePlayer != null) {
				gamePlayer.setConnected(false);
				active.photography().cancelPlayerExposures(playerId);
			}
		}
		MatchStartupCoordinator.PendingMatchStart pending = match.pending();
		if (pending != null && pending.session() != null) {
			GamePlayer gamePlayer = pending.session().findPlayer(playerId);
			if (gamePlayer != null) {
				gamePlayer.setConnected(false);
			}
		}
		// The previous state is read before clearing; only a hand that was not down queues a
		// deferred DOWN broadcast.
		HandState previous = hands.get(playerId);
		hands.clear(playerId);
		if (previous != HandState.DOWN) {
			pendingHandDownBroadcasts.add(playerId);
		}
		// Preview and editor cleanup are deferred to the departure service.
		departure.deferPreview(playerId);
		departure.deferEditor(playerId);
		// Outside a match or pending start, role setup is marked dirty when losing this connection
		// changes whether the player participates.
		if (active == null && match.pending() == null) {
			JoinState state = roster.state(playerId);
			if (state.participates(true) != state.participates(false)) {
				roster.markRoleSetupDirty();
			}
		}
	}

	/**
	 * Each id is removed before its broadcast, so a failed broadcast is logged and not retried,
	 * and one failure does not block the other players.
	 */
	void processPendingHandCleanup() {
		for (UUID playerId : List.copyOf(pendingHandDownBroadcasts)) {
			pendingHandDownBroadcasts.remove(playerId);
			try {
				broadcastHandState(playerId, HandState.DOWN);
			} catch (RuntimeException failure) {
				Veiled.LOGGER.error(
						"Could not publish hand-down state for disconnected player {}",
						playerId, failure);
			}
		}
	}

}
