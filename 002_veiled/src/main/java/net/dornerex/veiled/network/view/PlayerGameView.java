/*
 * Holds everything one viewer's client is shown about a match as a single value: phase and clock,
 * the viewer's own role, abilities, prompts and knowledge, the public player list and meeting
 * state, and the viewer's private vote, hitman and hunter data. PrivatePlayerView.combine builds
 * it by merging a shared PublicMatchView with one viewer's private facts. The two shorter
 * constructors let a caller leave out the public parameters and the trailing hitman, hunter and
 * declaration fields. They then delegate to the canonical constructor, which fills those fields
 * with fixed defaults.
 */
package net.dornerex.veiled.network.view;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.config.VeiledTicks;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.presentation.PublicDeclaration;

public record PlayerGameView(UUID matchId, UUID selfId, MatchPhase phase, int round,
                             long ticksRemaining, RolePublicView ownRole, List<String> ownWinConditions, boolean alive, boolean nightReady,
                             int deadYesVotesRemaining, List<AbilityView> abilities, List<PendingPromptView> prompts,
                             List<KnowledgeView> knowledge, List<BadTeamMemberView> badTeamMembers,
                             List<PlayerPublicView> players, List<PublicActionView> publicActions,
                             RosterConfigurationView publicRoster, PublicMatchParametersView publicParameters,
                             PositionView requiredPosition, NominationView nomination, EarlyEndVoteView earlyEndVote,
                             TableLayoutView tableLayout, MeetingPublicView meeting, PrivateVoteView vote,
                             ClientTimingView clientTiming, GameResultView result,
                             List<String> privateHitmanTargetRoleIds,
                             List<String> privateHitmanCompletedRoleIds, int privateHunterTrophies,
                             List<PublicDeclaration> publicDeclarations) {

    /**
     * Only these three lists are copied here. List.copyOf returns unmodifiable lists and throws
     * NullPointerException for a null list or a null element. Every other list component is stored
     * exactly as passed.
     */
    public PlayerGameView {
        publicDeclarations = List.copyOf(publicDeclarations);
        privateHitmanTargetRoleIds = List.copyOf(privateHitmanTargetRoleIds);
        privateHitmanCompletedRoleIds = List.copyOf(privateHitmanCompletedRoleIds);
    }

    /**
     * Omits publicParameters and the four trailing private fields, and fills them in by delegating
     * to the canonical constructor.
     */
    public PlayerGameView(UUID matchId, UUID selfId, MatchPhase phase, int round,
                          long ticksRemaining, RolePublicView ownRole, List<String> ownWinConditions, boolean alive, boolean nightReady,
                          int deadYesVotesRemaining, List<AbilityView> abilities, List<PendingPromptView> prompts,
                          List<KnowledgeView> knowledge, List<BadTeamMemberView> badTeamMembers,
                          List<PlayerPublicView> players, List<PublicActionView> publicActions,
                          RosterConfigurationView publicRoster,
                          PositionView requiredPosition, NominationView nomination, EarlyEndVoteView earlyEndVote,
                          TableLayoutView tableLayout, MeetingPublicView meeting, PrivateVoteView vote,
                          ClientTimingView clientTiming, GameResultView result) {
        // The defaults are an empty PublicMatchParametersView, empty hitman target and completed
        // lists, a hunter trophy count of -1 rather than 0, and no public declarations.
        this(matchId, selfId, phase, round, ticksRemaining, ownRole, ownWinConditions, alive,
                nightReady, deadYesVotesRemaining, abilities, prompts, knowledge, badTeamMembers, players,
                publicActions, publicRoster, new PublicMatchParametersView(), requiredPosition,
                nomination, earlyEndVote, tableLayout, meeting, vote, clientTiming, result, List.of(),
                List.of(), -1, List.of());
    }

    /**
     * Omits earlyEndVote and clientTiming as well as everything the previous constructor omits.
     */
    public PlayerGameView(UUID matchId, UUID selfId, MatchPhase phase, int round,
                          long ticksRemaining, RolePublicView ownRole, List<String> ownWinConditions, boolean alive, boolean nightReady,
                          int deadYesVotesRemaining, List<AbilityView> abilities, List<PendingPromptView> prompts,
                          List<KnowledgeView> knowledge, List<BadTeamMemberView> badTeamMembers,
                          List<PlayerPublicView> players, List<PublicActionView> publicActions,
                          RosterConfigurationView publicRoster, PositionView requiredPosition,
                          NominationView nomination, TableLayoutView tableLayout, MeetingPublicView meeting,
                          PrivateVoteView vote, GameResultView result) {
        // Uses the same defaults as the other short constructor. It adds
        // EarlyEndVoteView.inactive() and a ClientTimingView built from three seconds and one
        // second, converted to ticks by VeiledTicks.
        this(matchId, selfId, phase, round, ticksRemaining, ownRole, ownWinConditions, alive,
                nightReady, deadYesVotesRemaining, abilities, prompts, knowledge, badTeamMembers, players,
                publicActions, publicRoster, new PublicMatchParametersView(), requiredPosition, nomination,
                EarlyEndVoteView.inactive(), tableLayout, meeting, vote, new ClientTimingView(VeiledTicks.seconds(3L),
                        VeiledTicks.seconds(1L)), result, List.of(), List.of(), -1, List.of());
    }
}
