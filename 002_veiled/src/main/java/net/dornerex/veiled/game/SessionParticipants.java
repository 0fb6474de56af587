/*
 * Drives match startup and reconnection for a session in three ordered steps. prepareRules sets up
 * roles, writes each player's starting state to the ledger, opens the journal and assigns every
 * player a hard house room. initializeParticipant has the host set up each player. activate checks
 * that all players were initialized, starts the tick clock and presentation, writes audit entries,
 * fires the start event, opens the initial night and shows each player a role. start runs all
 * three for every player; restoreMatchState reapplies a returning player's position, presentation,
 * inventory rules and views.
 */
package net.dornerex.veiled.game;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.history.PlayerInitialState;
import net.dornerex.veiled.game.history.RoleSnapshot;
import net.dornerex.veiled.game.lifecycle.MatchLifecycleController;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.setup.MatchSetupService;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.network.notice.UiNoticePriority;
import net.dornerex.veiled.position.PositionAssignments;

final class SessionParticipants {
    /**
     * Moves only forward from NEW to PREPARED to ACTIVE; each step throws IllegalStateException
     * when called out of order or twice.
     */
    private enum StartupState { NEW, PREPARED, ACTIVE }

    private final GameSession session;
    private final MatchLifecycleController lifecycle;
    private final MatchSetupService setup;
    private final SessionShutdown shutdown;
    private StartupState state = StartupState.NEW;
    /**
     * A set, so initializing the same player twice counts once toward activate's size check.
     */
    private final Set<UUID> initialized = new HashSet<>();

    SessionParticipants(GameSession session, MatchLifecycleController lifecycle, SessionShutdown shutdown) {
        this.session = session;
        this.lifecycle = lifecycle;
        this.shutdown = shutdown;
        this.setup = new MatchSetupService(session);
    }

    void start() {
        prepareRules();
        for (GamePlayer player : session.players()) initializeParticipant(player.id());
        activate();
    }

    void prepareRules() {
        if (state != StartupState.NEW) throw new IllegalStateException("Session was already prepared");
        setup.initialize(session.roster());
        captureInitialPlayerState();
        session.openJournal();
        for (GamePlayer participant : session.players()) {
            session.positionController().assign(participant.id(),
                PositionAssignments.hardRoom(PositionKind.HOUSE, session.slot(participant).house(),
                    session.runtimePositions().houseRoom(participant.seatIndex())));
        }
        state = StartupState.PREPARED;
    }

    void initializeParticipant(UUID playerId) {
        // Only valid between prepareRules and activate; calls before or after throw.
        if (state != StartupState.PREPARED) throw new IllegalStateException("Session is not prepared");
        GamePlayer participant = session.requireParticipant(playerId);
        session.host().initializeParticipant(playerId, session.slot(participant).house());
        initialized.add(playerId);
    }

    void activate() {
        if (state != StartupState.PREPARED) throw new IllegalStateException("Session is not prepared");
        // Counts must match: with four players and three initialized, activation fails here.
        if (initialized.size() != session.players().size())
            throw new IllegalStateException("Participants are not initialized");
        lifecycle.initializeTick(session.host().currentTick());
        shutdown.presentationStarted = true;
        session.presentation().beginMatch();
        session.audit("match_seed", Long.toString(session.seed()));
        session.audit("role_assignment", session.roster().assignments().toString());
        session.journal().beginInitialInformation();
        session.resolveEvent(new GameEvent.GameStarted());
        lifecycle.beginInitialNight();
        // Players are shown their apparent role, which the ledger records separately from the
        // starting role.
        for (GamePlayer participant : session.players())
            session.presentation().splash(participant.id(),
                participant.role().apparentDefinition().nameTranslationKey(), "splash.veiled.role.subtitle", "",
                UiNoticePriority.ROLE_ASSIGNMENT, "role_assignment");
        state = StartupState.ACTIVE;
    }

    boolean awaitingActivation() {
        return state == StartupState.PREPARED;
    }

    /**
     * Records both the starting role and the apparent role per seat, so the ledger holds both.
     */
    private void captureInitialPlayerState() {
        for (GamePlayer player : session.playersBySeat()) {
            RoleDefinition actualRole = player.role().startingDefinition();
            RoleDefinition apparentRole = player.role().apparentDefinition();
            session.ledger().initialPlayer(session.factContext(), new PlayerInitialState(
                player.id(), session.playerName(player.id()), player.seatIndex(),
                new RoleSnapshot(actualRole.id(), actualRole.team(), actualRole.archetype()),
                new RoleSnapshot(apparentRole.id(), apparentRole.team(), apparentRole.archetype())));
        }
    }

    void restoreMatchState(UUID playerId) {
        // Unknown ids are ignored. The host prepares the player, who is then moved to the assigned
        // position and has presentation restored. Nominee glow is set only during MEETING for the
        // current nominee and cleared otherwise; inventory restrictions follow, then views are
        // resynchronized.
        GamePlayer player = session.findPlayer(playerId);
        if (player == null) return;
        session.host().prepareReconnectedParticipant(player.id());
        session.positionController().teleportToAssignment(player.id());
        session.presentation().restoreParticipant(playerId);
        session.presentation().setNomineeGlow(player.id(),
            session.phase() == MatchPhase.MEETING && player.id().equals(session.meeting().currentNominee()));
        session.host().enforceRestrictedInventory(player.id());
        session.views().resynchronize(player.id());
    }
}
