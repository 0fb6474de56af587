package net.dornerex.veiled.game.knowledge.information.publicmodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterScenario;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Derives the possible values of count-based information from the public
 * roster model.
 */
public final class PublicRosterPossibilities {
    private PublicRosterPossibilities() {}

    public static PublicRosterModel model(GameSession session) {
        // The count includes dead players.
        return new PublicRosterModel(session.players().size(), session.publicRosterScenarios());
    }

    public static PublicRosterModel model(
        RosterConfiguration configuration,
        int playerCount,
        RosterPlanner rosterPlanner
    ) {
        return new PublicRosterModel(
            playerCount, rosterPlanner.publicScenarios(configuration, playerCount)
        );
    }

    /** True when some public scenario can contain the role. */
    public static boolean roleCanBePresent(GameSession session, String roleId) {
        return model(session).roleCanAppear(roleId);
    }

    /** Possible starting counts of players registering as evil, including Spy/Recluse exchanges. */
    public static Set<Integer> possibleStartingEvilRegistrations(GameSession session) {
        return possibleStartingEvilRegistrations(model(session));
    }

    public static Set<Integer> possibleStartingEvilRegistrations(PublicRosterModel model) {
        Set<Integer> possible = new LinkedHashSet<>();
        for (RosterScenario scenario : model.scenarios()) {
            // Registered evil starts as accomplices plus instigators.
            int standard = scenario.actualCounts().accomplices() + scenario.actualCounts().instigators();
            possible.add(standard);
            // A Spy may register as good, a Recluse as evil.
            if (scenario.canContain("spy")) {
                // Clamped so that a scenario with no evil never yields -1.
                possible.add(Math.max(0, standard - 1));
            }
            if (scenario.canContain("recluse")) {
                // Clamped so that the count never exceeds the player count.
                possible.add(Math.min(model.playerCount(), standard + 1));
            }
        }
        // Without scenarios, every count from 0 to the player count is possible.
        if (possible.isEmpty()) {
            for (int count = 0; count <= model.playerCount(); count++) {
                possible.add(count);
            }
        }
        // Set.copyOf drops the insertion order, so callers cannot rely on iteration order.
        return Set.copyOf(possible);
    }

    /**
     * Chef counts: for each possible evil total, the number of adjacent evil
     * pairs is the total minus the number of evil runs around the seat ring.
     */
    public static Set<Integer> possibleChefCounts(GameSession session) {
        return possibleChefCounts(model(session));
    }

    public static Set<Integer> possibleChefCounts(PublicRosterModel model) {
        int playerCount = model.playerCount();
        Set<Integer> possible = new LinkedHashSet<>();
        for (int totalEvil : possibleStartingEvilRegistrations(model)) {
            // No evil means no evil pairs.
            if (totalEvil == 0) {
                possible.add(0);
                continue;
            }
            // When every seat is evil, the ring has as many adjacent pairs as seats.
            if (totalEvil == playerCount) {
                possible.add(playerCount);
                continue;
            }
            // Each evil run needs at least one evil player and one good seat after it, so both
            // counts bound the runs. For example, 7 players with 3 evil allow 1 to 3 runs, giving
            // 2, 1 or 0 pairs.
            int maximumRuns = Math.min(totalEvil, playerCount - totalEvil);
            for (int runs = 1; runs <= maximumRuns; runs++) {
                possible.add(totalEvil - runs);
            }
        }
        return Set.copyOf(possible);
    }

    /**
     * Possible distances between the nearest instigator and accomplice, also
     * considering a Spy registering as good and a Recluse registering as evil.
     */
    public static Set<Integer> possibleClockmakerDistances(PublicRosterModel model) {
        Set<Integer> possible = new TreeSet<>();
        for (RosterScenario scenario : model.scenarios()) {
            int instigators = scenario.actualCounts().instigators();
            int accomplices = scenario.actualCounts().accomplices();
            List<EvilArchetypeCounts> bases = new ArrayList<>();
            bases.add(new EvilArchetypeCounts(instigators, accomplices));
            // A Spy may register as good, removing one accomplice.
            if (scenario.canContain("spy") && accomplices > 0) {
                bases.add(new EvilArchetypeCounts(instigators, accomplices - 1));
            }
            for (EvilArchetypeCounts base : bases) {
                addNearestDistances(
                    possible, model.playerCount(), base.instigators(), base.accomplices()
                );
                // A Recluse may register as an instigator or an accomplice.
                if (scenario.canContain("recluse")) {
                    addNearestDistances(
                        possible, model.playerCount(), base.instigators() + 1,
                        base.accomplices()
                    );
                    addNearestDistances(
                        possible, model.playerCount(), base.instigators(),
                        base.accomplices() + 1
                    );
                }
            }
        }
        // Without any possible distance, fall back to zero.
        if (possible.isEmpty()) {
            // Reached when there are no scenarios, or when every count combination was rejected as
            // not fitting the seats.
            possible.add(0);
        }
        return Set.copyOf(possible);
    }

