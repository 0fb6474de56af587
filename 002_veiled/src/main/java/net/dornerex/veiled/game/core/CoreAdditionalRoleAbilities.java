/*
 * Registers further role abilities with AbilityBuilders, each as a night action or an event
 * trigger plus a lambda. Each lambda writes effects to the output collector instead of changing
 * the session directly: protections, lethal redirects, statuses, execution commitments, scheduled
 * kills and observations. The lambdas read the acting player, the target and the round from the
 * context, and use the session's random source for hidden choices. A static flag makes
 * registration run once. The private helper builds the candidate role triples for the lookout
 * reading.
 */
package net.dornerex.veiled.game.core;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityAvailability;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.AbilityTrigger;
import net.dornerex.veiled.game.ability.ActionVisibility;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.ability.EventRules;
import net.dornerex.veiled.game.ability.OwnerLifePolicy;
import net.dornerex.veiled.game.ability.PromptVisibility;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.ability.TargetLifeRequirement;
import net.dornerex.veiled.game.ability.TargetRules;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.TriggerInteraction;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.action.ExecutionPardonCommitment;
import net.dornerex.veiled.game.action.ExecutionWinCommitment;
import net.dornerex.veiled.game.action.LethalPolicy;
import net.dornerex.veiled.game.action.LethalRedirectEffect;
import net.dornerex.veiled.game.action.ObservationRequest;
import net.dornerex.veiled.game.action.ProtectionEffect;
import net.dornerex.veiled.game.action.ScheduledLethalCommitment;
import net.dornerex.veiled.game.action.StatusApplication;
import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.death.LethalAttackScope;
import net.dornerex.veiled.game.event.GameEvent;
import net.dornerex.veiled.game.information.InformationRecipientPolicy;
import net.dornerex.veiled.game.information.InformationSubject;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.ObservationType;
import net.dornerex.veiled.game.information.PublicInformationDomains;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;
import net.dornerex.veiled.game.status.StatusLifetime;
import net.dornerex.veiled.game.win.WinPriority;

final class CoreAdditionalRoleAbilities {
    /**
     * Set on the first call to initialize; later calls return before registering anything, so each
     * ability id is registered once.
     */
    private static boolean initialized;

    private CoreAdditionalRoleAbilities() {
    }

