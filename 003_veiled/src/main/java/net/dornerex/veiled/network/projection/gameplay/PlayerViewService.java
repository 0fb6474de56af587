/*
 * Builds the data sent to game clients from a GameSession: one public match view shared by all
 * viewers, and one private view per viewer that build merges into the public one. buildPublic
 * turns the ledger's public actions into views and reuses that list until the session object or
 * its public action revision changes. publicParameters likewise reuses its last result while the
 * role rules and Hitman target roles stay equal. Because both caches live in instance fields, one
 * instance carries state from call to call. buildPrivate refreshes the viewer's client action
 * handles first, then assembles abilities, prompts, team members, position and role state, reading
 * role state from session.apparentRoles() when the viewer's actual role is lunatic.
 */
package net.dornerex.veiled.network.projection.gameplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.roles.policies.CoreRolePublicRules;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.roles.state.HitmanContract;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.history.action.PublicActionRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentation;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.night.CollectiveNightActionService;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.game.mechanics.action.query.ActionDecisionSnapshot;
import net.dornerex.veiled.game.mechanics.choice.DeferredChoiceService;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.effect.ScheduledLethalEffect;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.mechanics.prompt.PromptRoute;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameOutcome;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchParameters;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.game.session.state.RoleRuleValues;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.network.history.HistoryHead;
import net.dornerex.veiled.network.projection.reference.PublicRuleProjector;
import net.dornerex.veiled.network.receiver.gameplay.ClientActionHandles;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityTargetData;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.participant.BadTeamMemberView;
import net.dornerex.veiled.network.view.gameplay.participant.ClientTimingView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.network.view.gameplay.participant.NominationView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;
import net.dornerex.veiled.network.view.gameplay.participant.PositionView;
import net.dornerex.veiled.network.view.gameplay.participant.PrivatePlayerView;
import net.dornerex.veiled.network.view.gameplay.participant.PrivateVoteView;
import net.dornerex.veiled.network.view.gameplay.participant.RolePrivateState;
import net.dornerex.veiled.network.view.gameplay.publicview.EarlyEndVoteView;
import net.dornerex.veiled.network.view.gameplay.publicview.MeetingPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionKind;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchParametersView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.gameplay.publicview.TableLayoutView;
import net.dornerex.veiled.network.view.recap.FinalPlayerView;
import net.dornerex.veiled.network.view.recap.GameResultView;
import net.dornerex.veiled.network.view.setup.roster.RosterConfigurationView;
import net.dornerex.veiled.position.PositionAssignment;
import net.dornerex.veiled.position.PositionTransition;
import net.dornerex.veiled.presentation.recap.model.FinalPublicHistory;

public final class PlayerViewService {

    /**
     * Session the cached publicActions list was built from, compared by reference so a different
     * session object always forces a rebuild.
     */
    private GameSession publicActionSession;
    /**
     * Starts at -1 with a null session, so the first buildPublic call that includes all public
     * events always rebuilds the list.
     */
    private int publicActionRevision = -1;
    /**
     * Converted public action views, replaced as a whole on rebuild and handed out as is in every
     * public view built while session and revision are unchanged.
     */
    private List<PublicActionView> publicActions = List.of();
    /**
     * Role views projected without a team, keyed by apparent role definition; only used when a
     * player's apparent definition differs from the actual one, so the team-specific projection is
     * never stored here.
     */
    private final Map<RoleDefinition, RolePublicView> roleViews = new HashMap<>();
    /**
     * Role rules that cachedPublicParameters was built from; compared with equals, not by
     * reference.
     */
    private RoleRuleValues cachedPublicRules;
    /**
     * Hitman target role ids that cachedPublicParameters was built from; an empty list when
     * targets are not revealed.
     */
    private List<String> cachedPublicTargets;
    private PublicMatchParametersView cachedPublicParameters;

    /**
     * Copies every field of the entry one to one, with no filtering; buildPrivate uses it for each
     * of the viewer's knowledge entries.
     */
    public static KnowledgeView knowledgeView(KnowledgeEntry entry) {
        return new KnowledgeView(
                entry.type(),
                entry.subject(),
                entry.value(),
                entry.source(),
                entry.round(),
                entry.phase()
        );
    }

