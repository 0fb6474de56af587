/*
 * Swaps roles between a snake charmer and an instigator: the charmer takes the instigator's role
 * and abilities, while the former holder becomes a lunatic whose abilities are apparent copies of
 * the instigator's. snakeCharm first checks the paired effect against the current state. It then
 * builds both new role states with prepare and snapshots the former holder's pending night
 * choices. All changes happen inside one session.views().mutate block, and a notice is sent to the
 * charmer afterwards. The committed set keeps this service from applying the same effect twice,
 * and install is the one step that replaces a player's role, generation and abilities.
 */
package net.dornerex.veiled.game.content.role.transition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.PlagueSchedule;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.core.roles.state.GrantedInstigatorAbilities;
import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.content.role.apparent.ApparentRoleProfiles;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;
import net.dornerex.veiled.game.history.role.PairedRoleTransitionRecord;
import net.dornerex.veiled.game.history.role.RoleChangeCauseRecord;
import net.dornerex.veiled.game.history.role.RoleChangeRecord;
import net.dornerex.veiled.game.knowledge.information.lunatic.DecisionOrigin;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.effect.role.PairedRoleTransformEffect;
import net.dornerex.veiled.game.mechanics.action.night.CollectiveNightActionService;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.state.GameSession;

public final class RoleTransitionService {
    private final GameSession session;
    /**
     * Effects already applied, checked on entry so a repeated effect is ignored; membership
     * depends on PairedRoleTransformEffect's equals and hashCode.
     */
    private final Set<PairedRoleTransformEffect> committed = new HashSet<>();

    public RoleTransitionService(GameSession session) {
        this.session = session;
    }

    /**
     * Builds the new role and abilities without touching the player. When apparent, definitions
     * come from the appearance role's apparent profile and each instance is marked APPARENT;
     * otherwise they come from the destination's ability ids. Instances are made for
     * roleGeneration()+1, the generation install will move to, while the plan records the current
     * generation. The RoleInstance keeps the player's starting definition.
     */
    private PreparedRoleChange prepare(
            GamePlayer player,
            RoleDefinition destination,
            RoleDefinition appearance,
            boolean apparent) {
        List<AbilityDefinition> definitions = apparent
                ? ApparentRoleProfiles.definitions(session, appearance.id())
                : destination.abilityIds().stream().map(session.content()::ability).toList();
        List<AbilityInstance> abilities = new ArrayList<>();
        for (AbilityDefinition definition : definitions) {
            // abilities.size() is the index the instance will have in the list: 0 for the first, 1
            // for the second, and so on.
            AbilityInstance instance = session.prepareAbilityInstance(player.id(), player.roleGeneration() + 1, abilities.size(), definition);
            if (apparent) instance.setNature(AbilityNature.APPARENT);
            abilities.add(instance);
        }
        return new PreparedRoleChange(player.id(), player.roleGeneration(),
                new RoleInstance(player.role().startingDefinition(), destination, appearance), abilities);
    }