    static void initialize() {
        if (initialized) return;
        initialized = true;
        // Runs every night while the owner lives; the neighbours are the nearest living seats on
        // each side, so dead seats are skipped.
        AbilityBuilders.nightlyEvent("hostess_protection", EventRules.ANY, ResolutionStep.PROTECTION_AND_LETHAL, OwnerLifePolicy.ALIVE_ONLY, (context, intent, out) -> {
            GamePlayer owner = context.session().player(intent.actorId());
            GamePlayer previous = context.session().seats().previousAlive(owner);
            GamePlayer next = context.session().seats().nextAlive(owner);
            // If either living neighbour is missing, or both sides resolve to the same player (as
            // when only one other player is alive), no protection is given but the ability still
            // reports success.
            if (previous == null || next == null || previous.id().equals(next.id())) return true;
            // Both neighbours must be on the GOOD team; a single non-GOOD neighbour cancels
            // protection for both.
            if (previous.role().definition().team() != Team.GOOD || next.role().definition().team() != Team.GOOD) return true;
            out.protect(new ProtectionEffect(owner.id(), previous.id(), "hostess_protection", LethalAttackScope.EVIL_NIGHT_KILL));
            out.protect(new ProtectionEffect(owner.id(), next.id(), "hostess_protection", LethalAttackScope.EVIL_NIGHT_KILL));
            return true;
        });
        AbilityBuilders.requiredNightAction("taster_choose", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, out) -> {
            UUID actor = intent.actorId(), target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // This is a coin flip between the taster and the chosen player. If it picks the
            // target, the target is poisoned and the taster is protected from evil night kills; if
            // it picks the taster, the reverse happens.
            UUID poisoned = context.session().random().choose(List.of(actor, target));
            UUID protectedPlayer = poisoned.equals(actor) ? target : actor;
            // Poison lasts to the end of the day in round + 1; the same lifetime recurs in the
            // poison statuses below.
            out.status(new StatusApplication(actor, poisoned, CoreStatuses.POISONED, 1, new StatusLifetime.EndOfDay(context.session().round() + 1)));
            out.protect(new ProtectionEffect(actor, protectedPlayer, "taster_choose", LethalAttackScope.EVIL_NIGHT_KILL));
            return true;
        });
        AbilityBuilders.requiredNightAction("innkeeper_choose", TargetRules.exactlyLivingPlayers(2, false), TargetSpec.exactlyPlayers(2, TargetLifeRequirement.LIVING, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, out) -> {
            List<UUID> targets = ((AbilityTarget.PlayerListTarget) intent.target()).players();
            // Both chosen players get protection with NIGHT_KILL scope, a different scope from the
            // EVIL_NIGHT_KILL used by the taster and hostess.
            for (UUID target : targets) out.protect(new ProtectionEffect(intent.actorId(), target, "innkeeper_choose", LethalAttackScope.NIGHT_KILL));
            // One of the two protected players is then picked at random and poisoned, so exactly
            // one protected player is also poisoned.
            UUID poisoned = context.session().random().choose(targets);
            out.status(new StatusApplication(intent.actorId(), poisoned, CoreStatuses.POISONED, 1, new StatusLifetime.EndOfDay(context.session().round() + 1)));
            return true;
        });
        // Fires only when the executed role is present and has the ACCOMPLICE archetype; the null
        // check keeps executions with no recorded role from matching. It works whether the owner
        // is alive or dead.
        AbilityBuilders.eventTrigger("mourner_poison", AbilityTrigger.ON_EXECUTION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerExecuted executed && executed.execution().executedRole() != null && executed.execution().executedRole().archetype() == RoleArchetype.ACCOMPLICE, OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, (context, intent, out) -> {
            // Poisons every living player except the owner, walking the seats in order.
            for (GamePlayer player : context.session().playersBySeat()) if (player.alive() && !player.id().equals(intent.actorId())) out.status(new StatusApplication(intent.actorId(), player.id(), CoreStatuses.POISONED, 1, new StatusLifetime.EndOfDay(context.session().round() + 1)));
            return true;
        });
        AbilityBuilders.eventTrigger("beloved_poison", AbilityTrigger.ON_DEATH, EventRules.OWNER_DEATH, OwnerLifePolicy.ON_DEATH_ONLY, -1, UseResetPolicy.NEVER, (context, intent, out) -> {
            List<UUID> living = context.session().playersBySeat().stream().filter(GamePlayer::alive).map(GamePlayer::id).toList();
            // With nobody alive the choice is skipped, so choose is never called on an empty list.
            if (!living.isEmpty()) out.status(new StatusApplication(intent.actorId(), context.session().random().choose(living), CoreStatuses.POISONED, 1, new StatusLifetime.EndOfDay(context.session().round() + 1)));
            return true;
        });
        AbilityBuilders.requiredNightAction("bodyguard_guard", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.PROTECTION_AND_LETHAL, (context, intent, out) -> {
            UUID protectedPlayer = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // Passes the bodyguard's own id as the redirect's third argument, with scope limited
            // to INSTIGATOR_NIGHT_KILL attacks on the guarded player.
            out.redirectLethal(new LethalRedirectEffect(intent.actorId(), protectedPlayer, intent.actorId(), "bodyguard_guard", LethalAttackScope.INSTIGATOR_NIGHT_KILL));
            return true;
        });
        AbilityBuilders.requiredNightAction("pardoner_choose", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
            UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            out.status(new StatusApplication(intent.actorId(), target, CoreStatuses.PARDONER_PROTECTION, 1, new StatusLifetime.EndOfDay(context.session().round() + 1)));
            // Both the status and the pardon commitment are keyed to round + 1, so they cover the
            // same following day.
            out.executionPardon(new ExecutionPardonCommitment(target, context.session().round() + 1));
            return true;
        });
        // Uses LIVING_PLAYER rather than the OTHER_LIVING_PLAYER rule used by the taster, pardoner
        // and bodyguard.
        AbilityBuilders.requiredNightAction("fearmonger_choose", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.CONTROL, (context, intent, out) -> {
            UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            out.status(new StatusApplication(intent.actorId(), target, CoreStatuses.FEARMONGER_MARK, 1, new StatusLifetime.EndOfDay(context.session().round() + 1)));
            return true;
        });
        // Fires automatically, with no target, when the owner nominates a player who still carries
        // a FEARMONGER_MARK applied by this same owner. The lookup passes owner.id(), so marks
        // from another owner do not count.
        AbilityBuilders.eventTrigger("fearmonger_bind_nomination", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination && nomination.nominator().equals(owner.id()) && session.statuses().find(session.player(nomination.nominee()), CoreStatuses.FEARMONGER_MARK, owner.id()).isPresent(), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.AUTOMATIC, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, ChoiceRequirement.OPTIONAL, DysfunctionPolicy.NO_EFFECT, (context, intent, out) -> {
            GameEvent.PlayerNominated nomination = (GameEvent.PlayerNominated) context.event();
            // Commits a BAD-team win at ROLE_OVERRIDE priority, tied to this nominee, this
            // nomination id and the current round.
            out.executionWin(new ExecutionWinCommitment(nomination.nominee(), nomination.nominationId(), context.session().round(), Team.BAD, WinPriority.ROLE_OVERRIDE, "fearmonger_execution", "win.veiled.fearmonger.execution"));
            return true;
        });
        // Matches when the owner is the one nominated; unlike the fearmonger trigger it is
        // PROMPTED rather than AUTOMATIC.
        AbilityBuilders.eventTrigger("goblin_activate", AbilityTrigger.ON_NOMINATION, (session, owner, ability, event) -> event instanceof GameEvent.PlayerNominated nomination && nomination.nominee().equals(owner.id()), TargetRules.NONE, TargetSpec.none(), OwnerLifePolicy.ALIVE_ONLY, TriggerInteraction.PROMPTED, PromptVisibility.PRIVATE, ActionVisibility.PRIVATE, ChoiceRequirement.OPTIONAL, DysfunctionPolicy.NO_EFFECT, (context, intent, out) -> {
            GameEvent.PlayerNominated nomination = (GameEvent.PlayerNominated) context.event();
            // The commitment names the goblin itself as the player whose execution from this
            // nomination gives BAD the win.
            out.executionWin(new ExecutionWinCommitment(intent.actorId(), nomination.nominationId(), context.session().round(),
                    Team.BAD, WinPriority.ROLE_OVERRIDE, "goblin_execution", "win.veiled.goblin.execution"));
            return true;
        });

        // Resolves at INFORMATION_MODIFIERS, but both of its effects are aimed at the next round's
        // PROTECTION_AND_LETHAL step.
        AbilityBuilders.requiredNightAction("adder_poison", TargetRules.LIVING_PLAYER, TargetSpec.player(true, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.EACH_NIGHT, ResolutionStep.INFORMATION_MODIFIERS, (context, intent, out) -> {
            UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // Poison ends right after that step in round + 1, the same step at which the scheduled
            // demon-kind attack below lands. For example, a target chosen in round 2 stays
            // poisoned until round 3's protection and lethal step, where the attack resolves.
            out.status(new StatusApplication(intent.actorId(), target, CoreStatuses.POISONED, 1, new StatusLifetime.AfterNightStep(context.session().round() + 1, ResolutionStep.PROTECTION_AND_LETHAL)));
            out.scheduleLethal(new ScheduledLethalCommitment(target, context.session().round() + 1, ResolutionStep.PROTECTION_AND_LETHAL, AttackKind.DEMON_NIGHT_KILL, LethalPolicy.NORMAL));
            return true;
        });
        // A single use that is never reset.
        AbilityBuilders.nightAction("lookout_info", TargetRules.OTHER_LIVING_PLAYER, TargetSpec.player(TargetLifeRequirement.LIVING, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.NEVER, CoreActionPolicies.LOCKED_INFORMATION, DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, out) -> {
            UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
            // The chosen player's true role id anchors the reading; every candidate triple
            // contains it.
            String truth = context.session().player(target).role().definition().id();
            List<List<String>> legal = truthfulLookoutTriples(context.session(), truth);
            // Throws when no triple qualifies, for example when no possible role is on the BAD
            // team.
            if (legal.isEmpty()) throw new IllegalStateException("Lookout has no legal role triple");
            // A random qualifying triple is picked and then shuffled, so the true role's position
            // does not follow the sorted order the helper builds.
            List<String> reading = context.session().random().shuffled(context.session().random().choose(legal));
            // Sent as a modifiable CUSTOM observation to the lookout whether alive or dead, under
            // a public domain built from the lookout and the target.
            out.observe(ObservationRequest.modifiable(intent.actorId(), InformationSubject.player(target), ObservationType.CUSTOM, InformationValue.roles(reading), InformationRecipientPolicy.ALIVE_OR_DEAD, PublicInformationDomains.lookoutTriples(intent.actorId(), target)));
            return true;
        });
    }

    /**
     * Returns every three-role combination, in sorted id order, that contains trueRole and has at
     * least one GOOD and one BAD role; the returned list is unmodifiable.
     */
    private static List<List<String>> truthfulLookoutTriples(GameSession session, String trueRole) {
        // The TreeSet drops duplicate ids and sorts them; trueRole is added in case it is absent
        // from the possible roles.
        TreeSet<String> ids = new TreeSet<>(session.possibleRoleIds());
        ids.add(trueRole);
        List<String> roles = List.copyOf(ids);
        List<List<String>> result = new ArrayList<>();
        // Strictly increasing indices visit each unordered triple once; for example, five ids give
        // 10 triples, and the 6 of them holding trueRole pass the next check.
        for (int first = 0; first < roles.size(); first++) for (int second = first + 1; second < roles.size(); second++) for (int third = second + 1; third < roles.size(); third++) {
            List<String> triple = List.of(roles.get(first), roles.get(second), roles.get(third));
            if (!triple.contains(trueRole)) continue;
            // Roles are looked up by id, and a role on neither team counts towards neither flag.
            // With trueRole a (GOOD) and others b (BAD), c (GOOD) and d (GOOD), triples a,b,c and
            // a,b,d are kept, but a,c,d is dropped.
            boolean good = triple.stream().map(session.content()::role).anyMatch(role -> role.team() == Team.GOOD);
            boolean bad = triple.stream().map(session.content()::role).anyMatch(role -> role.team() == Team.BAD);
            if (good && bad) result.add(triple);
        }
        return List.copyOf(result);
    }
}
