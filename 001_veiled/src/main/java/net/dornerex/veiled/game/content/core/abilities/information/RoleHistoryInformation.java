/*
 * Registers three information abilities with AbilityBuilders, each a lambda that reads match
 * history from the session and passes one modifiable observation for the acting player to the
 * accumulator. Two night actions target one other living player: one answers yes or no to whether
 * that player's role ever changed, and the other counts the distinct players who selected that
 * player with an active night ability in the selected round. A morning trigger counts the distinct
 * visitors to the owner's house during the day that just ended. All three use
 * UNRELIABLE_INFORMATION and ALIVE_ONLY delivery, and each lambda returns true once it has
 * observed.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.history.action.HouseEnteredRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomains;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;

public final class RoleHistoryInformation {
    private RoleHistoryInformation() {
    }

    public static void register() {
        AbilityBuilders.nightAction(
                "registrar_info",
                TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.player(true, false),
                // Available only while no other instance owned by this player has used it this match.
                ability -> ability.session().selectedRoles().facts(SelectedRoleState.OncePerMatchUse.class).stream()
                        .noneMatch(use -> use.owner().equals(ability.actor().id())
                                && use.abilityId().equals("registrar_info")
                                && !use.instance().equals(ability.ability().instanceId())),
                1,
                UseResetPolicy.NEVER,
                ActionPolicy.lockedInformation(),
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (ability, intent, accumulator) -> {
                    // Takes the first explicit player as the target; if the list were empty,
                    // getFirst would throw NoSuchElementException.
                    UUID target = intent.target().explicitPlayers().getFirst();
                    // Scans every role change in the ledger with no round filter, so a change at
                    // any earlier point in the match gives yes. A record whose previous and new
                    // role are equal does not count, so a player reassigned to the same role reads
                    // as no.
                    boolean changed = ability.session().ledger().roleChanges().stream()
                            .anyMatch(record -> record.player().equals(target)
                                    && !record.previousRole().equals(record.newRole()));
                    // The subject is the inspected player, and the boolean value carries the
                    // answer.
                    accumulator.observe(ObservationRequest.modifiable(
                            intent.actorId(),
                            InformationSubject.player(target),
                            ObservationType.BOOLEAN_RESULT,
                            InformationValue.yesNo(changed),
                            InformationRecipientPolicy.ALIVE_ONLY,
                            InformationDomains.booleans(true, true)
                    ));
                    return true;
                }
        );

        AbilityBuilders.requiredNightAction(
                "tracker_info",
                TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.player(true, false),
                AbilityAvailability.ALWAYS,
                1,
                UseResetPolicy.EACH_NIGHT,
                ActionPolicy.lockedInformation(),
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (ability, intent, accumulator) -> {
                    UUID target = intent.target().explicitPlayers().getFirst();
                    // Only SELECTED decisions from ACTIVE_NIGHT triggers in the selected round
                    // count, and the target's own decisions are excluded. Mapping to the actor and
                    // calling distinct counts each visitor once. Example: A and B both select T, A
                    // selects T again with a second ability, and T selects itself, giving 2.
                    long visitors = ability.session().ledger().abilityDecisionsInRound(ability.selectedRound()).stream()
                            .filter(record -> record.kind() == AbilityDecisionRecord.DecisionKind.SELECTED && record.trigger() == AbilityTrigger.ACTIVE_NIGHT && !record.actor().equals(target))
                            .filter(record -> record.target() != null && record.target().explicitPlayers().contains(target))
                            .map(AbilityDecisionRecord::actor)
                            .distinct()
                            .count();
                    // The range tops out at the player count minus one because the target never
                    // counts itself.
                    accumulator.observe(ObservationRequest.modifiable(
                            intent.actorId(),
                            InformationSubject.player(target),
                            ObservationType.COUNT_RESULT,
                            InformationValue.integer((int) visitors),
                            InformationRecipientPolicy.ALIVE_ONLY,
                            InformationDomains.integerRange(0, ability.session().players().size() - 1)
                    ));
                    return true;
                }
        );

        AbilityBuilders.eventTrigger(
                "groundskeeper_info",
                AbilityTrigger.ON_MORNING,
                EventRules.ANY,
                OwnerLifePolicy.ALIVE_ONLY,
                1,
                UseResetPolicy.EACH_NIGHT,
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (ability, intent, accumulator) -> {
                    // The morning reports on the previous round's day. On round 3 it looks at
                    // records with dayRound 2; on round 1 it looks at dayRound 0.
                    int completedDay = ability.session().round() - 1;
                    // Keeps entries into the actor's own house, drops the actor entering their own
                    // house, and counts each visitor once however many times they entered.
                    long guests = ability.session().selectedRoles().facts(HouseEnteredRecord.class).stream()
                            .filter(record -> record.dayRound() == completedDay && record.owner().equals(intent.actorId()))
                            .filter(record -> !record.visitor().equals(intent.actorId()))
                            .map(HouseEnteredRecord::visitor)
                            .distinct()
                            .count();
                    // The subject is none because the count concerns the owner's house rather than
                    // another player.
                    accumulator.observe(ObservationRequest.modifiable(
                            intent.actorId(),
                            InformationSubject.none(),
                            ObservationType.COUNT_RESULT,
                            InformationValue.integer((int) guests),
                            InformationRecipientPolicy.ALIVE_ONLY,
                            InformationDomains.integerRange(0, ability.session().players().size() - 1)
                    ));
                    return true;
                }
        );
    }
}
