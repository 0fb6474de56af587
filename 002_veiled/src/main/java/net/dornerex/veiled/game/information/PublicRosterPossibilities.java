/*
 * Derives the sets of values that various count-based clues could take from the public roster
 * scenarios. Each GameSession overload builds a PublicRosterModel from the session and delegates
 * to the model overload. possibleStartingEvilRegistrations is the base count, taken per scenario
 * as accomplices plus instigators and widened by one when spy or recluse can appear. The chef,
 * empath and oracle ranges are then computed from those totals by seating arithmetic. The results
 * are unmodifiable sets built with Set.copyOf, which does not keep insertion order.
 */
package net.dornerex.veiled.game.information;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RosterConfiguration;
import net.dornerex.veiled.game.role.RosterPlanner;
import net.dornerex.veiled.game.role.RosterScenario;

public final class PublicRosterPossibilities {

  private PublicRosterPossibilities() {
  }

  public static PublicRosterModel model(GameSession session) {
    return new PublicRosterModel(session.players().size(), session.publicRosterScenarios());
  }

  public static PublicRosterModel model(RosterConfiguration configuration, int playerCount, RosterPlanner planner) {
    return new PublicRosterModel(playerCount, planner.publicScenarios(configuration, playerCount));
  }

  public static boolean roleCanBePresent(GameSession session, String roleId) {
    return model(session).roleCanAppear(roleId);
  }

  public static Set<Integer> possibleStartingEvilRegistrations(GameSession session) {
    return possibleStartingEvilRegistrations(model(session));
  }

  public static Set<Integer> possibleStartingEvilRegistrations(PublicRosterModel model) {
    var values = new LinkedHashSet<Integer>();
    for (var scenario : model.scenarios()) {
      // For example, 1 instigator and 2 accomplices give 3. A spy adds 2 (floored at 0), and a
      // recluse adds 4, capped at playerCount.
      var normalBad = scenario.actualCounts().accomplices() + scenario.actualCounts().instigators();
      values.add(normalBad);
      if (scenario.canContain("spy")) {
        values.add(Math.max(0, normalBad - 1));
      }
      if (scenario.canContain("recluse")) {
        values.add(Math.min(model.playerCount(), normalBad + 1));
      }
    }
    // With no scenarios at all, every total from 0 to playerCount is treated as possible.
    if (values.isEmpty()) {
      for (int evil = 0; evil <= model.playerCount(); evil++) {
        values.add(evil);
      }
    }
    return Set.copyOf(values);
  }

  public static Set<Integer> possibleChefCounts(GameSession session) {
    return possibleChefCounts(model(session));
  }

  public static Set<Integer> possibleChefCounts(PublicRosterModel model) {
    var players = model.playerCount();
    Set<Integer> result = new LinkedHashSet<>();
    for (int evil : possibleStartingEvilRegistrations(model)) {
      if (evil == 0) {
        result.add(0);
        continue;
      }
      if (evil == players) {
        result.add(players);
        continue;
      }
      // On a circle, evil seats form runs, and the adjacent evil pairs equal evil minus runs. Runs
      // range from 1 to the smaller of evil and good seats. With 7 players and 3 evil, runs 1 to 3
      // give 2, 1 and 0. All-evil circles have one pair per seat, which is why evil == players
      // yields players.
      var maximumRuns = Math.min(evil, players - evil);
      for (int runs = 1; runs <= maximumRuns; runs++) {
        result.add(evil - runs);
      }
    }
    return Set.copyOf(result);
  }

  public static Set<Integer> possibleClockmakerDistances(PublicRosterModel model) {
    Set<Integer> result = new TreeSet<>();
    for (var scenario : model.scenarios()) {
      var instigators = scenario.actualCounts().instigators();
      var accomplices = scenario.actualCounts().accomplices();
      List<EvilArchetypeCounts> baseStates = new ArrayList<>();
      baseStates.add(new EvilArchetypeCounts(instigators, accomplices));
      // A spy state drops one accomplice, and a recluse then tries one extra instigator or one
      // extra accomplice on each base state.
      if (scenario.canContain("spy") && accomplices > 0) {
        baseStates.add(new EvilArchetypeCounts(instigators, accomplices - 1));
      }
      for (var state : baseStates) {
        result.addAll(possibleNearestDistances(model.playerCount(), state.instigators(), state.accomplices()));
        if (scenario.canContain("recluse")) {
          result.addAll(possibleNearestDistances(model.playerCount(), state.instigators() + 1, state.accomplices()));
          result.addAll(possibleNearestDistances(model.playerCount(), state.instigators(), state.accomplices() + 1));
        }
      }
    }
    // With no scenarios, the set would otherwise be empty, so 0 is returned as the only distance.
    if (result.isEmpty()) {
      result.add(0);
    }
    return Set.copyOf(result);
  }

