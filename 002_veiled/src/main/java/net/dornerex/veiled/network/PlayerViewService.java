/*
 * Builds the snapshot of a running game session that one client receives, split into a public part
 * shared by all viewers and a private part for one viewer, which build joins. buildPublic gathers
 * the players, public actions, roster counts, parameters, table layout, meeting state, timings and
 * result. buildPrivate takes that public view, reads its revision, and adds the viewer's role
 * card, abilities, prompts, knowledge, teammates, position, nomination, early-end and vote state.
 * The instance keeps caches between calls: public actions keyed by session and ledger revision,
 * role cards per definition, and public parameters keyed by rules and hitman targets. It is meant
 * to be reused across builds.
 */
package net.dornerex.veiled.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.GameOutcome;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.RoleRuleValues;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.ActionWindow;
import net.dornerex.veiled.game.ability.ActionWindowRules;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.OwnerLifePolicy;
import net.dornerex.veiled.game.ability.PromptVisibility;
import net.dornerex.veiled.game.action.CollectiveNightActionService;
import net.dornerex.veiled.game.action.NightDecisionState;
import net.dornerex.veiled.game.core.CoreMemoryKeys;
import net.dornerex.veiled.game.core.CoreRolePublicRules;
import net.dornerex.veiled.game.meeting.MeetingState;
import net.dornerex.veiled.game.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RosterCounts;
import net.dornerex.veiled.game.win.RoleWinRule;
import net.dornerex.veiled.network.view.AbilityTargetData;
import net.dornerex.veiled.network.view.AbilityView;
import net.dornerex.veiled.network.view.BadTeamMemberView;
import net.dornerex.veiled.network.view.ClientTimingView;
import net.dornerex.veiled.network.view.EarlyEndVoteView;
import net.dornerex.veiled.network.view.FinalPlayerView;
import net.dornerex.veiled.network.view.GameResultView;
import net.dornerex.veiled.network.view.KnowledgeView;
import net.dornerex.veiled.network.view.MeetingPublicView;
import net.dornerex.veiled.network.view.NominationView;
import net.dornerex.veiled.network.view.PendingPromptView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PlayerPublicView;
import net.dornerex.veiled.network.view.PositionView;
import net.dornerex.veiled.network.view.PrivatePlayerView;
import net.dornerex.veiled.network.view.PrivateVoteView;
import net.dornerex.veiled.network.view.PublicActionKind;
import net.dornerex.veiled.network.view.PublicActionView;
import net.dornerex.veiled.network.view.PublicMatchView;
import net.dornerex.veiled.network.view.RolePublicView;
import net.dornerex.veiled.network.view.RosterConfigurationView;
import net.dornerex.veiled.network.view.TableLayoutView;
import net.dornerex.veiled.position.PositionAssignment;
import net.dornerex.veiled.position.PositionTransition;

public final class PlayerViewService {

    /**
     * Session that publicActions was last built for. It is compared by identity, so a different
     * session object forces a rebuild even when the ledger revision happens to match.
     */
    private GameSession publicActionSession;
    /**
     * Starts at -1 and the session field starts null, so the first buildPublic call always
     * rebuilds the action list.
     */
    private int publicActionRevision = -1;
    /**
     * Immutable list of the last projected public actions. It is returned unchanged while both the
     * session and its revision match.
     */
    private List<PublicActionView> publicActions = List.of();
    /**
     * Role cards per role definition, filled lazily in buildPrivate. Entries are never removed, so
     * the map grows by one for each distinct definition seen.
     */
    private final Map<RoleDefinition, RolePublicView> roleViews = new HashMap<>();
    /**
     * Rule values the cached parameters were built from. A cache hit needs these to be equal to
     * the current rules.
     */
    private RoleRuleValues cachedPublicRules;
    /**
     * Hitman target role ids the cached parameters were built from. These are compared with
     * equals, together with the rules.
     */
    private List<String> cachedPublicTargets;
    /**
     * Last built public parameters view. Null until the first call to publicParameters.
     */
    private net.dornerex.veiled.network.view.PublicMatchParametersView cachedPublicParameters;

    /**
     * Passes revision 0 to both halves. The public view must be built first because buildPrivate
     * copies shared.revision() into the private view.
     */
    public PlayerGameView build(GameSession session, UUID viewerId) {
        PublicMatchView shared = buildPublic(session, 0L);
        return buildPrivate(session, viewerId, 0L, shared).combine(shared);
    }