    /**
     * Every record becomes a PLAYER_ACTION view, and the presentation id is looked up from the
     * ability id, so two abilities mapped to the same presentation look alike to clients.
     */
    public static PublicActionView publicActionView(PublicActionRecord action) {
        return new PublicActionView(
                action.round(),
                action.tick(),
                action.actor(),
                ActionPresentationRegistry.presentationIdForAbility(action.abilityId()),
                PublicActionKind.PLAYER_ACTION,
                AbilityTargetData.from(action.target())
        );
    }

    /**
     * Converts the full ledger on every call without touching the instance caches, so it can be
     * used at game end whatever state this service holds.
     */
    public static FinalPublicHistory finalPublicHistory(GameSession session) {
        return new FinalPublicHistory(
                session.ledger().publicActions().stream()
                        .map(PlayerViewService::publicActionView)
                        .toList(),
                session.publicDeclarations(),
                session.publicDeathAnnouncements()
        );
    }

    /**
     * Uses sequence 0 for both halves and includes all public events, so the view carries the
     * complete action list, declarations and result history, and the private half gets every
     * knowledge entry because no history head is passed.
     */
    public PlayerGameView build(GameSession session, UUID viewerId) {
        PublicMatchView shared = buildPublic(session, 0L);
        return buildPrivate(session, viewerId, 0L, shared).combine(shared);
    }

    public PublicMatchView buildPublic(GameSession session, long sequence) {
        return buildPublic(session, sequence, true);
    }

    /**
     * With includeAllPublicEvents false, public actions, declarations and the result's history
     * lists are sent empty and the cached action list is not refreshed, so a later full build
     * still checks the revision itself.
     */
    public PublicMatchView buildPublic(GameSession session, long sequence, boolean includeAllPublicEvents) {
        // Rebuild the cached public action list only when the session or its ledger revision changed
        if (includeAllPublicEvents && (
                publicActionSession != session
                        || publicActionRevision != session.ledger().publicActionRevision()
        )) {
            this.publicActions = List.copyOf(
                    session.ledger().publicActions().stream()
                            .map(PlayerViewService::publicActionView)
                            .toList()
            );
            // Record the session and revision only after the new list is in place, so a failure
            // while converting leaves the old keys and the next call retries.
            this.publicActionSession = session;
            this.publicActionRevision = session.ledger().publicActionRevision();
        }
        // Alive status comes from the presentation layer's public flag rather than player.alive(),
        // so a player's public state can differ from the real one.
        List<PlayerPublicView> players = session.players().stream()
                .map(player -> new PlayerPublicView(
                        player.id(),
                        session.playerName(player.id()),
                        session.presentation().publiclyAlive(player.id()),
                        session.handState(player.id()),
                        player.seatIndex()
                ))
                .toList();
        // Phase time remaining is reported as 0 while a vote is running, so clients take vote
        // timing from the private vote view instead.
        return new PublicMatchView(
                session.matchId().value(),
                sequence,
                session.currentTick(),
                session.phase(),
                session.round(),
                session.meeting().state() == MeetingState.VOTING ? 0L : session.phaseTicksRemaining(),
                players,
                includeAllPublicEvents ? publicActions : List.of(),
                rosterConfiguration(session),
                publicParameters(session),
                new TableLayoutView(
                        session.map().playerSlots().size(),
                        session.meeting().executionSlotCount()
                ),
                new MeetingPublicView(
                        session.meeting().state(),
                        session.meeting().currentNominee(),
                        session.meeting().boardOccupants(),
                        session.meeting().discussionRemainingTicks(),
                        session.meeting().nominationEndTick()
                ),
                new ClientTimingView(
                        session.config().eventSplashTicks(),
                        session.config().votingPopupTicks()
                ),
                result(session, includeAllPublicEvents),
                includeAllPublicEvents ? session.publicDeclarations() : List.of(),
                session.paused(),
                null,
                null,
                session.ledger().publicActionMarkers(session.round()),
                session.resolution().publicProgress()
        );
    }

    public PrivatePlayerView buildPrivate(
            GameSession session,
            UUID viewerId,
            long sequence,
            PublicMatchView shared
    ) {
        return buildPrivate(session, viewerId, sequence, shared, null);
    }

