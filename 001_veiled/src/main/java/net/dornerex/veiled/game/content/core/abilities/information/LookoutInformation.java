/*
 * Registers a night action that aims at another living player and reports a set of candidate roles
 * for that player. It reads the target's actual role definition id and pairs every candidate role
 * id with its team from the session content. It passes them to LookoutTriples with the true role
 * as the required member. From the legal triples it returns, one is picked at random and its order
 * shuffled. The result goes to the actor as a role-list observation about the target.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.CoreActionPolicies;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.LookoutInputs;
import net.dornerex.veiled.game.knowledge.information.domain.LookoutTriples;
import net.dornerex.veiled.game.knowledge.information.domain.PublicInformationDomains;
import net.dornerex.veiled.game.knowledge.information.publicmodel.CandidateRoles;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityEffect;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetLifeRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;

public final class LookoutInformation {
    private LookoutInformation() {}

    public static void registerLookout() {
        AbilityBuilders.nightAction("lookout_info", TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.player(TargetLifeRequirement.LIVING, false), AbilityAvailability.ALWAYS, 1, UseResetPolicy.NEVER,
                CoreActionPolicies.LOCKED_INFORMATION, DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (AbilityEffect.Resumable) (context, intent, out) -> {
                    UUID target = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // The true role comes from the player's role definition, not from the
                    // registration view used by other information abilities.
                    String truth = context.session().player(target).role().definition().id();
                    // Each candidate id is paired with the team its content definition declares,
                    // so triples can be checked against team makeup.
                    List<LookoutInputs.RoleIdentity> roles = CandidateRoles.ids(context.session()).stream()
                            .map(id -> new LookoutInputs.RoleIdentity(id, context.session().content().role(id).team()))
                            .toList();
                    return new LookoutTriples<>(roles, Set.of(truth), List::of).map(legal -> {
                        // An empty set of legal triples is treated as a broken game state and
                        // aborts with an exception rather than sending no reading.
                        if (legal.isEmpty()) {
                            throw new IllegalStateException("Lookout has no legal role triple");
                        }
                        // One legal triple is chosen, then shuffled, so the reported order is
                        // random rather than the order LookoutTriples produced.
                        List<String> reading = context.session().random()
                                .shuffled(context.session().random().choose(legal));
                        // The actor receives the reading about the target whether alive or dead,
                        // with candidates drawn from the lookout triples domain for this pair.
                        out.observe(ObservationRequest.modifiable(intent.actorId(), InformationSubject.player(target),
                                ObservationType.CUSTOM, InformationValue.roles(reading),
                                InformationRecipientPolicy.ALIVE_OR_DEAD,
                                PublicInformationDomains.lookoutTriples(intent.actorId(), target)));
                        return true;
                    });
                });
    }
}