    public PublicMatchView buildPublic(GameSession session, long revision) {
        // Rebuild the public action list only when the session or its ledger revision changed.
        if (publicActionSession != session
                || publicActionRevision != session.ledger().publicActionRevision()) {
            // Each ledger record becomes a PLAYER_ACTION entry whose presentation id is looked up
            // from its ability id. The list is copied so the cached list cannot change afterwards.
            publicActions = List.copyOf(session.ledger().publicActions().stream()
                    .map(record -> new PublicActionView(record.round(), record.tick(),
                            record.actor(), ActionPresentationRegistry
                            .presentationIdForAbility(record.abilityId()),
                            PublicActionKind.PLAYER_ACTION,
                            AbilityTargetData.from(record.target())))
                    .toList());
            publicActionSession = session;
            publicActionRevision = session.ledger().publicActionRevision();
        }
        // The alive flag comes from session.presentation().publiclyAlive rather than
        // player.alive(). The public list therefore shows what the table is meant to see, not
        // necessarily the true state.
        List<PlayerPublicView> players = session.players().stream()
                .map(player -> new PlayerPublicView(player.id(),
                        session.playerName(player.id()),
                        session.presentation().publiclyAlive(player.id()),
                        session.handState(player.id()), player.seatIndex()))
                .toList();
        // While the meeting is VOTING the phase timer is sent as 0. The voter's countdown travels
        // in the private vote view instead. The result is null until the session has an outcome.
        return new PublicMatchView(session.matchId().value(), revision,
                session.currentTick(), session.phase(), session.round(),
                session.meeting().state() == MeetingState.VOTING ? 0L
                        : session.phaseTicksRemaining(), players, publicActions,
                rosterConfiguration(session), publicParameters(session),
                new TableLayoutView(session.map().playerSlots().size(),
                        session.meeting().executionSlotCount()),
                new MeetingPublicView(session.meeting().state(),
                        session.meeting().currentNominee(),
                        session.meeting().boardOccupants(),
                        session.meeting().discussionRemainingTicks(),
                        session.meeting().nominationEndTick()),
                new ClientTimingView(session.config().eventSplashTicks(),
                        session.config().votingPopupTicks()),
                result(session), session.publicDeclarations());
    }

    /**
     * The role card and win rules come from the apparent definition, while the hunter, hitman and
     * team checks further down use definition(). The two can therefore disagree for the same
     * viewer.
     */
    public PrivatePlayerView buildPrivate(GameSession session, UUID viewerId, long revision,
            PublicMatchView shared) {
        var viewer = session.player(viewerId);
        var role = viewer.role().apparentDefinition();
        boolean voting = session.meeting().state() == MeetingState.VOTING;
        UUID currentVoter = session.meeting().currentVoter();
        // currentVoter may be null. viewerId.equals(null) is false, so the turn flag stays false
        // in that case.
        boolean yourVoteTurn = voting && viewerId.equals(currentVoter);
        int nominationsRemaining = session.meeting().nominationsRemaining(viewerId);
        // Every player id, the viewer's own included, is tested against the nomination history.
        // Ids that are refused are sent as blocked targets.
        List<UUID> blockedTargets = session.players().stream()
                .map(net.dornerex.veiled.game.player.GamePlayer::id)
                .filter(target -> session.meeting()
                        .nominationBlockedByHistory(viewerId, target))
                .toList();
        // The early-end vote counts as active for this viewer only in the MEETING phase, only
        // while the viewer is alive and connected, and only if the meeting reports an active vote.
        boolean earlyEndActive = session.phase() == MatchPhase.MEETING
                && viewer.alive() && viewer.connected()
                && session.meeting().earlyEndVoteActive();
        // The ability list puts the viewer's own ability instances first, then any collective
        // night decisions. Nomination is allowed only during MEETING DISCUSSION with participation
        // and at least one nomination left. Early-end ticks are 0 when inactive. The final field
        // is the hunter trophy count, which defaults to 0, and -1 for every other role. For
        // example, a hunter with no recorded trophies sees 0, while a villager sees -1.
        return new PrivatePlayerView(session.matchId().value(), revision,
                shared.revision(), session.currentTick(), viewer.id(),
                roleViews.computeIfAbsent(role, RoleViewProjector::project),
                role.winRules().stream().map(RoleWinRule::descriptionTranslationKey)
                        .toList(), viewer.alive(), session.actions().nightReady(viewer.id()),
                viewer.voting().deadYesVotesRemaining(),
                Stream.concat(
                        viewer.abilities().stream()
                                .map(ability -> ability(session, viewer, ability)),
                        session.collectiveNightActions().viewsFor(viewer.id()).stream()
                                .map(this::collectiveAbility)).toList(),
                prompts(session, viewer),
                viewer.knowledge().entries().stream()
                        .map(entry -> new KnowledgeView(entry.type(), entry.subject(),
                                entry.value(), entry.source(), entry.round(),
                                entry.phase()))
                        .toList(), badTeamMembers(session, viewer),
                position(session, viewerId), new NominationView(
                        session.phase() == MatchPhase.MEETING
                                && session.meeting().state()
                                        == net.dornerex.veiled.game.meeting.MeetingState
                                                .DISCUSSION
                                && session.participation().canNominate(viewer)
                                && nominationsRemaining > 0,
                        nominationsRemaining,
                        net.dornerex.veiled.game.ability.TargetSpec
                                .publicPlayer(true, true),
                        blockedTargets),
                new EarlyEndVoteView(earlyEndActive, session.phase()
                        == MatchPhase.MEETING
                        && session.meeting().canCallEarlyEnd(viewerId),
                        earlyEndActive ? session.meeting()
                                .earlyEndVoteRemainingTicks(session.currentTick())
                                : 0L),
                yourVoteTurn ? new PrivateVoteView(true,
                        session.meeting().remainingTicks(session.currentTick()))
                        : PrivateVoteView.inactive(),
                privateHitmanContract(session, viewer),
                privateHitmanCompleted(session, viewer), viewer.role().definition().id()
                        .equals("hunter")
                        ? session.memory().getOrDefault(CoreMemoryKeys.HUNTER_TROPHIES, 0)
                        : -1);
    }

