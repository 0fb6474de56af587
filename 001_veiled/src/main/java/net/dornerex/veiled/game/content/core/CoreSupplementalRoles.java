/*
 * Defines four supplemental roles and the abilities they use: a healer that gives another player
 * poison protection each night, a bad-team bomber that makes lethal attempts on itself and a
 * target in daytime, a trap maker whose nightly check records a demon night kill against it, and a
 * floh that attempts to kill itself unless it took part in a round with a successful execution.
 * abilities() registers each ability under a string id, and roles() registers role definitions
 * that refer to those same ids. The trap maker's win rule reads the role-memory flag that its
 * nightly check writes.
 */
package net.dornerex.veiled.game.content.core;

import java.util.List;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.content.role.definition.RoleScores;
import net.dornerex.veiled.game.content.role.definition.RoleTextKeys;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RosterModifiers;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHooks;
import net.dornerex.veiled.game.history.MatchLedger;
import net.dornerex.veiled.game.history.life.AttackReception;
import net.dornerex.veiled.game.knowledge.memory.MemoryKey;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.mechanics.win.model.WinRecipient;
import net.dornerex.veiled.game.mechanics.win.rules.RoleWinRule;

final class CoreSupplementalRoles {
    /**
     * Role-memory flag shared by trap_maker_check, which sets it, and the trap_maker win rule,
     * which reads it with a default of false when it was never set.
     */
    private static final MemoryKey<Boolean> TRAP_TRIGGERED =
            new MemoryKey<>("trap_maker_triggered", Boolean.class);

    private CoreSupplementalRoles() {
    }

    /**
     * Each builder call registers one ability under a string id; the ids must match the ability
     * lists passed to register in roles().
     */
    static void abilities() {
        // Healer protection is a required night action on another living player, usable once with
        // the count reset each night, and resolved in the INFORMATION_MODIFIERS step.
        AbilityBuilders.requiredNightAction(
                "healer_protect",
                TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.player(true, false),
                AbilityAvailability.ALWAYS,
                1,
                UseResetPolicy.EACH_NIGHT,
                ResolutionStep.INFORMATION_MODIFIERS,
                (context, intent, out) -> {
                    // The cast to PlayerTarget relies on TargetSpec.player restricting the target
                    // to a player; the status goes to that target with the actor recorded as its
                    // source.
                    out.status(new StatusApplication(
                            intent.actorId(),
                            ((AbilityTarget.PlayerTarget) intent.target()).playerId(),
                            CoreStatuses.POISON_PROTECTION,
                            1
                    ));
                    return true;
                }
        );

        // Bomber detonation is a public action in the open day, available only while at least six
        // players are alive, usable once and never reset.
        AbilityBuilders.dayAction(
                "suicide_bomber_detonate",
                ActionWindow.OPEN_DAY,
                TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.player(true, false),
                AbilityAvailability.livingAtLeast(6),
                1,
                UseResetPolicy.NEVER,
                ActionVisibility.PUBLIC,
                (context, intent, out) -> {
                    // Two separate lethal attempts are emitted, the actor first and then the
                    // target, both as ABILITY_KILL with NORMAL policy and the same ability id.
                    out.lethal(new LethalAttempt(
                            intent.actorId(),
                            intent.actorId(),
                            "suicide_bomber_detonate",
                            AttackKind.ABILITY_KILL,
                            LethalPolicy.NORMAL
                    ));
                    out.lethal(new LethalAttempt(
                            intent.actorId(),
                            ((AbilityTarget.PlayerTarget) intent.target()).playerId(),
                            "suicide_bomber_detonate",
                            AttackKind.ABILITY_KILL,
                            LethalPolicy.NORMAL
                    ));
                    return true;
                }
        );

        // Trap check runs every night in the POST_LETHAL step and also while the owner is dead, so
        // a trap maker killed that night is still checked.
        AbilityBuilders.nightlyEvent(
                "trap_maker_check",
                EventRules.ANY,
                ResolutionStep.POST_LETHAL,
                OwnerLifePolicy.ALIVE_OR_DEAD,
                (context, intent, out) -> {
                    // Matches only AttackReception facts from the current session round that are
                    // aimed at the owner and are DEMON_NIGHT_KILL; other attack kinds do not
                    // trigger the trap.
                    boolean attacked = context.session().selectedRoles().facts(AttackReception.class).stream()
                            .anyMatch(attempt -> attempt.round() == context.session().round()
                                    && attempt.recipient().equals(intent.actorId())
                                    && attempt.kind() == AttackKind.DEMON_NIGHT_KILL);
                    if (attacked) {
                        // The flag is only ever set to true here and never cleared, so once
                        // triggered it stays true for the win rule.
                        out.roleMemory(new RoleMemoryEffect.Set<>(
                                intent.actorId(),
                                TRAP_TRIGGERED,
                                true
                        ));
                    }
                    return true;
                }
        );

        // Floh check runs only for a living owner, is skipped on the first night, and resolves in
        // the PROTECTION_AND_LETHAL step.
        AbilityBuilders.nightlyEvent(
                "floh_check",
                EventRules.ANY,
                ResolutionStep.PROTECTION_AND_LETHAL,
                OwnerLifePolicy.ALIVE_ONLY,
                AbilityAvailability.NOT_FIRST_NIGHT,
                (context, intent, out) -> {
                    MatchLedger ledger = context.session().ledger();
                    // Nominations, votes and executions are all looked up for
                    // context.selectedRound(), not for session().round() as in the trap check.
                    int round = context.selectedRound();
                    boolean nominated = ledger.nominationsInRound(round).stream()
                            .anyMatch(nomination -> nomination.nominator().equals(intent.actorId()));
                    // A vote counts only if it was cast by the owner and baseYes() is true.
                    boolean votedYes = ledger.votesInRound(round).stream()
                            .anyMatch(vote -> vote.voter().equals(intent.actorId()) && vote.baseYes());
                    // The owner dies unless it nominated, voted yes and an execution succeeded that round.
                    if (!nominated || !votedYes || !ledger.hadSuccessfulExecution(round)) {
                        // Any missing condition triggers the self-attempt; for example, a floh
                        // that nominated and voted yes in a round with no successful execution
                        // still gets an attempt.
                        out.lethal(new LethalAttempt(
                                intent.actorId(),
                                intent.actorId(),
                                "floh_check",
                                AttackKind.ABILITY_KILL,
                                LethalPolicy.NORMAL
                        ));
                    }
                    return true;
                }
        );
    }

