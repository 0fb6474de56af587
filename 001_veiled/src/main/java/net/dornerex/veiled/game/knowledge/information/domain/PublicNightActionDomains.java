/*
 * Works out which counts of the given targets could publicly have made a night selection in a
 * chosen round, for the Chambermaid's information. The domain first collects per-round facts from
 * the session: deaths outside night resolution, players whose allegiance is still neutral, who was
 * alive before the night, and the seat order. It bundles them with a captured public world into
 * ChambermaidInputs. Enumeration tries every subset of targets as a bitmask and builds per-target
 * alternative explanations. Branches walks every combination of those alternatives, and a subset's
 * size is reported if any combination is consistent with the public world.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.content.core.roles.state.SelectedRoleState;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.knowledge.information.search.DomainSearch;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.availability.AbilityAvailability;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityDefinition;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.MatchPhase;

/** Public domains for the Chambermaid. */
public final class PublicNightActionDomains {
  private PublicNightActionDomains() {}

  /** Creates the Chambermaid domain for the session's current round and the given targets. */
  public static InformationDomain chambermaid(UUID observer, List<UUID> targets) {
    // The round is read from the session each time candidates are asked for, so one domain follows
    // the game as rounds advance.
    return (session, request) -> chambermaid(observer, targets, session.round())
        .candidates(session, request);
  }

  public static InformationDomain chambermaid(
      final UUID observer, final List<UUID> targets, final int selectedRound) {
    final List<UUID> selected = List.copyOf(targets);
    // Enumeration walks masks up to 1 << size, which stays a positive int only below 31 targets.
    if (selected.size() >= 31) {
      throw new IllegalArgumentException("Too many Chambermaid targets");
    }
    return InputInformationDomain.resumable((session, request) -> {
      // Deaths recorded in the selected round during any phase except night resolution; a selected
      // target may rely on one of these having been a Burdener.
      final List<UUID> deaths =
          session.ledger().deathsToday(selectedRound).stream()
              .filter(death -> death.phase() != MatchPhase.NIGHT_RESOLUTION)
              .map(DeathRecord::victim)
              .toList();
      // Every seated player starts as neutral, and allegiance changes are replayed over that
      // start; a later fact for the same player overwrites an earlier one.
      final LinkedHashMap<UUID, Team> neutral = new LinkedHashMap<>();
      session.playersBySeat().forEach(player -> neutral.put(player.id(), Team.NEUTRAL));
      for (RecordedFact<SelectedRoleState.AllegianceChanged> fact :
          session.ledger().facts(SelectedRoleState.AllegianceChanged.class)) {
        // Facts from earlier rounds count, and so do facts from the selected round unless they
        // were recorded during its night resolution.
        if (fact.context().round() <= selectedRound
            && (fact.context().round() != selectedRound
                || fact.context().phase() != MatchPhase.NIGHT_RESOLUTION)) {
          neutral.put(fact.value().player(), fact.value().next());
        }
      }
      // Players whose allegiance is still neutral; only they can use apprentice_choose.
      final List<UUID> apprenticeNeutral = neutral.entrySet().stream()
          .filter(entry -> entry.getValue() == Team.NEUTRAL)
          .map(Map.Entry::getKey)
          .toList();
      final List<UUID> seats =
          session.playersBySeat().stream().map(GamePlayer::id).toList();
      final ExactWork<Set<UUID>> alive =
          PublicInformationDomains.beginAliveBeforeNight(session, selectedRound);
      // The public world is captured for the observer and the selected round, then combined with
      // the alive-before-night work, keeping living players in seat order.
      return PublicWorldQuery.beginCapture(
              session, observer, Set.of(), Set.of(selectedRound))
          .then(world -> alive.map(living -> new ChambermaidInputs(world,
              selected,
              selectedRound,
              seats.stream().filter(living::contains).toList(),
              deaths,
              apprenticeNeutral,
              seats.size())));
    });
  }