    /**
     * Hitman targets are read only when the public-target rule is on and "hitman" is a possible
     * role. In that case the contract must already be stored in memory, or an
     * IllegalStateException is thrown. When the rules and targets equal the cached key, the cached
     * view is returned, so CoreRolePublicRules.resolve runs again only when one of them changes.
     */
    private net.dornerex.veiled.network.view.PublicMatchParametersView publicParameters(
            GameSession session) {
        var parameters = session.matchParameters();
        net.dornerex.veiled.game.RoleRuleValues rules = parameters.roleRules();
        boolean publicHitmanTargets = rules.get(CoreRoleRuleSettings.HITMAN_PUBLIC_TARGET_LIST);
        List<String> targets = List.of();
        if (publicHitmanTargets && session.possibleRoleIds().contains("hitman")) {
            targets = session.memory().get(CoreMemoryKeys.HITMAN_CONTRACT).orElseThrow(() ->
                    new IllegalStateException(
                            "Public Hitman contract was not initialized")).targetRoleIds();
        }
        if (cachedPublicParameters != null
                && rules.equals(cachedPublicRules)
                && targets.equals(cachedPublicTargets)) {
            return cachedPublicParameters;
        }
        cachedPublicParameters = new net.dornerex.veiled.network.view
                .PublicMatchParametersView(CoreRolePublicRules.resolve(rules), targets);
        cachedPublicRules = rules;
        cachedPublicTargets = targets;
        return cachedPublicParameters;
    }

    /**
     * Returns an empty list to anyone whose real role is not hitman, and also to a hitman when no
     * contract is stored.
     */
    private List<String> privateHitmanContract(GameSession session,
            net.dornerex.veiled.game.player.GamePlayer viewer) {
        if (!viewer.role().definition().id().equals("hitman")) return List.of();
        return session.memory().get(CoreMemoryKeys.HITMAN_CONTRACT)
                .map(net.dornerex.veiled.game.core.HitmanContract::targetRoleIds)
                .orElse(List.of());
    }

    /**
     * Completed role ids are returned only to a hitman, and only when HITMAN_SHOW_PROGRESS is on.
     * They are sorted so the client receives a stable order regardless of how the contract stores
     * them.
     */
    private List<String> privateHitmanCompleted(GameSession session,
            net.dornerex.veiled.game.player.GamePlayer viewer) {
        if (!viewer.role().definition().id().equals("hitman")) return List.of();
        if (!session.matchParameters().roleRules()
                .get(CoreRoleRuleSettings.HITMAN_SHOW_PROGRESS)) return List.of();
        return session.memory().get(CoreMemoryKeys.HITMAN_CONTRACT)
                .map(contract -> contract.completedRoleIds().stream().sorted().toList())
                .orElse(List.of());
    }