    /**
     * With a non-null historyHead the knowledge list is sent empty and the head is attached
     * instead; with null, every knowledge entry of the viewer is converted. The sequence is copied
     * into the private view, and the revision comes from the shared public view passed in.
     */
    public PrivatePlayerView buildPrivate(
            GameSession session,
            UUID viewerId,
            long sequence,
            PublicMatchView shared,
            HistoryHead historyHead
    ) {
        GamePlayer viewer = session.player(viewerId);
        // Refreshes this viewer's action handles before any ability, collective decision or prompt
        // below is bound to a handle.
        ClientActionHandles.forSession(session).refresh(session, viewerId);
        // The role shown to the viewer is the apparent definition, which for a lunatic differs
        // from the actual one.
        RoleDefinition privateRole = viewer.role().apparentDefinition();
        boolean votePromptActive = session.meeting().state() == MeetingState.VOTING;
        UUID currentVoter = session.meeting().currentVoter();
        // equals is called on viewerId, so a null current voter simply gives false; the turn flag
        // also zeroes the vote's remaining ticks below.
        boolean yourVoteTurn = votePromptActive
                && viewerId.equals(currentVoter);
        int localNominations = session.meeting().nominationsRemaining(viewerId);
        // Checks every player, the viewer included, so the list holds each target whose nomination
        // the meeting history blocks, whatever the remaining nomination count.
        List<UUID> blockedNominationTargets = session.players().stream()
                .map(GamePlayer::id)
                .filter(targetId -> session.meeting().nominationBlockedByHistory(viewerId, targetId))
                .toList();
        // Shown only to alive, connected players during MEETING or FREE_DAY while an early-end
        // vote runs; when false the remaining ticks are reported as 0.
        boolean earlyEndVotePrompt = (
                session.phase() == MatchPhase.MEETING
                        || session.phase() == MatchPhase.FREE_DAY
        )
                && viewer.alive()
                && viewer.connected()
                && session.meeting().earlyEndVoteActive();
        // When apparent and actual definitions match, the role view is projected fresh with the
        // effective team; otherwise it comes from roleViews without a team. Abilities without an
        // action window are dropped, an own hydra_consensus ability shows only after round 0
        // during night selection or resolution, and collective decisions are appended after.
        // Hunter trophies are -1 for non-hunters. For a lunatic who appears as adder in round 5,
        // the first poison list keeps entries from round 4 or later, the second only round-4
        // entries.
        return new PrivatePlayerView(
                session.matchId().value(),
                sequence,
                shared.revision(),
                session.currentTick(),
                viewer.id(),
                viewer.role().apparentDefinition() == viewer.role().definition()
                        ? RoleViewProjector.project(privateRole, viewer.effectiveTeam())
                        : roleViews.computeIfAbsent(privateRole, RoleViewProjector::project),
                privateRole.winRules().stream().map(RoleWinRule::descriptionTranslationKey).toList(),
                viewer.alive(),
                session.actions().nightReady(viewer.id()),
                viewer.voting().deadYesVotesRemaining(),
                Stream.concat(
                        viewer.abilities().stream()
                                .filter(ability -> ability.definition().actionWindow() != ActionWindow.NONE)
                                .filter(ability -> !ability.definition().id().equals("hydra_consensus")
                                        || session.round() > 0
                                        && (
                                                session.phase() == MatchPhase.NIGHT_SELECTION
                                                        || session.phase() == MatchPhase.NIGHT_RESOLUTION
                                        ))
                                .map(ability -> ability(session, viewer, ability)),
                        session.collectiveNightActions().viewsFor(viewer.id()).stream()
                                .map(decision -> collectiveAbility(session, viewer, decision))
                ).toList(),
                prompts(session, viewer),
                historyHead == null
                        ? viewer.knowledge().entries().stream().map(PlayerViewService::knowledgeView).toList()
                        : List.of(),
                badTeamMembers(session, viewer),
                position(session, viewerId),
                new NominationView(
                        session.phase() == MatchPhase.MEETING
                                && session.meeting().state() == MeetingState.DISCUSSION
                                && session.participation().canNominate(viewer)
                                && localNominations > 0,
                        localNominations,
                        TargetSpec.publicPlayer(true, true),
                        blockedNominationTargets
                ),
                new EarlyEndVoteView(
                        earlyEndVotePrompt,
                        session.meeting().canCallEarlyEnd(viewerId),
                        earlyEndVotePrompt
                                ? session.meeting().earlyEndVoteRemainingTicks(session.currentTick())
                                : 0L
                ),
                new PrivateVoteView(
                        yourVoteTurn,
                        yourVoteTurn
                                ? session.meeting().remainingTicks(session.currentTick())
                                : 0L,
                        session.meeting().lockedVoteIntent(viewerId)
                ),
                new RolePrivateState(
                        privateHitmanContract(session, viewer),
                        privateHitmanCompleted(session, viewer),
                        apparent(session, viewer)
                                && viewer.role().apparentDefinition().id().equals("hunter")
                                ? session.apparentRoles().state(viewer.id()).hunterTrophies
                                : viewer.role().definition().id().equals("hunter")
                                ? session.memory().getOrDefault(CoreMemoryKeys.HUNTER_TROPHIES, 0)
                                : -1,
                        apparent(session, viewer)
                                && viewer.role().apparentDefinition().id().equals("plaguebearer")
                                ? List.copyOf(session.apparentRoles().state(viewer.id()).infected)
                                : viewer.role().definition().id().equals("plaguebearer")
                                ? session.playersBySeat().stream()
                                .filter(player -> session.statuses().find(player, CoreStatuses.PLAGUE_INFECTED).isPresent())
                                .map(GamePlayer::id)
                                .toList()
                                : List.of(),
                        hostessNeighbours(session, viewer),
                        apparent(session, viewer)
                                && viewer.role().apparentDefinition().id().equals("adder")
                                ? session.apparentRoles().state(viewer.id()).poisoned.entrySet().stream()
                                .filter(entry -> entry.getValue() >= session.round() - 1)
                                .map(java.util.Map.Entry::getKey)
                                .toList()
                                : viewer.role().definition().id().equals("adder")
                                ? session.playersBySeat().stream()
                                .filter(player -> player.alive() && player.statuses().stream()
                                .anyMatch(status -> status.definition().equals(CoreStatuses.POISONED)
                                        && status.source().actor().equals(viewerId)
                                        && status.source().abilityId().equals("adder_poison")))
                                .map(GamePlayer::id)
                                .toList()
                                : List.of(),
                        apparent(session, viewer)
                                && viewer.role().apparentDefinition().id().equals("adder")
                                ? session.apparentRoles().state(viewer.id()).poisoned.entrySet().stream()
                                .filter(entry -> entry.getValue() == session.round() - 1)
                                .map(java.util.Map.Entry::getKey)
                                .toList()
                                : viewer.role().definition().id().equals("adder")
                                ? java.util.stream.Stream.concat(
                                session.committedEffects().scheduledLethals().stream()
                                        .filter(effect -> effect.source().actor().equals(viewerId)
                                                && effect.source().abilityId().equals("adder_poison")
                                                && effect.resolveRound() <= session.round())
                                        .filter(effect -> session.player(effect.target()).alive())
                                        .map(ScheduledLethalEffect::target),
                                session.ledger().deathsInRound(session.round()).stream()
                                        .filter(death -> !session.presentation().publiclyAlive(death.victim()))
                                        .filter(death -> death.sources().stream().anyMatch(source -> viewerId
                                                .equals(source.actor())
                                                && source.abilityId().equals("adder_poison")))
                                        .map(DeathRecord::victim)
                        ).distinct().toList()
                                : List.of(),
                        LunaticViewProjector.forSession(session).decisionsFor(session, viewerId),
                        session.lunaticObservations().knownIdentityPlayersFor(viewerId)
                ),
                historyHead
        );
    }

