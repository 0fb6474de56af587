/*
 * Carries the publicly known facts of one night to lethal policies. These are the round numbers,
 * seats, victims, alive sets, daytime victims, executions with their counted voters, moonchild
 * choices and the floh-compliant set.
 */
package net.dornerex.veiled.game.knowledge.information.publicmodel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Public night information handed to lethal policies. All collections are copied.
 */
public record PublicNightInputs(
    int round,
    int previousResolvedRound,
    List<UUID> seats,
    Set<UUID> victims,
    Set<UUID> aliveBeforeNight,
    Set<UUID> aliveBeforePreviousNight,
    List<UUID> daytimeVictims,
    List<Execution> executions,
    Map<UUID, UUID> moonchildChoices,
    Set<UUID> flohCompliant
) {
    /**
     * The copyOf calls make each collection unmodifiable and throw on a null collection or null
     * element. A caller's later changes therefore cannot alter what a policy sees. Lists keep
     * their order, so seats stay in seat order.
     */
    public PublicNightInputs {
        seats = List.copyOf(seats);
        victims = Set.copyOf(victims);
        aliveBeforeNight = Set.copyOf(aliveBeforeNight);
        aliveBeforePreviousNight = Set.copyOf(aliveBeforePreviousNight);
        daytimeVictims = List.copyOf(daytimeVictims);
        executions = List.copyOf(executions);
        moonchildChoices = Map.copyOf(moonchildChoices);
        flohCompliant = Set.copyOf(flohCompliant);
    }

    /** An executed player and the voters counted for the execution. */
    public record Execution(UUID victim, List<UUID> countedVoters) {
        /**
         * Copied the same way, keeping the voters' order.
         */
        public Execution {
            countedVoters = List.copyOf(countedVoters);
        }
    }
}
