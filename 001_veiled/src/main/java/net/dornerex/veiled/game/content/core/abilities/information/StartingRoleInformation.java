/*
 * Registers four start-of-match information abilities, all using UNRELIABLE_INFORMATION. Each
 * reads other players' registered team or archetype through ability.registration() and delivers
 * one observation to the actor. Three of them pick players at random from the seat list and report
 * through InformationObservation.observe. The fourth compares seat distances to the nearest BAD
 * registration and reports a direction through ObservationRequest. Each throws
 * IllegalStateException when the seating holds too few qualifying players, instead of producing a
 * reading.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.PublicBooleanDomains;
import net.dornerex.veiled.game.knowledge.information.domain.PublicInformationDomains;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class StartingRoleInformation {
    private StartingRoleInformation() {
    }

    public static void registerSteward() {
        AbilityBuilders.startInfo("steward_info", DysfunctionPolicy.UNRELIABLE_INFORMATION, (ability, intent, accumulator) -> {
            // Candidates are every other seated player whose registration resolves to GOOD; one of
            // them is chosen at random.
            List<GamePlayer> valid = ability.session().playersBySeat().stream()
                    .filter(player -> !player.id().equals(intent.actorId()))
                    .filter(player -> ability.registration().resolve(player.id()).team() == Team.GOOD)
                    .toList();
            if (valid.isEmpty()) {
                throw new IllegalStateException("Steward has no valid Good registration");
            }
            InformationObservation.observe(accumulator, intent.actorId(), InformationSubject.none(),
                    InformationValue.player(ability.random().choose(valid).id()), InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.steward(intent.actorId()));
            return true;
        });
    }

    public static void registerKnight() {
        AbilityBuilders.startInfo("knight_info", DysfunctionPolicy.UNRELIABLE_INFORMATION, (ability, intent, accumulator) -> {
            List<UUID> valid = ability.session().playersBySeat().stream().map(GamePlayer::id)
                    .filter(id -> !id.equals(intent.actorId()))
                    .filter(id -> ability.registration().resolve(id).archetype() != RoleArchetype.INSTIGATOR)
                    .toList();
            // Two distinct players are needed because the shuffled list is cut to its first two
            // entries.
            if (valid.size() < 2) throw new IllegalStateException("Knight has fewer than two valid players");
            // Shuffling and then taking the first two picks two different random players who do
            // not register as INSTIGATOR.
            InformationObservation.observe(accumulator, intent.actorId(), InformationSubject.none(),
                    InformationValue.players(ability.random().shuffled(valid).subList(0, 2)),
                    InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.knight(intent.actorId()));
            return true;
        });
    }

    public static void registerNoble() {
        AbilityBuilders.startInfo("noble_info", DysfunctionPolicy.UNRELIABLE_INFORMATION, (ability, intent, accumulator) -> {
            List<UUID> good = new ArrayList<>();
            List<UUID> evil = new ArrayList<>();
            for (GamePlayer player : ability.session().playersBySeat()) {
                if (player.id().equals(intent.actorId())) continue;
                // Registrations on any team other than GOOD or BAD fall into the empty default
                // branch and are ignored.
                switch (ability.registration().resolve(player.id()).team()) {
                    case GOOD -> good.add(player.id());
                    case BAD -> evil.add(player.id());
                    default -> {
                    }
                }
            }
            // A reading needs at least two GOOD registrations and one BAD registration among the
            // other players.
            if (evil.isEmpty() || good.size() < 2) {
                throw new IllegalStateException("Noble has no valid three-player reading");
            }
            // Two Good players and one Evil player, shown in random order.
            List<UUID> shown = new ArrayList<>(ability.random().shuffled(good).subList(0, 2));
            shown.add(ability.random().choose(evil));
            InformationObservation.observe(accumulator, intent.actorId(), InformationSubject.none(),
                    InformationValue.players(ability.random().shuffled(shown)), InformationRecipientPolicy.ALIVE_ONLY,
                    PublicInformationDomains.noble(intent.actorId()));
            return true;
        });
    }

    public static void registerShugenja() {
        AbilityBuilders.startInfo("shugenja_info", DysfunctionPolicy.UNRELIABLE_INFORMATION, (ability, intent, accumulator) -> {
            // The seat count turns a clockwise distance into the anticlockwise one.
            int count = ability.session().seats().clockwise().size();
            int clockwise = Integer.MAX_VALUE;
            int anticlockwise = Integer.MAX_VALUE;
            for (GamePlayer player : ability.session().playersBySeat()) {
                if (player.id().equals(intent.actorId()) || ability.registration().resolve(player.id()).team() != Team.BAD) continue;
                // Example: with 8 seats, a BAD player at forward distance 3 is 5 seats away
                // anticlockwise, and one at forward 6 is 2 away. The minimums are then 3 clockwise
                // and 2 anticlockwise, so the answer is anticlockwise.
                int forward = ability.session().seats().clockwiseDistance(intent.actorId(), player.id());
                clockwise = Math.min(clockwise, forward);
                anticlockwise = Math.min(anticlockwise, count - forward);
            }
            // Both minimums stay at MAX_VALUE only when no other player registers as BAD.
            if (clockwise == Integer.MAX_VALUE) {
                throw new IllegalStateException("Shugenja has no Evil registration");
            }
            // A tie between both directions is decided at random.
            boolean nearestClockwise = clockwise == anticlockwise
                    ? ability.random().chance(0.5)
                    : clockwise < anticlockwise;
            // Yes means the nearest BAD registration lies clockwise from the actor, and no means
            // anticlockwise.
            ObservationRequest request = ObservationRequest.modifiable(intent.actorId(), InformationSubject.none(),
                    ObservationType.BOOLEAN_RESULT, InformationValue.yesNo(nearestClockwise), InformationRecipientPolicy.ALIVE_ONLY,
                    PublicBooleanDomains.nearestEvilDirection(intent.actorId()));
            accumulator.observe(request);
            return true;
        });
    }
}
