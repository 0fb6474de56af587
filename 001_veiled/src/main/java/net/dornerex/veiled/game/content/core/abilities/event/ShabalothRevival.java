/*
 * Registers a nightly ability that, from the second night on and after lethal effects resolve, may
 * revive one player the owner killed on an earlier round. Eligible victims come from the death
 * ledger, and the revival happens only on a random chance roll, with the victim picked at random.
 */
package net.dornerex.veiled.game.content.core.abilities.event;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.policies.CoreRoleParameters;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.event.EventRules;
import net.dornerex.veiled.game.mechanics.ability.policy.OwnerLifePolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.action.effect.life.ReviveEffect;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class ShabalothRevival {
    private ShabalothRevival() {
    }

    public static void register() {
        AbilityBuilders.nightlyEvent("shabaloth_revival", EventRules.ANY,
                ResolutionStep.POST_LETHAL, OwnerLifePolicy.ALIVE_ONLY,
                AbilityAvailability.NOT_FIRST_NIGHT, (context, intent, effects) -> {
                    GamePlayer owner = context.session().player(intent.actorId());
                    // The owner may have died earlier in the same night's resolution. It still
                    // returns true, but no revival happens.
                    if (!owner.alive()) return true;
                    // A victim qualifies if they died before this round, are still dead, and this
                    // record is their latest death (compared by reference), and if one of its
                    // sources is the owner's shabaloth_kill. Example: a victim revived and later
                    // killed by someone else fails the latest-death check.
                    List<UUID> eligible = context.session().ledger().deaths().stream()
                            .filter(death -> death.round() < context.session().round())
                            .filter(death -> !context.session().player(death.victim()).alive())
                            .filter(death -> context.session().ledger().latestDeath(death.victim())
                                    .filter(latest -> latest == death).isPresent())
                            .filter(death -> death.sources().stream().anyMatch(source -> owner.id().equals(source.actor()) &&
                                    "shabaloth_kill".equals(source.abilityId())))
                            .map(DeathRecord::victim).distinct().toList();
                    // The chance is rolled only when someone is eligible, so no random draw is
                    // used on an empty list.
                    if (!eligible.isEmpty() && context.session().random().chance(CoreRoleParameters.SHABALOTH_REVIVE.asDouble())) {
                        effects.revive(new ReviveEffect(owner.id(), context.session().random().choose(eligible)));
                    }
                    return true;
                });
    }
}