    /**
     * Returns the nearest alive players before and after the viewer, only for an alive hostess.
     * The viewer's own id is removed in case a lookup returns the viewer itself, and distinct
     * collapses the pair when both sides are the same player, e.g. with two players alive the list
     * has one id.
     */
    private List<UUID> hostessNeighbours(GameSession session, GamePlayer viewer) {
        if (!viewer.alive() || !viewer.role().definition().id().equals("hostess")) return List.of();
        GamePlayer previous = session.seats().previousAlive(viewer);
        GamePlayer next = session.seats().nextAlive(viewer);
        return java.util.stream.Stream.of(previous.id(), next.id())
                .filter(id -> !id.equals(viewer.id()))
                .distinct()
                .toList();
    }

    /**
     * Target roles are worked out before the cache check because they are part of the cache key;
     * they are revealed only when the public target list rule is on and hitman is a possible role,
     * and then a missing contract in memory throws IllegalStateException.
     */
    private PublicMatchParametersView publicParameters(GameSession session) {
        MatchParameters parameters = session.matchParameters();
        RoleRuleValues roleRules = parameters.roleRules();
        boolean revealTargets = roleRules.get(CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST);
        List<String> targetRoles = List.of();
        if (revealTargets && session.possibleRoleIds().contains("hitman")) {
            HitmanContract contract = session.memory().get(CoreMemoryKeys.HITMAN_CONTRACT)
                    .orElseThrow(() -> new IllegalStateException("Public Hitman contract was not initialized"));
            targetRoles = contract.targetRoleIds();
        }
        // Reuse the last view when both inputs are equal, e.g. when the rules are unchanged and
        // the contract still lists the same target roles in the same order.
        if (cachedPublicParameters != null
                && roleRules.equals(cachedPublicRules)
                && targetRoles.equals(cachedPublicTargets)) {
            return cachedPublicParameters;
        }
        cachedPublicParameters = new PublicMatchParametersView(
                PublicRuleProjector.project(CoreRolePublicRules.resolve(roleRules)),
                targetRoles
        );
        // Store the inputs only together with the new view, so the three cache fields always
        // describe one build.
        cachedPublicRules = roleRules;
        cachedPublicTargets = targetRoles;
        return cachedPublicParameters;
    }

