/*
 * Moves session startup through three states, NEW, PREPARED and ACTIVE, and restores match state
 * for reconnecting players. prepareRules sets up the roster, records each player's starting and
 * apparent role in the ledger, opens the journal and places every player in their house room.
 * initializeParticipant is then called for each player. activate needs every player initialized
 * and the journal open, then starts the clock, presentation, audit, history and the initial night.
 * start runs the three steps in order for the current players, and any step called out of order
 * throws IllegalStateException.
 */
package net.dornerex.veiled.game.session.state;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.setup.MatchSetupService;
import net.dornerex.veiled.game.history.output.CommittedHistoryBatch;
import net.dornerex.veiled.game.history.role.PlayerInitialState;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchMap;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.lifecycle.MatchLifecycleController;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.position.PositionAssignments;

final class SessionParticipants {
    private final GameSession session;
    private final MatchLifecycleController lifecycle;
    private final MatchSetupService setup;
    private final SessionShutdown shutdown;

    private enum StartupState { NEW, PREPARED, ACTIVE }

    /**
     * Only moves forward; there is no way back to NEW, so a session cannot be prepared twice.
     */
    private StartupState state = StartupState.NEW;
    /**
     * Ids passed to initializeParticipant; as a set, repeat calls for one id count only once
     * toward the activation check.
     */
    private final Set<UUID> initialized = new HashSet<>();

    SessionParticipants(GameSession session, MatchLifecycleController lifecycle, SessionShutdown shutdown) {
        this.session = session;
        this.lifecycle = lifecycle;
        this.shutdown = shutdown;
        this.setup = new MatchSetupService(session);
    }

    /**
     * Maps a seat index onto the map's slot list; an index outside 0 to size minus 1, such as seat
     * 8 on a map with 8 slots, throws instead of returning null.
     */
    static PlayerSlot slot(MatchMap map, GamePlayer player) {
        int index = player.seatIndex();
        if (index < 0 || index >= map.playerSlots().size()) {
            throw new IllegalStateException("Player has invalid seat index: " + player.id() + " -> " + index);
        }
        return map.playerSlots().get(index);
    }

    /**
     * Sorts by seat, then by id to break ties, so the order is deterministic even if two players
     * share a seat index; the returned list is unmodifiable.
     */
    static List<GamePlayer> playersBySeat(List<GamePlayer> players) {
        return players.stream()
                .sorted(Comparator.comparingInt(GamePlayer::seatIndex).thenComparing(GamePlayer::id))
                .toList();
    }

    /** Runs prepare, per-participant initialization and activation in one step. */
    void start() {
        prepareRules();
        for (GamePlayer player : session.players()) initializeParticipant(player.id());
        activate();
    }

    void prepareRules() {
        if (state != StartupState.NEW) throw new IllegalStateException("Session was already prepared");
        setup.initialize(session.roster());
        // Role snapshots are taken right after roster setup and before the journal opens.
        captureInitialPlayerState();
        session.openJournal();
        // Each player gets a hard-room assignment to their own house, with the room looked up by
        // seat index.
        for (GamePlayer player : session.players()) {
            session.positionController().assign(player.id(), PositionAssignments.hardRoom(
                    PositionKind.HOUSE, session.slot(player).house(), session.runtimePositions().houseRoom(player.seatIndex())));
        }
        state = StartupState.PREPARED;
    }

    void initializeParticipant(UUID id) {
        if (state != StartupState.PREPARED) throw new IllegalStateException("Session is not prepared");
        // Per-participant work waits for the journal that prepareRules opened.
        requireJournalReady();
        GamePlayer player = session.requireParticipant(id);
        session.host().initializeParticipant(id, session.slot(player).house());
        initialized.add(id);
    }

    void activate() {
        if (state != StartupState.PREPARED) throw new IllegalStateException("Session is not prepared");
        requireJournalReady();
        // Only counts are compared, so activation needs one distinct initialized id for each
        // current player.
        if (initialized.size() != session.players().size()) throw new IllegalStateException("Participants are not initialized");
        // The clock starts from the host's current tick, so match time counts from activation
        // rather than from preparation.
        session.initializeClock(session.host().currentTick());
        // Set before beginMatch, so a throw inside beginMatch still leads attemptShutdown to end
        // the presentation and begin game end.
        shutdown.presentationStarted = true;
        session.presentation().beginMatch();
        session.audit("match_seed", Long.toString(session.seed()));
        session.audit("role_assignment", session.roster().assignments().toString());
        // The INITIAL_INFORMATION phase is committed before GameStarted resolves and the first
        // night begins.
        session.journal().committed(CommittedHistoryBatch.single(new CommittedHistoryBatch.PhaseStarted(
                CommittedHistoryBatch.Phase.INITIAL_INFORMATION)));
        session.resolveEvent(new GameEvent.GameStarted());
        lifecycle.beginInitialNight();
        // The assignment notice shows each player their apparent role, not their starting one.
        for (GamePlayer player : session.players()) {
            session.presentation().notice(player.id(), new MatchNotice(MatchNotice.Kind.ROLE_ASSIGNMENT,
                    player.role().apparentDefinition().nameTranslationKey(), "splash.veiled.role.subtitle", "", "role_assignment"));
        }
        // The state becomes ACTIVE only if every step above finishes; a throw leaves it PREPARED,
        // so awaitingActivation stays true.
        state = StartupState.ACTIVE;
    }

    private void requireJournalReady() {
        // Throws instead of blocking while the ready future is pending; join then returns at once,
        // or rethrows if the opening failed.
        if (!session.journal().ready().isDone()) throw new IllegalStateException("Journal is opening");
        session.journal().ready().join();
    }

    boolean awaitingActivation() {
        return state == StartupState.PREPARED;
    }

    private void captureInitialPlayerState() {
        for (GamePlayer player : session.playersBySeat()) {
            RoleDefinition actual = player.role().startingDefinition();
            RoleDefinition apparent = player.role().apparentDefinition();
            session.ledger().initialPlayer(session.factContext(), new PlayerInitialState(
                    player.id(), session.playerName(player.id()), player.seatIndex(),
                    new RoleSnapshot(actual.id(), actual.team(), actual.archetype()),
                    new RoleSnapshot(apparent.id(), apparent.team(), apparent.archetype())));
        }
    }

    void restoreMatchState(UUID playerId) {
        GamePlayer gamePlayer = session.findPlayer(playerId);
        // An unknown id is ignored, so a reconnect for someone outside the match does nothing.
        if (gamePlayer == null) return;
        session.host().prepareReconnectedParticipant(gamePlayer.id());
        session.host().restoreMatchInventory(session, gamePlayer.id());
        session.positionController().teleportToAssignment(gamePlayer.id());
        session.presentation().restoreParticipant(playerId);
        // The glow is on only during a MEETING and only for the current nominee; otherwise it is
        // explicitly turned off.
        session.presentation().setNomineeGlow(gamePlayer.id(),
                session.phase() == MatchPhase.MEETING
                        && gamePlayer.id().equals(session.meeting().currentNominee()));
        // Applied after inventory restore and teleport, so it acts on the restored contents.
        session.host().enforceRestrictedInventory(gamePlayer.id());
        session.views().resynchronize(gamePlayer.id());
    }
}