    /**
     * Only viewers on team BAD get a list. It holds every BAD player in seat order, the viewer
     * included, with the archetype of their current definition. Players whose role is still null
     * are skipped.
     */
    private List<BadTeamMemberView> badTeamMembers(
            GameSession session, net.dornerex.veiled.game.player.GamePlayer viewer) {
        if (viewer.role().definition().team() != net.dornerex.veiled.game.role.Team.BAD) {
            return List.of();
        }
        return session.playersBySeat().stream()
                .filter(candidate -> candidate.role() != null)
                .filter(candidate -> candidate.role().definition().team()
                        == net.dornerex.veiled.game.role.Team.BAD)
                .map(candidate -> new BadTeamMemberView(candidate.id(),
                        candidate.role().definition().archetype()))
                .toList();
    }

    /**
     * Returns null while the game has no outcome. Otherwise it lists every player by seat with
     * their starting and final role ids, so a role change shows as two different ids.
     */
    private GameResultView result(GameSession session) {
        GameOutcome outcome = session.outcome();
        if (outcome == null) return null;
        return new GameResultView(outcome.winningTeam().name(), outcome.ruleId(),
                outcome.reasonTranslationKey(), session.playersBySeat().stream()
                        .map(player -> new FinalPlayerView(player.id(),
                                session.playerName(player.id()),
                                player.role().startingDefinition().id(),
                                player.role().definition().id(), player.alive()))
                        .toList(), session.publicDeathAnnouncements(),
                session.publicDeclarations());
    }

    /**
     * Projects one ability instance, with its target spec worked out for this viewer and session.
     * The availability flag is the AND of all the gates computed below.
     */
    private AbilityView ability(GameSession session,
            net.dornerex.veiled.game.player.GamePlayer viewer,
            AbilityInstance ability) {
        var targetSpec = ability.definition().effectiveTargetSpec(
                new net.dornerex.veiled.game.ability.TargetSpecContext(session,
                        viewer, ability));
        AbilityTarget selected = session.actions()
                .selectedTarget(viewer.id(), ability.instanceId());
        NightDecisionState decisionState = session.actions()
                .nightDecisionState(viewer, ability);
        // A night ability that resolves immediately and already has a selection counts as
        // finished. It is then neither editable nor available.
        boolean completedImmediateNightDecision =
                ability.definition().actionWindow() == ActionWindow.NIGHT
                        && ability.definition().resolutionTiming()
                        == net.dornerex.veiled.game.ability.ResolutionTiming.IMMEDIATE
                        && decisionState == NightDecisionState.SELECTED;
        // Only abilities with an action window other than NONE are offered for manual use.
        boolean manual = ability.definition().actionWindow() != ActionWindow.NONE;
        // Night abilities lock as soon as the viewer's whole night selection is locked. Abilities
        // in other windows ignore this lock.
        boolean selectionLocked = ability.definition().actionWindow() == ActionWindow.NIGHT
                && session.actions().nightSelectionLocked(viewer.id());
        // Editing lets an ability stay available with no uses left, as long as a target is already
        // chosen. For example, a night ability with 0 uses and a target selected, not locked and
        // not immediate, gives editingExisting true, so the player can still change the choice.
        boolean editingExisting = selected != null
                && !completedImmediateNightDecision && !selectionLocked;
        // Beyond uses or editing, the ability must be manual, allowed by the owner's life state
        // and the current window, not locked, not blocked by BLOCK_ACTIVE_ABILITIES, and accepted
        // by its own availability rule. That rule gets a context whose last argument is null.
        boolean available = manual
                && !completedImmediateNightDecision
                && (ability.hasUses() || editingExisting)
                && lifeAllowed(viewer, ability.definition().ownerLifePolicy())
                && ActionWindowRules.allows(session, ability.definition().actionWindow())
                && !selectionLocked
                && !session.statuses().hasFlag(viewer,
                        net.dornerex.veiled.game.status.StatusFlag.BLOCK_ACTIVE_ABILITIES)
                && ability.definition().availabilityRule().available(
                        new net.dornerex.veiled.game.ability.AbilityAvailabilityContext(
                                session, viewer, ability, null));
        var presentation = ActionPresentationRegistry.forAbility(
                ability.definition().id());
        return new AbilityView(ability.instanceId(), ability.definition().id(),
                ability.definition().nameTranslationKey(),
                ability.definition().descriptionTranslationKey(),
                presentation.id(), ability.usesRemaining(), targetSpec,
                selected == null ? null : AbilityTargetData.from(selected),
                ability.definition().choiceRequirement(), decisionState,
                selectionLocked, manual, available,
                session.actions().autoPassSecondsRemaining(ability.instanceId()));
    }

