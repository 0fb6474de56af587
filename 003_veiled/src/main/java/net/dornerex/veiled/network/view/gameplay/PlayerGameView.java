/*
 * Builds the complete snapshot of a running match that is sent to one player over the network. It
 * holds phase and timing, the player's own role, abilities, prompts and private knowledge, plus
 * the table state every player can see and the result. Null checks and list copies happen only in
 * the canonical constructor. Each shorter constructor fills defaults and delegates to a longer
 * one, and all of them end in the 29-argument form, which derives the action markers and the
 * starting resolution progress. withHistory rebuilds the snapshot with new history lists and
 * carries every other component over.
 */
package net.dornerex.veiled.network.view.gameplay;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.game.history.action.PublicActionMarker;
import net.dornerex.veiled.game.knowledge.presentation.PublicDeclaration;
import net.dornerex.veiled.game.mechanics.resolution.PublicResolutionProgress;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.participant.BadTeamMemberView;
import net.dornerex.veiled.network.view.gameplay.participant.ClientTimingView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.network.view.gameplay.participant.NominationView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;
import net.dornerex.veiled.network.view.gameplay.participant.PositionView;
import net.dornerex.veiled.network.view.gameplay.participant.PrivateVoteView;
import net.dornerex.veiled.network.view.gameplay.participant.RolePrivateState;
import net.dornerex.veiled.network.view.gameplay.publicview.EarlyEndVoteView;
import net.dornerex.veiled.network.view.gameplay.publicview.MeetingPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchParametersView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.TableLayoutView;
import net.dornerex.veiled.network.view.recap.GameResultView;
import net.dornerex.veiled.network.view.setup.roster.RosterConfigurationView;

/**
 * Components mix data about the viewing player (selfId, ownRole, abilities, prompts, knowledge,
 * badTeamMembers, vote, roleState) with data every player can see (players, publicActions,
 * meeting, tableLayout). List components other than publicDeclarations and publicActionMarkers are
 * stored as given.
 */
