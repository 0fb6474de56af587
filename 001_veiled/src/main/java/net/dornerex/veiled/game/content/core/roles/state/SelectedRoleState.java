/*
 * Keeps the session-scoped state and history facts for a group of core roles, and hands most
 * ability work to four helper objects built on the same session. Role checks compare a player's
 * actual role definition id. Team changes, paired transformations and income transfers first
 * change player state. They then write a causal fact to the session ledger, which other code reads
 * back through facts. Last, they republish the views of the players affected. Vetoes are
 * deduplicated in a local set so that each distinct veto reaches the meeting only once.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.dornerex.veiled.game.content.role.apparent.ApparentRoleProfiles;
import net.dornerex.veiled.game.content.role.apparent.ApparentRoleState;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.history.economy.DailyIncomeTransferRecord;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.meeting.BallotRef;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.Observation;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.role.PairedRoleTransformEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.TeamChangeEffect;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.state.GameSession;

public final class SelectedRoleState {
    private final GameSession session;
    /**
     * Helpers for action suppression and intent rewriting, observation copies, attack reactions
     * with pending retaliations, and borrowed-ability grants; the constructor builds each one from
     * the same session.
     */
    private final ActionCommitments actions;
    private final ObservationCopyCommitments observationCopies;
    private final AttackReactionCommitments attackReactions;
    private final BorrowedAbilityGrants grants;

    /**
     * Each record below is a HistoryFact, so it can go into the session ledger; of these, this
     * class writes only LockedDecision, OncePerMatchUse, AllegianceChanged and
     * PairedTransformation.
     */
    public record Redirect(UUID source, UUID from, UUID to, int dueRound) implements HistoryFact {}
    public record Redirected(UUID decisionId, UUID source, UUID from, UUID to, int round) implements HistoryFact {}
    public record LockedDecision(UUID decisionId, long lockedOrder, UUID actor, UUID ability,
            AbilityTarget originalTarget, int round) implements HistoryFact {}
    public record Suppression(UUID source, UUID target, int round) implements HistoryFact {}
    public record Collection(UUID source, UUID target, int selectedRound, int resolveRound,
            ActionExecutionId executionId) implements HistoryFact {}
    public record Guard(UUID source, UUID target, int round, int selectedRound,
            ActionExecutionId executionId) implements HistoryFact {}
    public record Patron(UUID heir, UUID patron) implements HistoryFact {}
    public record Retaliation(UUID source, String executionId, List<UUID> voters,
            int round, LethalAttempt.SourceRole role) implements HistoryFact {
        /**
         * List.copyOf makes the stored voters unmodifiable and separate from the caller's list,
         * and throws if the list or any voter is null.
         */
        public Retaliation { voters = List.copyOf(voters); }
    }
    public record Borrow(UUID owner, String role, String ability, int round) implements HistoryFact {}
    public record AllegianceChanged(int round, UUID player, Team former, Team next,
            UUID source, String reason) implements HistoryFact {}
    public record PairedTransformation(PairedRoleTransformEffect effect) implements HistoryFact {}
    public record ObservationCopied(long deliveryId, UUID collector, UUID recipient) implements HistoryFact {}
    public record BoardVeto(UUID councillor, UUID target, long nominationId,
            HistoricalIdentity sourceIdentity, HistoricalIdentity targetIdentity) implements HistoryFact {
        /**
         * Shorthand that leaves both historical identities null.
         */
        public BoardVeto(UUID councillor, UUID target, long nominationId) {
            this(councillor, target, nominationId, null, null);
        }
    }
    public record OncePerMatchUse(UUID owner, String abilityId, UUID instance) implements HistoryFact {}
    public record RetaliationResolved(Retaliation commitment, UUID target) implements HistoryFact {}
    public record VigilantTriggered(Guard choice, UUID poisonedPlayer) implements HistoryFact {}
    /**
     * Records compare by every component, so two vetoes with the same councillor, target and
     * nomination but different identities count as different entries here.
     */
    private final Set<BoardVeto> consumedVetoes = new HashSet<>();

    public SelectedRoleState(GameSession session) {
        this.session = session;
        this.grants = new BorrowedAbilityGrants(session);
        this.observationCopies = new ObservationCopyCommitments(session);
        this.attackReactions = new AttackReactionCommitments(session);
        this.actions = new ActionCommitments(session);
    }

    public <T> List<T> facts(Class<T> type) {
        return session.ledger().factValues(type);
    }
    /**
     * Reads role().definition(), not the apparent definition that presentLunatic sets, so a
     * disguised player matches only its real role id.
     */
    public boolean actual(UUID player, String role) {
        return session.player(player).role().definition().id().equals(role);
    }

    public void applyBorrow(Borrow grant) { grants.apply(grant); }
    /**
     * Set.add returns false for a veto that is already stored, so applying the same veto again
     * leaves the meeting unchanged.
     */
    public void applyVeto(BoardVeto veto) { if (consumedVetoes.add(veto)) session.meeting().veto(veto.target(), veto.nominationId()); }
    public void expireGrants() { grants.expire(); }

    public boolean grantAvailable(AbilityInstance ability) {
        return grants.available(ability);
    }
    public boolean grantAvailable(AbilityInstance ability, int selectedRound) {
        return grants.available(ability, selectedRound);
    }
    public boolean borrowed(AbilityInstance ability) { return grants.borrowed(ability); }

    /**
     * Sets the override even when the team does not change; only a real change, e.g. GOOD to BAD,
     * writes AllegianceChanged with former GOOD and next BAD, refreshes identity knowledge and
     * republishes all views.
     */
    public void changeTeam(TeamChangeEffect effect) {
        GamePlayer player = session.player(effect.target());
        Team previous = player.effectiveTeam();
        player.setTeamOverride(effect.team());
        if (previous == effect.team()) return;
        session.ledger().causalFact(session.factContext(), new AllegianceChanged(session.round(),
                player.id(), previous, effect.team(), effect.source(), effect.reason()));
        refreshIdentityKnowledge();
        session.views().publishAll();
    }

    public void transform(PairedRoleTransformEffect effect, List<GameEvent> events) {
        // A snake_charmer cause goes to the role-transitions handler and none of the checks below
        // apply to it.
        if (effect.cause().equals("snake_charmer")) { session.roleTransitions().snakeCharm(effect, events); return; }
        GamePlayer first = session.player(effect.first());
        GamePlayer second = session.player(effect.second());
        RoleDefinition firstRole = session.content().role(effect.firstRoleId());
        RoleDefinition secondRole = session.content().role(effect.secondRoleId());
        RoleDefinition appearance = session.content().role(effect.expectedSecondRole());
        // Every ability id of both new roles is looked up before the staleness checks, so the
        // lookups run even when the effect is then dropped as stale.
        Stream.concat(firstRole.abilityIds().stream(), secondRole.abilityIds().stream())
                .forEach(session.content()::ability);
        // && binds tighter than ||, so the lunatic clause rejects only a new lunatic whose
        // appearance is not an Instigator. The other clauses reject the same player on both sides,
        // a dead player, or a role generation or actual role that has changed since the effect was
        // built.
        if (first.id().equals(second.id()) || !first.alive() || !second.alive()
                || first.roleGeneration() != effect.firstGeneration()
                || second.roleGeneration() != effect.secondGeneration()
                || secondRole.id().equals("lunatic")
                        && appearance.archetype() != RoleArchetype.INSTIGATOR
                || !actual(first.id(), effect.expectedFirstRole())
                || !actual(second.id(), effect.expectedSecondRole())) {
            // A stale effect is audited and leaves no role change and no ledger fact.
            session.audit("stale_paired_transformation", effect.toString()); return;
        }
        // Both transforms run in one view mutation, and their events are added first-player then
        // second-player; the second player is given the expected second role as its appearance.
        session.views().mutate(() -> {
            events.add(session.roles().transform(first.id(), firstRole));
            events.add(session.roles().transform(second.id(), secondRole, appearance));
        });
        // The fact is written only after both transforms have run.
        session.ledger().causalFact(session.factContext(), new PairedTransformation(effect));
    }

    /**
     * Rejects a non-Instigator identity before touching any state. After that the steps run in
     * order: set the apparent definition, install a fresh apparent state, install the profiles,
     * then start lunatic observations.
     */
    public void presentLunatic(GamePlayer player, String roleId) {
        RoleDefinition apparent = session.content().role(roleId);
        if (apparent.archetype() != RoleArchetype.INSTIGATOR)
            throw new IllegalArgumentException("Lunatic requires Instigator identity");
        player.role().setApparentDefinition(apparent);
        session.apparentRoles().install(player.id(), new ApparentRoleState());
        ApparentRoleProfiles.install(session, player, roleId);
        session.lunaticObservations().start(player);
    }

    public void refreshIdentityKnowledge() { session.lunaticObservations().refreshIdentities(); }

    public void locked(GamePlayer actor, AbilityInstance ability, AbilityTarget target) {
        // registrar_info writes a OncePerMatchUse fact on every lock, keyed by owner, ability id
        // and instance.
        if (ability.definition().id().equals("registrar_info"))
            session.ledger().causalFact(session.factContext(), new OncePerMatchUse(
                    actor.id(), ability.definition().id(), ability.instanceId()));
        if (ability.definition().trigger() == AbilityTrigger.ACTIVE_NIGHT) {
            // A name-based UUID built from match id, round and ability instance, so locking the
            // same ability again in the same round and match gives the same decision id.
            UUID decisionId = UUID.nameUUIDFromBytes((session.matchId().value() + ":decision:"
                    + session.round() + ":" + ability.instanceId()).getBytes(StandardCharsets.UTF_8));
            session.ledger().causalFact(session.factContext(), new LockedDecision(decisionId,
                    session.ledger().latestFactId() + 1L, actor.id(), ability.instanceId(), target, session.round()));
        }
    }

    public boolean suppress(GamePlayer actor, AbilityInstance ability) { return actions.suppress(actor, ability); }

    public AbilityIntent rewrite(AbilityIntent intent, AbilityInstance ability,
            int selectedRound, TargetSpec selectionSpec) {
        return actions.rewrite(intent, ability, selectedRound, selectionSpec);
    }
    public void finishRewrite(UUID ability, boolean successful, ResolutionAccumulator output) {
        actions.finishRewrite(ability, successful, output);
    }
    public void copyObservation(Observation observation) { observationCopies.copy(observation); }
    public void reactToAttacks() { attackReactions.reactToAttacks(); }
    public List<LethalAttempt> takeRetaliations() { return attackReactions.takeRetaliations(); }
    public boolean hasPendingRetaliation() { return attackReactions.hasPendingRetaliation(); }

    /**
     * Returns an empty list when the execution has no ballot. Otherwise it returns the distinct
     * voters whose effective vote was yes on that nomination in the ballot's round, in ledger
     * order; a voter who appears twice is listed once.
     */
    public static List<UUID> yesVoters(GameSession session, ExecutionRecord execution) {
        BallotRef ballot = execution.origin().ballot();
        if (ballot == null) return List.of();
        return session.ledger().votesInRound(ballot.round()).stream()
                .filter(vote -> vote.nominationId() == ballot.nominationId())
                .filter(VoteRecord::effectiveYes).map(VoteRecord::voter).distinct().toList();
    }

    /**
     * Only a pariah whose abilities are not dudded redirects income. The recipient is drawn from
     * the ECONOMY random stream over living players other than the payer. If the payer is the only
     * living player, or is not such a pariah, the payer keeps the income.
     */
    public UUID incomeDestination(UUID payer, int day) {
        if (actual(payer, "pariah") && !session.statuses().hasFlag(
                session.player(payer), StatusFlag.DUD_ABILITIES)) {
            List<UUID> others = session.playersBySeat().stream().filter(GamePlayer::alive)
                    .map(GamePlayer::id).filter(id -> !id.equals(payer)).toList();
            return others.isEmpty() ? payer : session.random(RandomDomain.ECONOMY).choose(others);
        }
        return payer;
    }

    /**
     * Writes the transfer fact and gives each side a COUNT_RESULT entry naming the other player
     * and the amount. Only the payer's and recipient's views are then republished.
     */
    public void incomeTransferred(DailyIncomeTransferRecord fact) {
        session.ledger().causalFact(session.factContext(), fact);
        session.player(fact.payer()).knowledge().add(new KnowledgeEntry(ObservationType.COUNT_RESULT,
                InformationSubject.player(fact.recipient()), InformationValue.integer(fact.amount()),
                "pariah_income_sent", session.round(), session.phase()));
        session.player(fact.recipient()).knowledge().add(new KnowledgeEntry(ObservationType.COUNT_RESULT,
                InformationSubject.player(fact.payer()), InformationValue.integer(fact.amount()),
                "pariah_income_received", session.round(), session.phase()));
        session.views().publishAffected(Set.of(fact.payer(), fact.recipient()));
    }
}
