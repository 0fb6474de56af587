/*
 * Registers two information abilities. A required night action takes a protected player. If that
 * player died tonight from something other than execution, it reports the attributed attacker with
 * the lowest seat index alongside one random other seated player, in shuffled order. If no source
 * names an actor, it records a private causal fact and reports nothing. A night action that never
 * resets takes two living players and counts the living players strictly between them, going
 * clockwise, who register on the BAD team.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.core.abilities.policy.ActionPolicy;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.knowledge.information.delivery.InformationRecipientPolicy;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomains;
import net.dornerex.veiled.game.knowledge.information.domain.RegistrationCountDomains;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRules;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathSource;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class SeatingDeathInformation {
    private SeatingDeathInformation() {
    }

    /**
     * History fact noting that the protected victim died with no source naming an actor; it is
     * stored through causalFact so the event stays in history even though nothing is observed.
     */
    private record SentinelNoAttributableAttacker(UUID victim) implements HistoryFact {
    }

    public static void register() {
        AbilityBuilders.requiredNightAction(
                "sentinel_info",
                TargetRules.OTHER_LIVING_PLAYER,
                TargetSpec.player(true, false),
                AbilityAvailability.ALWAYS,
                1,
                UseResetPolicy.EACH_NIGHT,
                ActionPolicy.lockedInformation(),
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (ability, intent, accumulator) -> {
                    // Casts the target to PlayerTarget; any other target shape would throw
                    // ClassCastException here.
                    UUID protectedPlayer = ((AbilityTarget.PlayerTarget) intent.target()).playerId();
                    // Considers only deaths recorded for the current round's night, and leaves out
                    // executions, so only night kills on the protected player trigger a report.
                    List<DeathRecord> deaths = ability.session().ledger().deathsTonight(ability.session().round()).stream()
                            .filter(record -> record.victim().equals(protectedPlayer) && record.cause() != DeathCause.EXECUTION)
                            .toList();
                    // No qualifying death means the ability succeeds silently, with no
                    // observation.
                    if (deaths.isEmpty()) {
                        return true;
                    }
                    // The attacker with the lowest seat index is the one reported.
                    List<DeathSource> sources = deaths.stream()
                            .flatMap(record -> record.sources().stream())
                            .filter(source -> source.actor() != null)
                            .sorted(Comparator.comparingInt(source -> ability.session().player(source.actor()).seatIndex()))
                            .toList();
                    if (sources.isEmpty()) {
                        accumulator.causalFact(new SentinelNoAttributableAttacker(protectedPlayer));
                        return true;
                    }
                    // The sort is stable on seat index, so the earliest source at the lowest seat
                    // wins. Example: sources acting from seats 5 and 2 report the player in seat
                    // 2.
                    UUID attacker = sources.getFirst().actor();
                    // Decoys are all seated players except the attacker, with no alive filter. The
                    // protected player or the actor can therefore be chosen.
                    List<UUID> decoys = ability.session().playersBySeat().stream()
                            .map(player -> player.id())
                            .filter(id -> !id.equals(attacker))
                            .toList();
                    List<UUID> result = new ArrayList<>();
                    result.add(attacker);
                    // With a single seated player there are no decoys, and only the attacker is
                    // shown.
                    if (!decoys.isEmpty()) {
                        result.add(ability.session().random().choose(decoys));
                    }
                    // Shuffling keeps the attacker's position in the list from revealing which
                    // name is real.
                    result = ability.session().random().shuffled(result);
                    accumulator.observe(ObservationRequest.modifiable(
                            intent.actorId(),
                            InformationSubject.player(protectedPlayer),
                            ObservationType.CUSTOM,
                            InformationValue.players(result),
                            InformationRecipientPolicy.ALIVE_ONLY,
                            InformationDomains.playerList(result.size(), id -> true)
                    ));
                    return true;
                }
        );

        AbilityBuilders.nightAction(
                "cartographer_info",
                TargetRules.exactlyLivingPlayers(2, false),
                TargetSpec.exactlyPlayers(2, true, false),
                AbilityAvailability.ALWAYS,
                1,
                UseResetPolicy.NEVER,
                ActionPolicy.lockedInformation(),
                DysfunctionPolicy.UNRELIABLE_INFORMATION,
                (ability, intent, accumulator) -> {
                    // Casts the target to PlayerListTarget. The first endpoint starts the
                    // clockwise walk, so the order of the two picks decides which arc is counted.
                    List<UUID> endpoints = ((AbilityTarget.PlayerListTarget) intent.target()).players();
                    // Clockwise distance from the first endpoint to the second, used as the
                    // exclusive upper bound below.
                    int between = ability.session().seats().clockwiseDistance(endpoints.get(0), endpoints.get(1));
                    // Living players strictly between the two endpoints, going clockwise.
                    List<GamePlayer> middle = ability.session().playersBySeat().stream()
                            .filter(player -> player.alive())
                            .filter(player -> {
                                int distance = ability.session().seats().clockwiseDistance(endpoints.get(0), player.id());
                                // Example: seven seats with endpoints at seats 1 and 4 gives
                                // between = 3. Seats 2 and 3, at distances 1 and 2, are counted,
                                // while the endpoints at distances 0 and 3 are excluded.
                                return distance > 0 && distance < between;
                            })
                            .toList();
                    // Uses the registered team from ability.registration(), so a player's reading
                    // depends on how they register, not on their underlying role.
                    int evil = (int) middle.stream()
                            .filter(player -> ability.registration().resolve(player.id()).team() == Team.BAD)
                            .count();
                    // Unlike the other results here, this one is delivered whether the actor is
                    // alive or dead.
                    accumulator.observe(ObservationRequest.modifiable(
                            intent.actorId(),
                            InformationSubject.players(endpoints),
                            ObservationType.COUNT_RESULT,
                            InformationValue.integer(evil),
                            InformationRecipientPolicy.ALIVE_OR_DEAD,
                            RegistrationCountDomains.evilPlayers(intent.actorId(), middle.stream().map(GamePlayer::id).toList())
                    ));
                    return true;
                }
        );
    }
}
