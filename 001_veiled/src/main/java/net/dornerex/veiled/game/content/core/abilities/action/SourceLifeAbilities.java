/*
 * Registers plague, turncoat and devourer abilities whose results depend on the owner staying in
 * the same life. The plaguebearer infects one player through PlagueInfection, and an evening
 * trigger spreads that owner's plague from every living carrier to seat neighbours. The turncoat
 * is a chain sharing role memory: turncoat_arm stores the round of a bad-team execution,
 * turncoat_choose is open only in that round and stores the target, its team check, the owner's
 * life and the tick, and turncoat_execution_qualify sets the final flag when that target is later
 * executed. The devourer puts a DEVOURED status on each target and excludes players it already
 * devoured, both in validation and in the shown target list.
 */
package net.dornerex.veiled.game.content.core.abilities.action;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.config.role.CoreRoleRuleSettings;
import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.content.core.abilities.policy.PlagueSchedule;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.PendingActionDeathPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionContext;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.state.GameSession;

public final class SourceLifeAbilities {

    private SourceLifeAbilities() {
    }

    public static void registerPlaguebearer() {
        // A target is valid only if it is a living player not already infected by this actor; the
        // same check builds the exclusions in plaguebearerTargetSpec.
        AbilityBuilders.requiredNightAction("plaguebearer_infect", (context, target) -> {
            if (!TargetRules.LIVING_PLAYER.valid(context, target)) return false;
            if (target instanceof AbilityTarget.PlayerTarget selected) {
                GamePlayer player = context.session().player(selected.playerId());
                return !PlagueInfection.infectedBy(context.session(), player, context.actor().id());
            }
            return false;
        }, TargetSpec.player(true, false), SourceLifeAbilities::plaguebearerTargetSpec, PlagueSchedule::infectionNight, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, effects) -> {
            GamePlayer target = context.session().player(((AbilityTarget.PlayerTarget) intent.target()).playerId());
            // The life captured when the action was made is passed as the source life, together
            // with the actor's current player record.
            PlagueInfection.apply(effects, intent.actorId(), target, context.ownerLife(), context.player(intent.actorId()));
            return true;
        });
    }

    public static void registerTurncoat() {
        // Only available in the round recorded by turncoat_arm.
        AbilityBuilders.requiredNightAction("turncoat_choose", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.publicPlayer(true, false), context -> context.actor().role().memory().get(CoreMemoryKeys.TURNCOAT_TRIGGER_ROUND).filter(round -> context.session().round() == round).isPresent(), 1, UseResetPolicy.NEVER, ActionPolicy.deferred(ResolutionStep.CONTROL).withPendingDeathPolicy(PendingActionDeathPolicy.CANCEL_ON_DEATH), DysfunctionPolicy.UNAFFECTED, (context, intent, effects) -> {
            UUID chosen = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // If the owner's life no longer matches the one captured when acting, the resolver
            // records nothing and still returns true.
            if (!context.ownerLife().sameLivingLife(context.player(intent.actorId()))) return true;
            // Whether the target is on the good team is fixed now, at choice time; a later team
            // change does not alter the stored flag.
            boolean qualified = context.session().player(chosen).effectiveTeam() == Team.GOOD;
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.TURNCOAT_OWNER_LIFE, context.ownerLife()));
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.TURNCOAT_TARGET_QUALIFIED, qualified));
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.TURNCOAT_TARGET, chosen));
            // The tick stored here is the lower bound that turncoat_execution_qualify checks
            // execution ticks against.
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.TURNCOAT_SELECTED_TICK, context.session().currentTick()));
            return true;
        });
        // Fires on another player's execution when the executed role's team is BAD, and only while
        // no trigger round is stored, so the first such execution sets the round.
        net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders.eventTrigger("turncoat_arm", AbilityTrigger.ON_EXECUTION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerExecuted executed && !executed.player().equals(owner.id()) && executed.executedRole().team() == Team.BAD && owner.role().memory().get(CoreMemoryKeys.TURNCOAT_TRIGGER_ROUND).isEmpty(), OwnerLifePolicy.ALIVE_ONLY, 1, UseResetPolicy.NEVER, DysfunctionPolicy.UNAFFECTED, (context, intent, effects ) -> {
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.TURNCOAT_TRIGGER_ROUND, context.session().round()));
            return true;
        });
        // Qualifies when the chosen good player is executed after the choice, within the same owner life.
        net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders.eventTrigger("turncoat_execution_qualify", AbilityTrigger.ON_EXECUTION, (session, owner, ability, event) -> {
            if (!(event instanceof GameEvent.PlayerExecuted executed)) return false;
            // Missing memory entries become null and are rejected by the null checks below before
            // any comparison.
            UUID target = owner.role().memory().get(CoreMemoryKeys.TURNCOAT_TARGET).orElse(null);
            Long selectedAt = owner.role().memory().get(CoreMemoryKeys.TURNCOAT_SELECTED_TICK).orElse(null);
            // Every condition must hold: same owner life, target executed, target qualified,
            // execution strictly after the choice tick, and no owner death since then. For
            // example, with a choice at tick 1200, an execution at tick 1200 fails and one at 1201
            // passes.
            return owner.role().memory().get(CoreMemoryKeys.TURNCOAT_OWNER_LIFE).filter(life -> life.sameLivingLife(owner)).isPresent() && target != null && selectedAt != null && target.equals(executed.player()) && owner.role().memory().get(CoreMemoryKeys.TURNCOAT_TARGET_QUALIFIED).orElse(false) && executed.execution().tick() > selectedAt && !session.ledger().diedAfter(owner.id(), selectedAt);
        }, OwnerLifePolicy.ALIVE_ONLY, 1, UseResetPolicy.NEVER, DysfunctionPolicy.UNAFFECTED, (context, intent, effects) -> {
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.TURNCOAT_EXECUTION_QUALIFIED, true));
            return true;
        });
    }

    public static void registerPlagueSpread() {
        // Runs each evening for any event while the owner is alive; when the owner is
        // dysfunctional, the trigger produces no effect.
        net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders.eventTrigger("plaguebearer_spread", AbilityTrigger.ON_EVENING, EventRules.ANY, OwnerLifePolicy.ALIVE_ONLY, -1, UseResetPolicy.NEVER, DysfunctionPolicy.NO_EFFECT, (context, intent, effects) -> {
            GamePlayer owner = context.session().player(intent.actorId());
            // The owner is checked again at resolution, and a dead owner spreads nothing.
            if (!owner.alive()) return true;
            // The owner's life is captured once, so every infection from this pass shares the same
            // source life.
            LifeBoundary sourceLife = LifeBoundary.capture(owner);
            // Spreaders are fixed before any new infection is emitted, so only players infected
            // before this evening spread.
            List<GamePlayer> spreaders = context.session().players().stream()
                    .filter(GamePlayer::alive)
                    .filter(player -> PlagueInfection.infectedBy(context.session(), player, owner.id()))
                    .toList();
            // Collect all targets first so newly infected players don't spread in the same pass.
            Set<UUID> spreadTargets = new LinkedHashSet<>();
            for (GamePlayer spreader : spreaders) {
                spreadNeighbors(context, spreader).stream()
                        .filter(GamePlayer::alive)
                        .filter(target -> !PlagueInfection.infectedBy(context.session(), target, owner.id()))
                        .map(GamePlayer::id)
                        .forEach(spreadTargets::add);
            }
            // The LinkedHashSet drops a player next to two spreaders, so each target is infected
            // once, in the order spreaders found them.
            for (UUID targetId : spreadTargets) {
                GamePlayer target = context.session().player(targetId);
                PlagueInfection.apply(effects, owner.id(), target, sourceLife, owner);
            }
            return true;
        });
    }

    /**
     * Marks every player already devoured by this actor as excluded, with a tooltip key the target
     * list can show.
     */
    private static net.dornerex.veiled.game.mechanics.ability.target.TargetSpec devourerTargetSpec(net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext context) {
        List<net.dornerex.veiled.game.mechanics.ability.target.TargetExclusion> exclusions = context.session().players().stream()
                .filter(player -> context.session().statuses().find(player, CoreStatuses.DEVOURED, context.actor().id()).isPresent())
                .map(player -> new net.dornerex.veiled.game.mechanics.ability.target.TargetExclusion(player.id(), "tooltip.veiled.target.already_devoured"))
                .toList();
        return TargetSpec.player(true, false).withExclusions(exclusions);
    }

    private static net.dornerex.veiled.game.mechanics.ability.target.TargetSpec plaguebearerTargetSpec(net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext context) {
        List<net.dornerex.veiled.game.mechanics.ability.target.TargetExclusion> exclusions = context.session().players().stream()
                .filter(player -> PlagueInfection.infectedBy(context.session(), player, context.actor().id()))
                .map(player -> new net.dornerex.veiled.game.mechanics.ability.target.TargetExclusion(player.id(), "tooltip.veiled.target.already_plague_infected"))
                .toList();
        return TargetSpec.player(true, false).withExclusions(exclusions);
    }

    public static void registerDevourer() {
        // The validator repeats the devoured check through sessionCanDevour, so a stale choice is
        // rejected even if the shown list was out of date.
        AbilityBuilders.requiredNightAction("devourer_devour", (context, target) -> TargetRules.LIVING_PLAYER.valid(context, target) && sessionCanDevour(context.session(), context.actor().id(), target), TargetSpec.player(true, false), SourceLifeAbilities::devourerTargetSpec, AbilityAvailability.NOT_FIRST_NIGHT, 1, UseResetPolicy.EACH_NIGHT, ActionPolicy.deferred(ResolutionStep.INFORMATION_MODIFIERS).withPendingDeathPolicy(PendingActionDeathPolicy.CANCEL_ON_DEATH), (context, intent, effects) -> {
            // As with the turncoat, a change of owner life between choice and resolution cancels
            // the effect but still returns true.
            if (!context.ownerLife().sameLivingLife(context.player(intent.actorId()))) return true;
            // The status is tied to this actor as source and has a SourceDeath lifetime.
            effects.status(new StatusApplication(intent.actorId(), ((AbilityTarget.PlayerTarget) intent.target()).playerId(), CoreStatuses.DEVOURED, 0, new StatusLifetime.SourceDeath()));
            return true;
        });
    }

    // Both living neighbours, or one picked at random when spreading in both directions is disabled.
    private static List<GamePlayer> spreadNeighbors(ResolutionContext context, GamePlayer spreader) {
        // The both-directions switch is read from the match's role rule settings for every
        // spreader.
        boolean both = context.session().matchParameters().roleRules().get(CoreRoleRuleSettings.PLAGUE_SPREAD_BOTH_DIRECTIONS);
        // distinct removes a repeat when nextAlive and previousAlive return the same player, as
        // can happen when few players are alive.
        if (both) return List.of(context.session().seats().nextAlive(spreader), context.session().seats().previousAlive(spreader)).stream().distinct().toList();
        // Each spreader draws its own coin flip from the NIGHT_RESOLUTION random domain, so
        // neighbours of the same evening can spread in different directions.
        boolean clockwise = context.session().random(RandomDomain.NIGHT_RESOLUTION).chance(0.5D);
        return List.of(clockwise ? context.session().seats().nextAlive(spreader) : context.session().seats().previousAlive(spreader));
    }

    /**
     * Non-player targets are rejected, and only a DEVOURED status from this owner blocks the
     * target; one from another source does not.
     */
    private static boolean sessionCanDevour(GameSession session, UUID owner, AbilityTarget target) {
        if (!(target instanceof AbilityTarget.PlayerTarget selected)) return false;
        return session.statuses().find(session.player(selected.playerId()), CoreStatuses.DEVOURED, owner).isEmpty();
    }
}