    // The charmer takes over the former's instigator role; the former becomes a lunatic who still appears to hold it.
    public void snakeCharm(PairedRoleTransformEffect effect, List<GameEvent> events) {
        GamePlayer charmer = session.player(effect.first());
        GamePlayer former = session.player(effect.second());
        // Returns without effect if the effect was already committed or both sides are the same
        // player. It also returns if either player is dead or either role generation differs from
        // the one stored in the effect, so any role change in between voids it. Last, it returns
        // if the roles or the charmer's current-generation mechanical snake_charmer_choose ability
        // do not match what the effect expects, or if the former holder is not an instigator.
        if (committed.contains(effect)
                || charmer.id().equals(former.id())
                || !charmer.alive()
                || !former.alive()
                || charmer.roleGeneration() != effect.firstGeneration()
                || former.roleGeneration() != effect.secondGeneration()
                || !charmer.role().definition().id().equals(effect.expectedFirstRole())
                || charmer.abilities().stream().noneMatch(ability -> ability.definition().id().equals("snake_charmer_choose")
                && ability.nature() == AbilityNature.MECHANICAL
                && ability.roleGeneration() == charmer.roleGeneration())
                || !effect.secondRoleId().equals("lunatic")
                || !effect.firstRoleId().equals(effect.expectedSecondRole())
                || !former.role().definition().id().equals(effect.expectedSecondRole())
                || former.role().definition().archetype() != RoleArchetype.INSTIGATOR) return;
        HistoricalIdentity charmerBefore = HistoricalIdentity.from(charmer);
        HistoricalIdentity formerBefore = HistoricalIdentity.from(former);
        // The instigator definition becomes the charmer's real and visible role, and only the
        // visible role of the former holder.
        RoleDefinition appearance = former.role().definition();
        // Captured before install clears the former's abilities, then put back inside the mutate
        // block.
        var preservedState = session.apparentRoles().capture(former);
        // The locked hydra decision is read before the former holder is retired, so it can be
        // handed to the charmer's continuation later.
        CollectiveNightActionService.LockedHydraDecision hydra = appearance.id().equals("hydra")
                ? session.collectiveNightActions().lockedHydra().orElse(null) : null;
        // Kept for the cause records; the guard already required a matching ability, so
        // orElseThrow should find one.
        UUID charmAbility = charmer.abilities().stream().filter(value -> value.definition().id().equals("snake_charmer_choose"))
                .findFirst().orElseThrow().instanceId();
        // Both plans must be built before either install, because prepare reads roleGeneration and
        // install increments it.
        var acquired = prepare(charmer, appearance, appearance, false);
        var concealed = prepare(former, session.content().role("lunatic"), appearance, true);
        // Records each night ability's decision state, selected target and remaining uses. The
        // former's old abilities are gone after install, and this snapshot lets the lunatic keep
        // the same visible choices.
        List<OwnChoice> choices = new ArrayList<>(former.abilities().stream()
                .filter(ability -> ability.definition().actionWindow() == ActionWindow.NIGHT)
                .map(ability -> new OwnChoice(ability.definition().id(), session.actions().nightDecisionState(former, ability),
                        session.actions().selectedTarget(former.id(), ability.instanceId()), ability.usesRemaining())).toList());
        // For a hydra, the shared ballot becomes an extra hydra_consensus choice with one use.
        if (hydra != null) {
            var ballot = session.collectiveNightActions().viewsFor(former.id()).stream().findFirst().orElseThrow();
            choices.add(new OwnChoice("hydra_consensus", ballot.state(), ballot.target(), 1));
        }
        // Every carried choice needs a matching apparent ability. Otherwise this throws before any
        // state changes, so a transition is never half applied.
        for (OwnChoice choice : choices) {
            if (concealed.abilities().stream().noneMatch(value -> value.definition().id().equals(choice.slot()))) {
                throw new IllegalArgumentException("Unsupported apparent action slot " + choice.slot());
            }
        }
        // All state changes, ledger facts and view publishing run together in this block.
        session.views().mutate(() -> {
            session.lunaticObservations().roleLeaving(charmer.id(), false);
            session.lunaticObservations().retireIncomingForAcquisition(charmer.id());
            session.lunaticObservations().roleLeaving(former.id(), true);
            install(acquired);
            install(concealed);
            session.apparentRoles().install(former.id(), preservedState);
            if (appearance.id().equals("hydra")) {
                session.memory().set(CoreMemoryKeys.HYDRA_ACTIVE_HOLDER, charmer.id());
                session.collectiveNightActions().retireHolder(former.id());
            }
            if (appearance.id().equals("plaguebearer")) {
                // Runs after install, so charmer.role() is the new role and the start round lands
                // in its memory.
                charmer.role().memory().set(CoreMemoryKeys.PLAGUE_START_ROUND, PlagueSchedule.firstAvailableNightRound(session));
            }
            // The former holder's lunatic episode is tied directly to the charmer.
            var episode = session.lunaticObservations().start(former);
            session.lunaticObservations().bindDirect(episode, charmer.id());
            // Each choice is moved onto the new apparent ability with the same id, restoring its
            // uses. If night selection is already locked, the choice is also recorded as
            // committed.
            for (OwnChoice choice : choices) {
                AbilityInstance ability = former.abilities().stream().filter(value -> value.definition().id().equals(choice.slot()))
                        .findFirst().orElseThrow();
                ability.setUsesRemaining(choice.uses());
                session.actions().installApparentDecision(former, ability, choice.state(), choice.target());
                session.lunaticObservations().accepted(former, ability, choice.state(), choice.target(),
                        session.actions().nightSelectionLocked(former.id()), DecisionOrigin.CONVERSION);
                if (session.actions().nightSelectionLocked(former.id())) {
                    session.apparentRoles().committed(former, ability, choice.state(), choice.target());
                }
            }
            // Permissions, bindings and identities are refreshed only after both players hold
            // their new roles.
            GrantedInstigatorAbilities.refreshPermissions(session);
            session.views().refreshActionBindings(java.util.Set.of(charmer.id(), former.id()));
            session.lunaticObservations().refreshIdentities();
            session.lunaticObservations().grantClaims(charmer, appearance);
            // charmer.roleGeneration() is now the incremented generation, so the continuation
            // targets the new role.
            if (hydra != null) {
                session.nightContinuations().requestHydra(charmer.id(), charmer.roleGeneration(), hydra);
            } else {
                session.nightContinuations().request(charmer.id(), charmer.roleGeneration());
            }
            committed.add(effect);
            List<Long> changeFactIds = new ArrayList<>();
            // For the charmer, the previous role is its actual role before the change; for the
            // former holder it is the instigator id. Each pass records a role change, collects a
            // cause fact id and adds a RoleChanged event.
            for (PreparedRoleChange plan : List.of(acquired, concealed)) {
                String previous = plan == acquired ? charmerBefore.actualRoleId() : appearance.id();
                session.ledger().roleChanged(session.factContext(), new RoleChangeRecord(
                        session.round(), plan.player(), previous, plan.role().definition().id()));
                changeFactIds.add(session.ledger().recordFact(session.factContext(), new RoleChangeCauseRecord(
                        session.round(), session.currentTick(), plan.player(), charmer.id(), charmAbility,
                        "snake_charmer_choose", previous, plan.role().definition().id())).id());
                events.add(new GameEvent.RoleChanged(plan.player(), previous, plan.role().definition().id()));
            }
            // Links both players' before and after identities with the two cause fact ids
            // collected above.
            session.ledger().causalFact(session.factContext(), new PairedRoleTransitionRecord(
                    UUID.randomUUID(), "snake_charmer_choose", charmerBefore,
                    HistoricalIdentity.from(charmer), formerBefore, HistoricalIdentity.from(former), changeFactIds));
            session.views().publishAll();
            session.ledger().causalFact(session.factContext(),
                    new SelectedRoleState.PairedTransformation(effect));
        });
        // Sent after the mutate block has finished.
        session.presentation().notice(charmer.id(), new MatchNotice(
                MatchNotice.Kind.LIFE_EVENT, "feedback.veiled.role_changed", "", appearance.nameTranslationKey(), "life"));
    }

    private record OwnChoice(
            String slot, NightDecisionState state, AbilityTarget target, int uses) {
    }

    /**
     * Replaces the role, advances the generation once, clears any team override and swaps in the
     * prepared abilities. The abilities were built for exactly this next generation.
     */
    private void install(PreparedRoleChange plan) {
        GamePlayer player = session.player(plan.player());
        player.setRole(plan.role());
        player.nextRoleGeneration();
        player.setTeamOverride(null);
        player.abilities().clear();
        player.abilities().addAll(plan.abilities());
    }
}