    /**
     * Collective night decisions are shown as a fixed hydra consensus ability. It uses the "kill"
     * presentation, one use, the HYDRA_TARGETS spec and a required choice, and is always manual.
     * Its lock, state and availability come from the decision itself. This constructor call passes
     * no auto-pass seconds.
     */
    private AbilityView collectiveAbility(CollectiveNightActionService.CollectiveDecisionView decision) {
        return new AbilityView(decision.instanceId(), "hydra_consensus",
                "ability.veiled.hydra_consensus.name",
                "ability.veiled.hydra_consensus.description", "kill", 1,
                CollectiveNightActionService.HYDRA_TARGETS,
                decision.target() == null ? null : AbilityTargetData.from(decision.target()),
                ChoiceRequirement.REQUIRED, decision.state(), decision.locked(),
                true, decision.available());
    }

    /**
     * Keeps the viewer's own prompts plus other players' PUBLIC prompts. For another player's
     * prompt, the ability id, name, description and presentation are sent as null and the prompt
     * cannot be answered. The choice requirement is still taken from that player's ability. An own
     * prompt is answerable only until an answer is recorded.
     */
    private List<PendingPromptView> prompts(GameSession session,
            net.dornerex.veiled.game.player.GamePlayer viewer) {
        return session.prompts().pending().stream()
                .filter(prompt -> prompt.player().equals(viewer.id())
                        || prompt.visibility() == PromptVisibility.PUBLIC)
                .map(prompt -> {
                    var ability = session.findAbility(session.player(prompt.player()),
                            prompt.abilityInstance());
                    boolean ownPrompt = prompt.player().equals(viewer.id());
                    boolean answerable = ownPrompt && !session.prompts()
                            .hasAnswer(prompt.promptId());
                    return new PendingPromptView(prompt.promptId(), prompt.player(),
                            ownPrompt ? ability.definition().id() : null,
                            ownPrompt ? ability.definition().nameTranslationKey() : null,
                            ownPrompt ? ability.definition().descriptionTranslationKey()
                                    : null,
                            ownPrompt ? ActionPresentationRegistry.forAbility(
                                    ability.definition().id()).id() : null,
                            prompt.targetSpec(), prompt.visibility(),
                            ability.definition().choiceRequirement(),
                            prompt.timeoutTick(), answerable);
                })
                .toList();
    }

    /**
     * The switch covers every OwnerLifePolicy constant. ON_DEATH_ONLY always yields false here, so
     * such abilities never show as available in this view.
     */
    private boolean lifeAllowed(net.dornerex.veiled.game.player.GamePlayer player,
            OwnerLifePolicy policy) {
        return switch (policy) {
            case ALIVE_ONLY -> player.alive();
            case DEAD_ONLY -> !player.alive();
            case ALIVE_OR_DEAD -> true;
            case ON_DEATH_ONLY -> false;
        };
    }

    /**
     * Copies the session's public roster counts into the view in four categories.
     */
    private RosterConfigurationView rosterConfiguration(GameSession session) {
        RosterCounts counts = session.publicRosterCounts();
        return new RosterConfigurationView(counts.villagers(), counts.burdeners(),
                counts.accomplices(), counts.instigators());
    }

    /**
     * Returns null when the player has no position assignment. Remaining ticks are 0 with no
     * transition, and are clamped at 0 once the deadline has passed. For example, deadline 120 at
     * tick 100 gives 20, and at tick 130 gives 0.
     */
    private PositionView position(GameSession session, UUID playerId) {
        PositionAssignment assignment = session.positionFor(playerId);
        if (assignment == null) return null;
        net.dornerex.veiled.map.PositionRegion region = assignment.target();
        PositionTransition transition = session.positionController().transition(playerId);
        return new PositionView(assignment.kind(), session.host().runtimeWorldId(),
                region.x(), region.y(), region.z(), region.radius(),
                transition == null ? 0L : Math.max(0L,
                        transition.deadlineTick() - session.currentTick()),
                session.positionController().atAssignment(playerId));
    }
}