public record PlayerGameView(
    UUID matchId,
    UUID selfId,
    MatchPhase phase,
    int round,
    long ticksRemaining,
    RolePublicView ownRole,
    List<String> ownWinConditions,
    boolean alive,
    boolean nightReady,
    int deadYesVotesRemaining,
    List<AbilityView> abilities,
    List<PendingPromptView> prompts,
    List<KnowledgeView> knowledge,
    List<BadTeamMemberView> badTeamMembers,
    List<PlayerPublicView> players,
    List<PublicActionView> publicActions,
    RosterConfigurationView publicRoster,
    PublicMatchParametersView publicParameters,
    PositionView requiredPosition,
    NominationView nomination,
    EarlyEndVoteView earlyEndVote,
    TableLayoutView tableLayout,
    MeetingPublicView meeting,
    PrivateVoteView vote,
    ClientTimingView clientTiming,
    GameResultView result,
    RolePrivateState roleState,
    List<PublicDeclaration> publicDeclarations,
    boolean paused,
    List<PublicActionMarker> publicActionMarkers,
    PublicResolutionProgress progress
) {
    /**
     * Only roleState and progress are explicitly required to be non-null. The two copied lists
     * also reject null, because List.copyOf throws on a null list or a null element. Copying keeps
     * later changes by the caller out of the snapshot.
     */
    public PlayerGameView {
        Objects.requireNonNull(roleState);
        publicDeclarations = List.copyOf(publicDeclarations);
        publicActionMarkers = List.copyOf(publicActionMarkers);
        Objects.requireNonNull(progress);
    }

    /**
     * Computes publicActionMarkers from publicActions for the current round through
     * PublicActionView.currentMarkers, and starts progress at READY. Every shorter constructor
     * reaches the canonical one through this constructor.
     */
    public PlayerGameView(
        UUID matchId,
        UUID selfId,
        MatchPhase phase,
        int round,
        long ticksRemaining,
        RolePublicView ownRole,
        List<String> ownWinConditions,
        boolean alive,
        boolean nightReady,
        int deadYesVotesRemaining,
        List<AbilityView> abilities,
        List<PendingPromptView> prompts,
        List<KnowledgeView> knowledge,
        List<BadTeamMemberView> badTeamMembers,
        List<PlayerPublicView> players,
        List<PublicActionView> publicActions,
        RosterConfigurationView publicRoster,
        PublicMatchParametersView publicParameters,
        PositionView requiredPosition,
        NominationView nomination,
        EarlyEndVoteView earlyEndVote,
        TableLayoutView tableLayout,
        MeetingPublicView meeting,
        PrivateVoteView vote,
        ClientTimingView clientTiming,
        GameResultView result,
        RolePrivateState roleState,
        List<PublicDeclaration> publicDeclarations,
        boolean paused
    ) {
        this(matchId, selfId, phase, round, ticksRemaining, ownRole, ownWinConditions, alive, nightReady,
            deadYesVotesRemaining, abilities, prompts, knowledge, badTeamMembers, players, publicActions,
            publicRoster, publicParameters, requiredPosition, nomination, earlyEndVote, tableLayout,
            meeting, vote, clientTiming, result, roleState, publicDeclarations, paused,
            PublicActionView.currentMarkers(publicActions, round), PublicResolutionProgress.READY);
    }

    /**
     * Takes hitman and hunter state as separate fields and wraps them into a RolePrivateState
     * whose six remaining lists are empty. The paused flag is fixed to false.
     */
    public PlayerGameView(
        UUID matchId,
        UUID selfId,
        MatchPhase phase,
        int round,
        long ticksRemaining,
        RolePublicView ownRole,
        List<String> ownWinConditions,
        boolean alive,
        boolean nightReady,
        int deadYesVotesRemaining,
        List<AbilityView> abilities,
        List<PendingPromptView> prompts,
        List<KnowledgeView> knowledge,
        List<BadTeamMemberView> badTeamMembers,
        List<PlayerPublicView> players,
        List<PublicActionView> publicActions,
        RosterConfigurationView publicRoster,
        PublicMatchParametersView publicParameters,
        PositionView requiredPosition,
        NominationView nomination,
        EarlyEndVoteView earlyEndVote,
        TableLayoutView tableLayout,
        MeetingPublicView meeting,
        PrivateVoteView vote,
        ClientTimingView clientTiming,
        GameResultView result,
        List<String> privateHitmanTargetRoleIds,
        List<String> privateHitmanCompletedRoleIds,
        int privateHunterTrophies,
        List<PublicDeclaration> publicDeclarations
    ) {
        this(matchId, selfId, phase, round, ticksRemaining, ownRole, ownWinConditions, alive, nightReady,
            deadYesVotesRemaining, abilities, prompts, knowledge, badTeamMembers, players, publicActions,
            publicRoster, publicParameters, requiredPosition, nomination, earlyEndVote, tableLayout,
            meeting, vote, clientTiming, result, new RolePrivateState(
            privateHitmanTargetRoleIds, privateHitmanCompletedRoleIds, privateHunterTrophies,
            List.of(), List.of(), List.of(), List.of(), List.of(), List.of()), publicDeclarations, false);
    }

    /**
     * Omits public parameters, role-private state and declarations. Parameters become a default
     * PublicMatchParametersView.
     */
    public PlayerGameView(
        UUID matchId,
        UUID selfId,
        MatchPhase phase,
        int round,
        long ticksRemaining,
        RolePublicView ownRole,
        List<String> ownWinConditions,
        boolean alive,
        boolean nightReady,
        int deadYesVotesRemaining,
        List<AbilityView> abilities,
        List<PendingPromptView> prompts,
        List<KnowledgeView> knowledge,
        List<BadTeamMemberView> badTeamMembers,
        List<PlayerPublicView> players,
        List<PublicActionView> publicActions,
        RosterConfigurationView publicRoster,
        PositionView requiredPosition,
        NominationView nomination,
        EarlyEndVoteView earlyEndVote,
        TableLayoutView tableLayout,
        MeetingPublicView meeting,
        PrivateVoteView vote,
        ClientTimingView clientTiming,
        GameResultView result
    ) {
        // The last four arguments fill the hitman target list, the hitman completed list, the
        // trophy count and the declarations of the constructor above. So the lists are empty and
        // trophies are -1.
        this(matchId, selfId, phase, round, ticksRemaining, ownRole, ownWinConditions, alive, nightReady,
            deadYesVotesRemaining, abilities, prompts, knowledge, badTeamMembers, players, publicActions,
            publicRoster, new PublicMatchParametersView(), requiredPosition, nomination, earlyEndVote,
            tableLayout, meeting, vote, clientTiming, result, List.of(), List.of(), -1, List.of());
    }

    /**
     * Also omits the early-end vote and client timing. The vote becomes
     * EarlyEndVoteView.inactive(). Timing becomes a three-second event splash and a one-second
     * voting popup, both converted to ticks by VeiledTicks.seconds.
     */
    public PlayerGameView(
        UUID matchId,
        UUID selfId,
        MatchPhase phase,
        int round,
        long ticksRemaining,
        RolePublicView ownRole,
        List<String> ownWinConditions,
        boolean alive,
        boolean nightReady,
        int deadYesVotesRemaining,
        List<AbilityView> abilities,
        List<PendingPromptView> prompts,
        List<KnowledgeView> knowledge,
        List<BadTeamMemberView> badTeamMembers,
        List<PlayerPublicView> players,
        List<PublicActionView> publicActions,
        RosterConfigurationView publicRoster,
        PositionView requiredPosition,
        NominationView nomination,
        TableLayoutView tableLayout,
        MeetingPublicView meeting,
        PrivateVoteView vote,
        GameResultView result
    ) {
        // Goes straight to the hitman-field constructor, skipping the 25-argument form. Through
        // that chain it picks up paused false, derived markers and READY progress.
        this(matchId, selfId, phase, round, ticksRemaining, ownRole, ownWinConditions, alive, nightReady,
            deadYesVotesRemaining, abilities, prompts, knowledge, badTeamMembers, players, publicActions,
            publicRoster, new PublicMatchParametersView(), requiredPosition, nomination, EarlyEndVoteView.inactive(),
            tableLayout, meeting, vote, new ClientTimingView(VeiledTicks.seconds(3L), VeiledTicks.seconds(1L)),
            result, List.of(), List.of(), -1, List.of());
    }

    /**
     * Replaces knowledge, publicActions and publicDeclarations and copies every other component.
     * It calls the canonical constructor directly, so publicActionMarkers and progress are reused
     * from this snapshot and are not recomputed from the new actions.
     */
    public PlayerGameView withHistory(
        List<KnowledgeView> entries, List<PublicActionView> actions, List<PublicDeclaration> declarations) {
        return new PlayerGameView(matchId, selfId, phase, round, ticksRemaining, ownRole, ownWinConditions,
            alive, nightReady, deadYesVotesRemaining, abilities, prompts, entries, badTeamMembers, players,
            actions, publicRoster, publicParameters, requiredPosition, nomination, earlyEndVote, tableLayout,
            meeting, vote, clientTiming, result, roleState, declarations, paused, publicActionMarkers,
            progress);
    }
}