    /**
     * Gated on the apparent role, so a player who only appears as hitman still gets the contract's
     * target roles from shared memory; an absent contract gives an empty list.
     */
    private List<String> privateHitmanContract(GameSession session, GamePlayer viewer) {
        if (!viewer.role().apparentDefinition().id().equals("hitman")) return List.of();
        return session.memory().get(CoreMemoryKeys.HITMAN_CONTRACT)
                .map(HitmanContract::targetRoleIds)
                .orElse(List.of());
    }

    /**
     * Progress is shown only when the show-progress rule is on; a lunatic viewer sees the
     * completions from their apparent-role state, everyone else sees the contract's completed role
     * ids sorted, which gives clients a stable order.
     */
    private List<String> privateHitmanCompleted(GameSession session, GamePlayer viewer) {
        if (!viewer.role().apparentDefinition().id().equals("hitman")) return List.of();
        if (!session.matchParameters().roleRules().get(CoreRoleRuleSettings.HITMAN_SHOW_PROGRESS)) return List.of();
        if (apparent(session, viewer)) {
            return List.copyOf(session.apparentRoles().state(viewer.id()).completedContracts);
        }
        return session.memory().get(CoreMemoryKeys.HITMAN_CONTRACT)
                .map(contract -> contract.completedRoleIds().stream().sorted().toList())
                .orElse(List.of());
    }

    /**
     * A lunatic viewer gets the team they perceive, in seat order, with players absent from that
     * map skipped, whatever their real team. Otherwise only BAD-team viewers get a list: every BAD
     * player with a role, the viewer included, with goon-family roles shown as ACCOMPLICE instead
     * of their own archetype.
     */
    private List<BadTeamMemberView> badTeamMembers(GameSession session, GamePlayer viewer) {
        if (session.selectedRoles().actual(viewer.id(), "lunatic")) {
            Map<UUID, RoleArchetype> team = session.apparentRoles().state(viewer.id()).perceivedTeam;
            return session.playersBySeat().stream()
                    .filter(player -> team.containsKey(player.id()))
                    .map(player -> new BadTeamMemberView(player.id(), team.get(player.id())))
                    .toList();
        }

        if (viewer.effectiveTeam() != Team.BAD) return List.of();
        return session.playersBySeat().stream()
                .filter(player -> player.role() != null)
                .filter(player -> player.effectiveTeam() == Team.BAD)
                .map(player -> new BadTeamMemberView(
                        player.id(),
                        RoleFamilies.GOON.contains(player.role().definition().id())
                                ? RoleArchetype.ACCOMPLICE
                                : player.role().definition().archetype()
                ))
                .toList();
    }

    /**
     * True when the player's actual selected role is lunatic; role-specific state is then read
     * from apparent-role state instead of real game state.
     */
    private boolean apparent(GameSession session, GamePlayer player) {
        return session.selectedRoles().actual(player.id(), "lunatic");
    }

