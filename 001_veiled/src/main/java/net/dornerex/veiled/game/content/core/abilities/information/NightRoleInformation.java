/*
 * Registers three night information abilities and one private helper. Seamstress compares the
 * registered teams of two chosen living players and reports yes or no. Chambermaid is a required
 * action that resets each night. It counts how many of two chosen players chose an active night
 * ability in the selected round, reading the ledger through the helper. Nightwatchman tells the
 * chosen player who the actor is, so that observation goes to the target rather than the actor.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.CoreActionPolicies;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.PublicBooleanDomains;
import net.dornerex.veiled.game.knowledge.information.domain.PublicInformationDomains;
import net.dornerex.veiled.game.knowledge.information.domain.PublicNightActionDomains;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.session.state.GameSession;

public final class NightRoleInformation {
    private NightRoleInformation() {}

    public static void registerSeamstress() {
        AbilityBuilders.nightAction("seamstress_info", TargetRules.exactlyLivingPlayers(2, false),
                TargetSpec.exactlyPlayers(2, TargetLifeRequirement.LIVING, false), AbilityAvailability.ALWAYS, 1,
                UseResetPolicy.NEVER, CoreActionPolicies.LOCKED_INFORMATION, DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, out) -> {
                    // The target is a list of exactly two living players per the target rules, so
                    // indexes 0 and 1 are always present.
                    List<UUID> players = ((AbilityTarget.PlayerListTarget) intent.target()).players();
                    // Teams are compared as resolved by the registration view, not by the players'
                    // actual roles. Example: two players both registering on the same team give
                    // yes even if one's true team differs.
                    boolean same = context.registration().resolve(players.get(0)).team() == context.registration()
                            .resolve(players.get(1)).team();
                    // The boolean domain is built for this actor and this ordered pair of players.
                    ObservationRequest request = ObservationRequest.modifiable(intent.actorId(),
                            InformationSubject.players(players), ObservationType.BOOLEAN_RESULT,
                            InformationValue.yesNo(same), InformationRecipientPolicy.ALIVE_OR_DEAD,
                            PublicBooleanDomains.sameTeam(intent.actorId(), players.get(0), players.get(1)));
                    out.observe(request);
                    return true;
                });
    }

    public static void registerChambermaid() {
        AbilityBuilders.requiredNightAction("chambermaid_info", TargetRules.exactlyLivingPlayers(2, false),
                TargetSpec.exactlyPlayers(2, TargetLifeRequirement.LIVING, false), AbilityAvailability.ALWAYS, 1,
                UseResetPolicy.EACH_NIGHT, CoreActionPolicies.LOCKED_INFORMATION, DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, out) -> {
                    // Both chosen players are tested independently, so the count ranges from 0 to
                    // 2.
                    List<UUID> players = ((AbilityTarget.PlayerListTarget) intent.target()).players();
                    // Example: the first player selected an ACTIVE_NIGHT ability in the selected
                    // round and the second only had other decisions, giving count = 1.
                    int count = (int) players.stream()
                            .filter(player -> selectedActiveNightAbility(context.session(), player, context.selectedRound()))
                            .count();
                    // Built through the shared InformationObservation helper instead of a request
                    // assembled here; the domain is keyed to the selected round.
                    InformationObservation.observe(out, intent.actorId(), InformationSubject.players(players),
                            InformationValue.integer(count), InformationRecipientPolicy.ALIVE_OR_DEAD,
                            PublicNightActionDomains.chambermaid(intent.actorId(), players, context.selectedRound()));
                    return true;
                });
    }

    public static void registerNightwatchman() {
        AbilityBuilders.nightAction("nightwatchman_info", TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.player(TargetLifeRequirement.LIVING, false), AbilityAvailability.ALWAYS, 1,
                UseResetPolicy.NEVER, CoreActionPolicies.LOCKED_INFORMATION, DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (context, intent, out) -> {
                    // The chosen player is the recipient; the actor is the information being
                    // delivered.
                    UUID recipient = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // The value names the actor's id; candidates are possible nightwatchman
                    // holders other than the recipient, since the recipient cannot be the one
                    // revealed.
                    InformationObservation.observe(out, recipient, InformationSubject.none(),
                            InformationValue.player(intent.actorId()), InformationRecipientPolicy.ALIVE_OR_DEAD,
                            PublicInformationDomains.possibleRoleHolder(recipient, "nightwatchman",
                                    player -> !player.id().equals(recipient)));
                    return true;
                });
    }

    /**
     * True when the ledger holds a SELECTED decision by this player in the round whose ability is
     * hydra_consensus or has the ACTIVE_NIGHT trigger; hydra_consensus counts whatever its trigger
     * is, and decisions of other kinds are ignored.
     */
    private static boolean selectedActiveNightAbility(GameSession session, UUID player, int selectedRound) {
        return session.ledger().abilityDecisionsInRound(selectedRound).stream()
                .filter(record -> record.actor().equals(player)
                        && record.kind() == AbilityDecisionRecord.DecisionKind.SELECTED)
                .anyMatch(record -> record.abilityId().equals("hydra_consensus")
                        || session.content().ability(record.abilityId()).trigger() == AbilityTrigger.ACTIVE_NIGHT);
    }
}
