/*
 * Registers three role abilities. The first is a start-of-game info grant telling each twin who
 * the other twin is. The second is an execution trigger that commits a BAD-team win when the good
 * twin is executed. The third is a start info grant telling the goon its roster archetype.
 */
package net.dornerex.veiled.game.content.core.abilities.event;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.policies.TwinRules;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.KnowledgeGrant;
import net.dornerex.veiled.game.mechanics.action.effect.life.ExecutionWinCommitment;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class TwinAndIdentityAbilities {
    private TwinAndIdentityAbilities() {
    }

    public static void registerTwinPair() {
        AbilityBuilders.startInfo("twin_pair", DysfunctionPolicy.UNAFFECTED, (context, intent, out) -> {
            GamePlayer actor = context.player(intent.actorId());
            // Any role id other than "good_twin" is treated as the evil side and looks for
            // "good_twin".
            boolean good = actor.role().definition().id().equals("good_twin");
            // It takes the first counterpart in seat order and throws if the counterpart role is
            // absent.
            GamePlayer other = context.session().playersBySeat().stream()
                    .filter(player -> !player.id().equals(actor.id()) &&
                            player.role().definition().id().equals(good ? "evil_twin" : "good_twin"))
                    .findFirst().orElseThrow();
            // Only the good side records TwinPair, so there is one fact per pair even though both
            // twins run this ability.
            if (good) out.causalFact(new TwinRules.TwinPair(actor.id(), other.id()));
            // Each twin learns the other's player id as a CUSTOM observation tagged "twin_pair".
            out.knowledge(new KnowledgeGrant(actor.id(), new KnowledgeEntry(ObservationType.CUSTOM,
                    InformationSubject.none(), InformationValue.player(other.id()), "twin_pair",
                    context.session().round(), context.session().phase())));
            return true;
        });
    }

    public static void registerTwinExecution() {
        // It checks the role the owner held when executed, not the current one. ALIVE_OR_DEAD
        // matters because the owner is dead by the time this trigger is handled.
        AbilityBuilders.eventTrigger("good_twin_execution", AbilityTrigger.ON_EXECUTION,
                (session, owner, ability, trigger) -> trigger instanceof GameEvent.PlayerExecuted executed &&
                        executed.player().equals(owner.id()) &&
                        executed.executedRole().roleId().equals("good_twin"),
                OwnerLifePolicy.ALIVE_OR_DEAD, -1, UseResetPolicy.NEVER, DysfunctionPolicy.UNAFFECTED,
                (context, intent, out) -> {
                    ExecutionRecord execution = ((GameEvent.PlayerExecuted) context.event()).execution();
                    // The win is tied to the execution's nomination, and ROLE_OVERRIDE sets its
                    // priority against other win claims.
                    out.executionWin(new ExecutionWinCommitment(intent.actorId(), execution.nominationId(),
                            Integer.MAX_VALUE, Team.BAD, WinPriority.ROLE_OVERRIDE,
                            "good_twin_executed", "win.veiled.good_twin.executed"));
                    return true;
                });
    }

    public static void registerGoonSlot() {
        AbilityBuilders.startInfo("goon_slot", DysfunctionPolicy.UNAFFECTED, (context, intent, out) -> {
            // It reveals the owner's roster archetype name rather than its actual role id.
            out.knowledge(new KnowledgeGrant(intent.actorId(), new KnowledgeEntry(ObservationType.CUSTOM,
                    InformationSubject.none(), InformationValue.archetype(context.player(intent.actorId())
                    .role().definition().rosterArchetype().name()), "goon_slot", context.session().round(),
                    context.session().phase())));
            return true;
        });
    }
}
