/*
 * Counts how many of the given players can publicly register as Evil. For each count from zero to
 * the number of players, it asks whether some group of that size can register as the bad team
 * while everyone else does not.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.knowledge.information.search.DomainSearch;
import net.dornerex.veiled.game.knowledge.information.search.PlayerCombinations;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;

/** Domains counting how players register. */
public final class RegistrationCountDomains {
  private RegistrationCountDomains() {}

  /** Possible counts of the given players registering as Evil. */
  public static InformationDomain evilPlayers(
      final UUID observer, final List<UUID> players) {
    // Copied once when the domain is created, so each request enumerates the same subjects.
    final List<UUID> subjects = List.copyOf(players);
    return InputInformationDomain.resumable((session, request) ->
        PublicWorldQuery.beginCapture(session, observer, Set.of())
            .map(world -> new EvilPlayersInputs(world, subjects)));
  }

  record EvilPlayersInputs(PublicWorldQuery.Inputs world, List<UUID> subjects)
      implements DomainInputs {
    EvilPlayersInputs { subjects = List.copyOf(subjects); }

    @Override
    public ExactWork<List<InformationValue>> beginEnumeration() {
      // Example: for three subjects, counts 0 to 3 are each tried. A count is kept as soon as any
      // group of that size passes the world query.
      return DomainSearch.filter(IntStream.rangeClosed(0, subjects.size()).iterator(),
          count -> DomainSearch.any(new PlayerCombinations(subjects, count), evil -> {
            final PublicWorldQuery query = new PublicWorldQuery(world);
            final Set<UUID> bad = Set.copyOf(evil);
            // Each subject is constrained both ways: in the group it must register as BAD, and
            // outside it it must not.
            subjects.forEach(subject -> query.registration(
                subject,
                identity -> (identity.team() == Team.BAD) == bad.contains(subject)));
            return query.beginWork();
          }),
          InformationValue::integer);
    }
  }
}