    /**
     * Empath counts: for each possible evil total, the evil counts that fit
     * among the given number of neighbor slots.
     */
    public static Set<Integer> possibleEmpathCounts(GameSession session, int neighborCapacity) {
        return possibleEmpathCounts(model(session), neighborCapacity);
    }

    public static Set<Integer> possibleEmpathCounts(PublicRosterModel model, int neighborCapacity) {
        // The Empath's own seat is excluded.
        int otherSeats = model.playerCount() - 1;
        Set<Integer> possible = new TreeSet<>();
        for (int registeredEvil : possibleStartingEvilRegistrations(model)) {
            // Evil that cannot fit in the non-neighbor seats must sit next to the Empath. For
            // example, 7 players, capacity 2 and 5 evil give 6 other seats and 4 non-neighbors, so
            // 1 to 2 evil neighbors.
            int minimumNeighbors = Math.max(0, registeredEvil - (otherSeats - neighborCapacity));
            int maximumNeighbors = Math.min(neighborCapacity, registeredEvil);
            for (int adjacentEvil = minimumNeighbors; adjacentEvil <= maximumNeighbors; adjacentEvil++) {
                possible.add(adjacentEvil);
            }
        }
        return Set.copyOf(possible);
    }

    /** Oracle values: possible counts of dead players registering as evil. */
    public static Set<Integer> possibleOracleCounts(GameSession session) {
        int deadPlayers = (int) session.players().stream()
            .filter(player -> !player.alive()).count();
        return possibleOracleCounts(model(session), deadPlayers);
    }

    public static Set<Integer> possibleOracleCounts(PublicRosterModel model, int deadPlayers) {
        int alivePlayers = model.playerCount() - deadPlayers;
        Set<Integer> possible = new LinkedHashSet<>();
        for (int totalEvil : possibleStartingEvilRegistrations(model)) {
            // Evil beyond the alive seats must be dead. For example, 10 players, 3 dead and 8 evil
            // leave 7 alive, so 1 to 3 evil are dead.
            int minimumDeadEvil = Math.max(0, totalEvil - alivePlayers);
            int maximumDeadEvil = Math.min(totalEvil, deadPlayers);
            for (int evilDead = minimumDeadEvil; evilDead <= maximumDeadEvil; evilDead++) {
                possible.add(evilDead);
            }
        }
        return Set.copyOf(possible);
    }

    public static Set<Integer> possibleClockmakerDistances(GameSession session) {
        return possibleClockmakerDistances(model(session));
    }

    private static void addNearestDistances(
        Set<Integer> destination,
        int playerCount,
        int instigators,
        int accomplices
    ) {
        // A missing archetype gives a distance of 0.
        if (instigators == 0 || accomplices == 0) {
            destination.add(0);
            return;
        }
        // Counts that cannot fit in the seats add nothing.
        if (instigators < 0
            || accomplices < 0
            || instigators > playerCount - accomplices) {
            return;
        }
        // Every distance from 1 up to half the remaining seats plus one.
        int maximumDistance =
            (playerCount - instigators - accomplices) / 2 + 1;
        IntStream.rangeClosed(1, maximumDistance).forEach(destination::add);
    }

    public static boolean registeredArchetypeCanBeAbsent(GameSession session, RoleArchetype archetype) {
        return registeredArchetypeCanBeAbsent(model(session), archetype);
    }

    public static boolean registeredArchetypeCanBeAbsent(
        PublicRosterModel model,
        RoleArchetype archetype
    ) {
        // An archetype can be absent when a scenario lacks it, or when its only
        // member may be a Spy (accomplice) or Recluse (burdener) registering otherwise.
        return model.scenarios().stream().anyMatch(hypothesis -> {
            int actual = hypothesis.actualCounts().get(archetype);
            if (actual == 0) {
                return true;
            }
            return switch (archetype) {
                // Two or more accomplices cannot all be hidden by one Spy.
                case ACCOMPLICE -> actual == 1 && hypothesis.canContain("spy");
                case BURDENER -> actual == 1 && hypothesis.canContain("recluse");
                // There is no default branch, so adding a RoleArchetype constant fails compilation
                // here until it is handled.
                case VILLAGER, INSTIGATOR, NEUTRAL -> false;
            };
        });
    }

    private record EvilArchetypeCounts(int instigators, int accomplices) {}
}