    /**
     * Null until the session has an outcome. Each final player entry carries both the starting and
     * the current role id, so role changes during the match stay visible, and includeHistory false
     * leaves out the death announcements and declarations.
     */
    private GameResultView result(GameSession session, boolean includeHistory) {
        GameOutcome outcome = session.outcome();
        if (outcome == null) return null;
        return new GameResultView(
                outcome.winningTeam().name(),
                outcome.ruleId(),
                outcome.reasonTranslationKey(),
                session.playersBySeat().stream()
                        .map(player -> new FinalPlayerView(
                                player.id(),
                                session.playerName(player.id()),
                                player.role().startingDefinition().id(),
                                player.role().definition().id(),
                                player.alive()
                        ))
                        .toList(),
                includeHistory ? session.publicDeathAnnouncements() : List.of(),
                includeHistory ? session.publicDeclarations() : List.of()
        );
    }

    /**
     * Combines the ability's definition with the player's current decision snapshot. The target
     * spec is resolved per call against the session, viewer and ability, so it can change as the
     * game state changes. A borrowed ability swaps its description for the grave robber's borrowed
     * text.
     */
    private AbilityView ability(GameSession session, GamePlayer viewer, AbilityInstance ability) {
        TargetSpec spec = ability.definition().effectiveTargetSpec(
                new TargetSpecContext(session, viewer, ability)
        );
        ActionDecisionSnapshot decision = session.actions().decisionSnapshot(viewer, ability);
        AbilityTarget selectedTarget = decision.selectedTarget().orElse(null);
        NightDecisionState decisionState = decision.state();
        boolean lockedTarget = decision.locked();
        boolean selectable = ability.definition().actionWindow() != ActionWindow.NONE;
        // Manual selection is offered only while the game is unpaused and resolution is stable, on
        // top of whatever the action service allows.
        boolean nightNow = !session.paused()
                && session.resolution().stable()
                && session.actions().manualSelectionAvailable(viewer, ability);
        ActionPresentation presentation = ActionPresentationRegistry.forAbility(ability.definition().id());
        AbilityDefinition definition = ability.definition();
        return new AbilityView(
                ClientActionHandles.forSession(session).bindAbility(session, viewer.id(), ability),
                definition.id(),
                definition.nameTranslationKey(),
                session.selectedRoles().borrowed(ability)
                        ? "ability.veiled.grave_robber.borrowed.description"
                        : definition.descriptionTranslationKey(),
                presentation.id(),
                ability.usesRemaining(),
                spec,
                selectedTarget == null ? null : AbilityTargetData.from(selectedTarget),
                ability.definition().choiceRequirement(),
                decisionState,
                lockedTarget,
                selectable,
                nightNow,
                session.actions().autoPassSecondsRemaining(ability.instanceId()),
                definition.concepts()
        );
    }

    /**
     * Views a shared hydra decision as a kill ability with fixed id and texts, one use, a required
     * choice and no auto-pass countdown; it is selectable only while unpaused, stable and the
     * decision itself is available.
     */
    private AbilityView collectiveAbility(
            GameSession session,
            GamePlayer viewer,
            CollectiveNightActionService.CollectiveDecisionView decision
    ) {
        return new AbilityView(
                ClientActionHandles.forSession(session).bindCollective(session, viewer.id(), decision.instanceId()),
                "hydra_consensus",
                "ability.veiled.hydra_consensus.name",
                "ability.veiled.hydra_consensus.description",
                "kill",
                1,
                CollectiveNightActionService.HYDRA_TARGETS,
                decision.target() == null ? null : AbilityTargetData.from(decision.target()),
                ChoiceRequirement.REQUIRED,
                decision.state(),
                decision.locked(),
                true,
                !session.paused() && session.resolution().stable() && decision.available(),
                0,
                CollectiveNightActionService.HYDRA_CONCEPTS
        );
    }

