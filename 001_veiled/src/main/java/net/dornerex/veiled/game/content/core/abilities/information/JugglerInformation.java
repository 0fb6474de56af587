/*
 * Registers two linked abilities that share the actor's role memory. A day action stores the
 * chosen player-role guesses under JUGGLER_SUBMISSION, together with a capture of the actor's
 * current life and whether information was unreliable at that moment. A nightly info ability is
 * offered only while such a submission belongs to the same living life and JUGGLER_RESULT_RESOLVED
 * is unset. It counts how many guesses match the registration view and reports that count. It then
 * sets the resolved flag and deletes the submission, so the guess action's memory write must
 * happen before the result can fire.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.roles.state.CoreMemoryKeys;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationValidity;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.PublicInformationDomains;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.ActionVisibility;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.PlayerRoleGuess;
import net.dornerex.veiled.game.mechanics.ability.target.TargetInputKind;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffectPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryRemoveEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemorySetEffect;
import net.dornerex.veiled.game.mechanics.death.life.LifeBoundary;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class JugglerInformation {
    private JugglerInformation() {}

    /**
     * Stored snapshot of one submission; the boolean records unreliability as it was when the
     * guesses were made.
     */
    public record Submission(List<PlayerRoleGuess> guesses, LifeBoundary ownerLife, boolean unreliable) {
        public Submission {
            // List.copyOf detaches the stored guesses from the caller's list and throws
            // NullPointerException on a null list or a null element.
            guesses = List.copyOf(guesses);
            Objects.requireNonNull(ownerLife);
        }
    }

    public static void registerGuesses() {
        AbilityBuilders.dayAction("juggler_guesses", TargetRules.guessList(1, 5),
                new TargetSpec(TargetInputKind.GUESS_LIST, 1, 5, false, false),
                AbilityAvailability.FIRST_DAY_ONLY, 1, UseResetPolicy.NEVER, ActionVisibility.PUBLIC,
                DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            // The cast relies on the GUESS_LIST target spec above; any other target shape would
            // throw ClassCastException here.
            List<PlayerRoleGuess> guesses = ((AbilityTarget.GuessListTarget) intent.target()).guesses();
            // Unreliability is sampled now, during the day, and carried in the submission so the
            // night result uses the state from guess time.
            effects.roleMemory(new RoleMemoryEffect.Set<>(intent.actorId(), CoreMemoryKeys.JUGGLER_SUBMISSION, new Submission(
                    guesses, LifeBoundary.capture(context.player(intent.actorId())),
                    context.unreliableInformation())));
            return true;
        });
    }

    public static void registerResult() {
        // Availability requires both a submission whose captured life is still the actor's living
        // life and a resolved flag that is false or absent, since getOrDefault treats a missing
        // flag as false.
        AbilityBuilders.nightlyInfo("juggler_result", context -> context.actor().role().memory()
                        .get(CoreMemoryKeys.JUGGLER_SUBMISSION)
                        .filter(submission -> submission.ownerLife().sameLivingLife(context.actor())).isPresent()
                && !context.actor().role().memory().getOrDefault(CoreMemoryKeys.JUGGLER_RESULT_RESOLVED, false),
                DysfunctionPolicy.UNRELIABLE_INFORMATION, (context, intent, effects) -> {
            GamePlayer owner = context.player(intent.actorId());
            // The effect repeats the availability test and returns false without observing
            // anything if the submission is missing or came from an earlier life.
            Submission submission = owner.role().memory().get(CoreMemoryKeys.JUGGLER_SUBMISSION).orElse(null);
            if (submission == null || !submission.ownerLife().sameLivingLife(owner)) {
                return false;
            }

            List<PlayerRoleGuess> guesses = submission.guesses();
            int correct = 0;
            // Example: guesses A=x, B=y, C=z where the registration view resolves A to x, B to w
            // and C to z gives correct = 2.
            for (PlayerRoleGuess guess : guesses) {
                if (context.registration().resolve(guess.player()).roleId().equals(guess.roleId())) {
                    correct++;
                }
            }

            // The count has no subject, its candidate domain is built from the same guesses, and
            // its validity is tied to the life captured at submission.
            ObservationRequest request = ObservationRequest.modifiable(intent.actorId(), new InformationSubject.None(),
                    ObservationType.COUNT_RESULT, InformationValue.integer(correct),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.jugglerCounts(intent.actorId(), guesses))
                    .withValidity(new InformationValidity.SameLivingLife(submission.ownerLife()));
            // Forced unreliability follows the flag stored at submission, even if the owner is no
            // longer affected at night.
            if (submission.unreliable()) {
                request = request.forcedUnreliable();
            }

            effects.observe(request);
            // Both memory effects use ALWAYS; the resolved flag keeps the availability test false
            // after the submission is removed.
            effects.setRoleMemory(new RoleMemorySetEffect(intent.actorId(), CoreMemoryKeys.JUGGLER_RESULT_RESOLVED, true,
                    RoleMemoryEffectPolicy.ALWAYS));
            effects.removeRoleMemory(new RoleMemoryRemoveEffect(intent.actorId(), CoreMemoryKeys.JUGGLER_SUBMISSION,
                    RoleMemoryEffectPolicy.ALWAYS));
            return true;
        });
    }
}