    /**
     * The bomber is the only BAD role here (ACCOMPLICE); the other three are GOOD, with trap_maker
     * the only one that has a win rule.
     */
    static void roles() {
        register("healer", Team.GOOD, RoleArchetype.VILLAGER, List.of("healer_protect"), List.of());
        register("suicide_bomber", Team.BAD, RoleArchetype.ACCOMPLICE, List.of("suicide_bomber_detonate"), List.of());
        // When the owner's trap flag is true, this rule grants the win to GOOD at ROLE_OVERRIDE
        // priority, and dud effects do not suppress it.
        register("trap_maker", Team.GOOD, RoleArchetype.VILLAGER, List.of("trap_maker_check"), List.of(
                new RoleWinRule(
                        "trap_maker_attacked",
                        "win.veiled.trap_maker.attacked",
                        WinPriority.ROLE_OVERRIDE,
                        WinRecipient.GOOD,
                        context -> context.owner().role().memory().getOrDefault(TRAP_TRIGGERED, false),
                        RoleEffectDudPolicy.UNAFFECTED
                )
        ));
        register("floh", Team.GOOD, RoleArchetype.BURDENER, List.of("floh_check"), List.of());
    }

    /**
     * Fills every other RoleDefinition field with an empty list or a NONE/UNSCORED default; the
     * timing text key comes from the id, so healer uses "role.veiled.healer.timing".
     */
    private static void register(
            String id,
            Team team,
            RoleArchetype archetype,
            List<String> abilities,
            List<RoleWinRule> wins
    ) {
        RoleRegistry.register(new RoleDefinition(
                id,
                RoleTextKeys.veiled(id, "role.veiled." + id + ".timing"),
                team,
                archetype,
                abilities,
                RosterModifiers.NONE,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                RoleScores.UNSCORED,
                RoleSetupHooks.NONE,
                wins,
                List.of()
        ));
    }
}