    /**
     * Merges pending prompts with pending deferred choices. A prompt is kept only while its
     * owner's role generation still matches the one it was issued under, and only when the viewer
     * owns it or it is public. A non-owner sees who must answer, the target spec and the timeout,
     * but null ability ids, texts and presentation, no concepts, and cannot answer.
     */
    private List<PendingPromptView> prompts(GameSession session, GamePlayer viewer) {
        List<PendingPromptView> result = new ArrayList<>(
                session.prompts().pending().stream()
                        .filter(prompt -> session.player(prompt.player()).roleGeneration()
                                == prompt.ownerRoleGeneration())
                        .filter(prompt -> prompt.player().equals(viewer.id())
                                || prompt.visibility() == PromptVisibility.PUBLIC)
                        .map(prompt -> {
                            // The ability is looked up even when the viewer is not the owner, but
                            // it is only read when the viewer owns the prompt and the route is not
                            // the hydra handoff.
                            AbilityInstance ability = session.findAbility(
                                    session.player(prompt.player()),
                                    prompt.abilityInstance()
                            );
                            boolean owner = prompt.player().equals(viewer.id());
                            // Only the owner can answer, and only until an answer has been
                            // recorded for the prompt id.
                            boolean answerable = owner
                                    && !session.prompts().hasAnswer(prompt.promptId());
                            // Hydra holder handoff prompts use the fixed hydra values instead of
                            // the looked-up ability's definition.
                            boolean collective = prompt.route() == PromptRoute.HYDRA_HOLDER_HANDOFF;
                            return new PendingPromptView(
                                    ClientActionHandles.forSession(session).prompt(prompt.promptId()),
                                    prompt.player(),
                                    owner
                                            ? collective
                                            ? "hydra_consensus"
                                            : ability.definition().id()
                                            : null,
                                    owner
                                            ? collective
                                            ? "ability.veiled.hydra_consensus.name"
                                            : ability.definition().nameTranslationKey()
                                            : null,
                                    owner
                                            ? collective
                                            ? "ability.veiled.hydra_consensus.description"
                                            : ability.definition().descriptionTranslationKey()
                                            : null,
                                    owner
                                            ? collective ? "kill"
                                            : ActionPresentationRegistry.forAbility(ability.definition().id()).id()
                                            : null,
                                    prompt.targetSpec(),
                                    prompt.visibility(),
                                    collective
                                            ? ChoiceRequirement.REQUIRED
                                            : ability.definition().choiceRequirement(),
                                    prompt.timeoutTick(),
                                    answerable,
                                    !owner ? Set.of()
                                            : collective
                                            ? CollectiveNightActionService.HYDRA_CONCEPTS
                                            : ability.definition().concepts()
                            );
                        })
                        .toList()
        );
        // Deferred choices are shown only to their owner and are hidden once the game has ended.
        // They are always private, use Long.MAX_VALUE as timeout since they carry no tick
        // deadline, and are answerable only while OPEN and the choice boundary is not closed.
        session.choices().pending().stream()
                .filter(query -> query.owner().equals(viewer.id()) && session.phase() != MatchPhase.GAME_END)
                .forEach(query -> {
                    AbilityDefinition definition = query.capability().definition();
                    result.add(new PendingPromptView(
                            ClientActionHandles.forSession(session).prompt(query.id()),
                            query.owner(),
                            definition.id(),
                            definition.nameTranslationKey(),
                            definition.descriptionTranslationKey(),
                            ActionPresentationRegistry.forAbility(definition.id()).id(),
                            query.input().targetSpec(),
                            PromptVisibility.PRIVATE,
                            definition.choiceRequirement(),
                            Long.MAX_VALUE,
                            query.state() == DeferredChoiceService.State.OPEN
                                    && !session.choices().boundaryClosed(),
                            definition.concepts()
                    ));
                });
        // Returned as an unmodifiable copy of the merged list, with prompts first and deferred
        // choices after them.
        return List.copyOf(result);
    }

    /**
     * Uses the public roster counts, not the actual roles, so the view shows only what the match
     * makes public.
     */
    private RosterConfigurationView rosterConfiguration(GameSession session) {
        RosterCounts roles = session.publicRosterCounts();
        return new RosterConfigurationView(
                roles.villagers(),
                roles.burdeners(),
                roles.accomplices(),
                roles.instigators(),
                roles.neutrals()
        );
    }

    /**
     * Null when the player has no position assignment. Remaining transition time is clamped at
     * zero, e.g. deadline 100 at tick 120 gives 0, and is 0 when no transition is running.
     */
    private PositionView position(GameSession session, UUID playerId) {
        PositionAssignment assignment = session.positionFor(playerId);
        if (assignment == null) {
            return null;
        }
        PositionRegion region = assignment.target();
        PositionTransition transition = session.positionController().transition(playerId);
        return new PositionView(
                assignment.kind(),
                session.host().runtimeWorldId(),
                region.x(),
                region.y(),
                region.z(),
                region.radius(),
                transition == null ? 0L : Math.max(0L, transition.deadlineTick() - session.currentTick()),
                session.positionController().atAssignment(playerId)
        );
    }
}