  record ChambermaidInputs(
      PublicWorldQuery.Inputs world,
      List<UUID> targets,
      int selectedRound,
      List<UUID> livingBeforeNight,
      List<UUID> daytimeDeaths,
      List<UUID> apprenticeNeutral,
      int players)
      implements DomainInputs {
    ChambermaidInputs {
      targets = List.copyOf(targets);
      livingBeforeNight = List.copyOf(livingBeforeNight);
      daytimeDeaths = List.copyOf(daytimeDeaths);
      apprenticeNeutral = List.copyOf(apprenticeNeutral);
    }

    @Override
    public ExactWork<List<InformationValue>> beginEnumeration() {
      // Each bitmask marks which targets selected, and it is kept when some branch of alternatives
      // is possible. Each kept mask maps to its bit count, and duplicates are removed and sorted.
      // Example: with two targets, if only masks 01 and 10 survive, the result is the single value
      // 1.
      return DomainSearch.filter(
              IntStream.range(0, 1 << targets.size()).iterator(),
              mask -> DomainSearch.any(
                  new Branches(alternatives(mask)), branch -> {
                    final PublicWorldQuery query = new PublicWorldQuery(world);
                    branch.forEach(constraint -> constraint.accept(query));
                    return query.beginWork();
                  }),
              Integer::bitCount)
          .map(counts -> counts.stream()
              .distinct()
              .sorted()
              .map(InformationValue::integer)
              .toList());
    }

    /**
     * Builds one list of alternative constraints per target, in target order. A target with no
     * alternatives makes Branches empty, so that mask is impossible.
     */
    private List<List<Consumer<PublicWorldQuery>>> alternatives(final int mask) {
      final ArrayList<List<Consumer<PublicWorldQuery>>> result = new ArrayList<>();
      for (int index = 0; index < targets.size(); index++) {
        final UUID target = targets.get(index);
        final boolean selected = (mask & (1 << index)) != 0;
        final ArrayList<Consumer<PublicWorldQuery>> options = new ArrayList<>();
        // Ordinary case: the target's pre-night role lacks godfather_kill and its night abilities
        // agree with the mask bit.
        options.add(world -> world.roleBeforeNight(
            target,
            selectedRound,
            role -> !role.abilityIds().contains("godfather_kill")
                && selectionPossible(target, role, selected)));
        // A selected target after the first night may instead be a Hydra or an Accomplice,
        // provided some player alive before the night was a Hydra.
        if (selected && selectedRound > 0) {
          options.add(world -> world.roleBeforeNight(
                  target,
                  selectedRound,
                  role -> role.id().equals("hydra")
                      || role.archetype() == RoleArchetype.ACCOMPLICE)
              .somePlayerBeforeNight(
                  livingBeforeNight, selectedRound, role -> role.id().equals("hydra")));
        }
        // The godfather_kill holder needs special handling. A selected holder requires a Burdener
        // among that round's daytime deaths. An unselected holder after the first night requires
        // that none of them was a Burdener.
        if (!selected || (selectedRound > 0 && !daytimeDeaths.isEmpty())) {
          options.add(world -> {
            world.roleBeforeNight(
                target, selectedRound, role -> role.abilityIds().contains("godfather_kill"));
            if (selected) {
              world.somePlayerBeforeNight(daytimeDeaths, selectedRound,
                  role -> role.archetype() == RoleArchetype.BURDENER);
            } else if (selectedRound > 0) {
              daytimeDeaths.forEach(player -> world.roleBeforeNight(player, selectedRound,
                  role -> role.archetype() != RoleArchetype.BURDENER));
            }
          });
        }
        result.add(List.copyOf(options));
      }
      return List.copyOf(result);
    }

    /**
     * Selected means the role has at least one usable active-night ability. Unselected fails when
     * the role has a required-choice ability that is surely available and usable this night. That
     * is the case on the first night, with a nightly reset, or with a negative maximum-use count.
     */
    private boolean selectionPossible(
        final UUID player, final RoleDefinition role, final boolean selected) {
      final List<AbilityDefinition> actions =
          role.abilityIds().stream()
              .map(world.content()::ability)
              .filter(ability -> ability.trigger() == AbilityTrigger.ACTIVE_NIGHT)
              .filter(ability -> available(player, ability, false))
              .toList();
      if (selected) {
        return !actions.isEmpty();
      }
      return actions.stream().noneMatch(ability -> ability.choiceRequirement()
              == ChoiceRequirement.REQUIRED
          && available(player, ability, true)
          && (selectedRound == 0
              || ability.resetPolicy() == UseResetPolicy.EACH_NIGHT
              || ability.maximumUses() < 0));
    }

    /**
     * The checks run in order and the first match decides. With necessary false, an ability with
     * none of the listed ids or rules counts as available. With necessary true, it counts only
     * under the ALWAYS rule.
     */
    private boolean available(
        final UUID player, final AbilityDefinition ability, final boolean necessary) {
      if (ability.id().equals("apprentice_choose")) {
        return apprenticeNeutral.contains(player);
      }
      if (ability.availabilityRule() == AbilityAvailability.NOT_FIRST_NIGHT) {
        return selectedRound > 0;
      }
      if (ability.availabilityRule() == AbilityAvailability.EVERY_SECOND_NIGHT) {
        // Example: rounds 1 and 3 pass, rounds 0 and 2 do not.
        return selectedRound % 2 == 1;
      }
      if (ability.id().equals("professor_revive")) {
        // Revival needs a round after the first and at least one seated player already dead before
        // the night.
        return selectedRound > 0 && livingBeforeNight.size() < players;
      }
      if (ability.id().equals("witch_curse")) {
        return livingBeforeNight.size() > 3;
      }
      return !necessary
          || ability.availabilityRule() == AbilityAvailability.ALWAYS;
    }
  }

  /** Iterates every combination picking one option per target. */
  private static final class Branches
      implements Iterator<List<Consumer<PublicWorldQuery>>> {
    /**
     * One option list per target; indexes holds the current pick in each list, and the last
     * position changes fastest.
     */
    private final List<List<Consumer<PublicWorldQuery>>> options;
    private final int[] indexes;
    private boolean remaining;

    private Branches(final List<List<Consumer<PublicWorldQuery>>> options) {
      this.options = options;
      this.indexes = new int[options.size()];
      // If any target has no options the product is empty. With zero targets there is exactly one
      // empty branch.
      this.remaining = options.stream().noneMatch(List::isEmpty);
    }

    @Override
    public boolean hasNext() {
      return remaining;
    }

    @Override
    public List<Consumer<PublicWorldQuery>> next() {
      if (!remaining) {
        throw new NoSuchElementException();
      }
      final ArrayList<Consumer<PublicWorldQuery>> branch = new ArrayList<>(indexes.length);
      for (int index = 0; index < indexes.length; index++) {
        branch.add(options.get(index).get(indexes[index]));
      }
      // Odometer step: trailing positions at their last option reset to 0 and the next one left is
      // incremented. Example: sizes [2,1] yield [0,0], then [1,0], then the walk ends.
      int position = indexes.length - 1;
      while (position >= 0 && indexes[position] == options.get(position).size() - 1) {
        indexes[position--] = 0;
      }
      if (position < 0) {
        remaining = false;
      } else {
        indexes[position]++;
      }
      return branch;
    }
  }
}
