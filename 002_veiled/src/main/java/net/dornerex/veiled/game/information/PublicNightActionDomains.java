/*
 * Lists how many of the given targets could have been selected for a night action, by trying every
 * selected/unselected subset and searching for a consistent explanation. The recursive possible
 * builds a shared stack of Consumer constraints, one per target, and only at the base case applies
 * them all to a fresh PublicWorldQuery. Each explanation is pushed, explored, then popped, so
 * sibling branches reuse the same list. selectionPossible and available decide from ability
 * definitions and the round whether a role would or must act.
 */
package net.dornerex.veiled.game.information;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityAvailability;
import net.dornerex.veiled.game.ability.AbilityDefinition;
import net.dornerex.veiled.game.ability.AbilityTrigger;
import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.UseResetPolicy;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;

public final class PublicNightActionDomains {

  private PublicNightActionDomains() {
  }

  public static InformationDomain chambermaid(UUID observer, List<UUID> targets) {
    return (session, request) -> {
      var counts = new TreeSet<Integer>();
      // Bit i set means target i was selected; with three targets, mask 0b101 selects targets 0
      // and 2, and bitCount adds 2 to the sorted set.
      for (int mask = 0; mask < (1 << targets.size()); mask++) {
        if (possible(session, observer, targets, mask, 0, new ArrayList<>())) {
          counts.add(Integer.bitCount(mask));
        }
      }
      return counts.stream().map(InformationValue::integer).toList();
    };
  }

  // Backtracks over the explanations for each target being selected or not.
  private static boolean possible(GameSession session, UUID observer, List<UUID> targets, int mask, int index, List<Consumer<PublicWorldQuery>> constraints) {
    // All targets have a constraint at this point, and applying them together to one query checks
    // that the explanations hold jointly.
    if (index == targets.size()) {
      var world = new PublicWorldQuery(session, observer);
      constraints.forEach(constraint -> constraint.accept(world));
      return world.possible();
    }
    var target = targets.get(index);
    var selected = (mask & (1 << index)) != 0;
    // First explanation: before the night the role lacked godfather_kill and its own night
    // abilities match whether the target was selected.
    constraints.add(world -> world.roleBeforeNight(target, role ->
      !role.abilityIds().contains("godfather_kill") && selectionPossible(session, role, selected)));
    var possible = possible(session, observer, targets, mask, index + 1, constraints);
    // Popping restores the list for the caller and for the next alternative; without it, a failed
    // branch's constraint would stay in later checks.
    constraints.removeLast();
    if (possible) {
      return true;
    }
    // From round 1 on, a selected target may also be explained by being hydra or an ACCOMPLICE
    // before the night while some player alive before the night held hydra.
    if (selected && session.round() > 0) {
      var living = session.playersBySeat().stream()
        .filter(player -> PublicInformationDomains.aliveBeforeNight(session, player.id()))
        .map(GamePlayer::id)
        .toList();
      constraints.add(world -> world.roleBeforeNight(target, role ->
          role.id().equals("hydra") || role.archetype() == RoleArchetype.ACCOMPLICE)
        .somePlayerBeforeNight(living, role -> role.id().equals("hydra")));
      possible = possible(session, observer, targets, mask, index + 1, constraints);
      constraints.removeLast();
      if (possible) {
        return true;
      }
    }
    if (selected && session.round() > 0) {
      constraints.add(world -> {
        world.roleBeforeNight(target, role -> role.id().equals("hydra") || role.archetype() == RoleArchetype.ACCOMPLICE);
        world.somePlayerBeforeNight(session.playersBySeat().stream()
          .filter(player -> PublicInformationDomains.aliveBeforeNight(session, player.id()))
          .map(GamePlayer::id)
          .toList(), role -> role.id().equals("hydra"));
      });
      possible = possible(session, observer, targets, mask, index + 1, constraints);
      constraints.removeLast();
      if (possible) {
        return true;
      }
    }
    // Deaths today that happened outside night resolution are the only ones the godfather_kill
    // explanation can use.
    var deaths = session.ledger().deathsToday(session.round()).stream()
      .filter(death -> death.phase() != MatchPhase.NIGHT_RESOLUTION).map(DeathRecord::victim).toList();
    // A selected target has no godfather_kill explanation in round 0 or when no such deaths exist,
    // so this branch fails.
    if (selected && (session.round() == 0 || deaths.isEmpty())) {
      return false;
    }
    // The last explanation gives the target godfather_kill. If it was selected, one of today's
    // dead must have been a BURDENER before the night. If it was unselected, from round 1 on, none
    // of them may have been.
    constraints.add(world -> {
      world.roleBeforeNight(target, role -> role.abilityIds().contains("godfather_kill"));
      if (selected) {
        world.somePlayerBeforeNight(deaths, role -> role.archetype() == RoleArchetype.BURDENER);
      } else if (session.round() > 0) {
        deaths.forEach(player -> world.roleBeforeNight(player, role -> role.archetype() != RoleArchetype.BURDENER));
      }
    });
    possible = possible(session, observer, targets, mask, index + 1, constraints);
    constraints.removeLast();
    return possible;
  }

  private static boolean selectionPossible(GameSession session, RoleDefinition role, boolean selected) {
    // Only ACTIVE_NIGHT abilities that are available this round count as actions the role could
    // take.
    var actions = role.abilityIds().stream().map(session.content()::ability)
      .filter(ability -> ability.trigger() == AbilityTrigger.ACTIVE_NIGHT)
      .filter(ability -> available(session, ability))
      .toList();
    if (selected) {
      return !actions.isEmpty();
    }
    // An unselected target is ruled out if any of its actions is REQUIRED and would be forced,
    // meaning it is round 0, the ability resets each night, or maximumUses is negative.
    return actions.stream().noneMatch(ability -> ability.choiceRequirement() == ChoiceRequirement.REQUIRED
      && (session.round() == 0 || ability.resetPolicy() == UseResetPolicy.EACH_NIGHT || ability.maximumUses() < 0));
  }

  private static boolean available(GameSession session, AbilityDefinition ability) {
    // NOT_FIRST_NIGHT abilities need round above 0, and EVERY_SECOND_NIGHT ones need an odd round
    // such as 1 or 3. professor_revive also needs someone dead before the night. witch_curse needs
    // more than three players alive before the night, so 4 qualifies and 3 does not.
    if (ability.availabilityRule() == AbilityAvailability.NOT_FIRST_NIGHT) {
      return session.round() > 0;
    }
    if (ability.availabilityRule() == AbilityAvailability.EVERY_SECOND_NIGHT) {
      return session.round() % 2 == 1;
    }
    if (ability.id().equals("professor_revive")) {
      return session.round() > 0 && session.players().stream()
        .anyMatch(player -> !PublicInformationDomains.aliveBeforeNight(session, player.id()));
    }
    if (ability.id().equals("witch_curse")) {
      return session.players().stream()
        .filter(player -> PublicInformationDomains.aliveBeforeNight(session, player.id()))
        .count() > 3;
    }
    return true;
  }
}