  public static Set<Integer> possibleEmpathCounts(GameSession session, int neighborSlots) {
    return possibleEmpathCounts(model(session), neighborSlots);
  }

  public static Set<Integer> possibleEmpathCounts(PublicRosterModel model, int neighborSlots) {
    int otherPlayers = model.playerCount() - 1;
    Set<Integer> result = new TreeSet<>();
    for (int registeredBad : possibleStartingEvilRegistrations(model)) {
      // Registered bad players outside the neighbor slots can absorb at most outsideNeighbors, so
      // the neighbor count runs from max(0, bad - outside) to min(slots, bad). With 7 players, 2
      // slots and 3 bad, that gives 6 others, 4 outside and counts 0 to 2.
      int outsideNeighbors = otherPlayers - neighborSlots;
      int minimum = Math.max(0, registeredBad - outsideNeighbors);
      int maximum = Math.min(neighborSlots, registeredBad);
      for (int count = minimum; count <= maximum; count++) {
        result.add(count);
      }
    }
    return Set.copyOf(result);
  }

  public static Set<Integer> possibleOracleCounts(GameSession session) {
    // Dead is read from the current alive flags, not from the state before the night.
    int dead = (int) session.players().stream().filter(player -> !player.alive()).count();
    return possibleOracleCounts(model(session), dead);
  }

  public static Set<Integer> possibleOracleCounts(PublicRosterModel model, int dead) {
    int alive = model.playerCount() - dead;
    Set<Integer> result = new LinkedHashSet<>();
    for (int bad : possibleStartingEvilRegistrations(model)) {
      // With 8 players, 3 dead and 3 bad, alive is 5, so bad dead players range from max(0, 3 - 5)
      // = 0 to min(3, 3) = 3.
      int minimum = Math.max(0, bad - alive);
      int maximum = Math.min(bad, dead);
      for (int badDead = minimum; badDead <= maximum; badDead++) {
        result.add(badDead);
      }
    }
    return Set.copyOf(result);
  }

  public static Set<Integer> possibleClockmakerDistances(GameSession session) {
    return possibleClockmakerDistances(model(session));
  }

  private static Set<Integer> possibleNearestDistances(int seats, int instigators, int accomplices) {
    // A missing archetype yields distance 0, and counts that cannot fit the seats yield no
    // distances. Otherwise distances run from 1 to half the remaining seats plus 1, so 7 seats
    // with 1 instigator and 2 accomplices give 1 to 3.
    if (instigators == 0 || accomplices == 0) {
      return Set.of(0);
    }
    if (instigators < 0 || accomplices < 0 || instigators > seats - accomplices) {
      return Set.of();
    }
    var maximum = (seats - instigators - accomplices) / 2 + 1;
    return IntStream.rangeClosed(1, maximum)
      .boxed()
      .collect(Collectors.toUnmodifiableSet());
  }

  public static boolean registeredArchetypeCanBeAbsent(GameSession session, RoleArchetype archetype) {
    return registeredArchetypeCanBeAbsent(model(session), archetype);
  }

  public static boolean registeredArchetypeCanBeAbsent(PublicRosterModel model, RoleArchetype archetype) {
    // An archetype can be absent when some scenario has none of it. It can also be absent when the
    // scenario has exactly one ACCOMPLICE and can contain spy, or exactly one BURDENER and can
    // contain recluse.
    return model.scenarios().stream().anyMatch(scenario -> {
      var count = scenario.actualCounts().get(archetype);
      if (count == 0) {
        return true;
      }
      return switch (archetype) {
        case INSTIGATOR, VILLAGER -> false;
        case ACCOMPLICE -> count == 1 && scenario.canContain("spy");
        case BURDENER -> count == 1 && scenario.canContain("recluse");
      };
    });
  }

  /**
   * Holds one candidate instigator/accomplice split to feed possibleNearestDistances.
   */
  private record EvilArchetypeCounts(int instigators, int accomplices) {
  }
}
