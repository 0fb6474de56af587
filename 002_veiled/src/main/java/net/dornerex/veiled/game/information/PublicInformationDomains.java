/*
 * Builds InformationDomain lambdas that list every answer an observer could consistently be shown,
 * given what is public in the session. Each domain enumerates candidates such as roles, players,
 * pairs, triples or counts. For each candidate it adds registration or role constraints to a
 * PublicWorldQuery for that observer and keeps the candidate only when possible() holds. A fresh
 * query is created per candidate, or per tested combination, so constraints from one candidate
 * never affect another. aliveBeforeNight rewinds the current night's ledger facts and is also used
 * by PublicNightActionDomains.
 */
package net.dornerex.veiled.game.information;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.PlayerRoleGuess;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.history.RevivalRecord;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;

public final class PublicInformationDomains {
  private PublicInformationDomains() {
  }

  /**
   * Role ids are sorted before filtering so the returned values come out in a stable order; the
   * alive flag is passed straight to the registration check.
   */
  public static InformationDomain possibleRegisteredRole(UUID observer, UUID subject, boolean alive) {
    return (session, request) -> session.possibleRoleIds().stream()
      .sorted()
      .filter(roleId -> new PublicWorldQuery(session, observer).registration(subject, alive, identity -> identity.roleId().equals(roleId)).possible())
      .map(InformationValue::role)
      .toList();
  }

  public static InformationDomain jugglerCounts(UUID observer, List<PlayerRoleGuess> guesses) {
    return (session, request) -> {
      var counts = new TreeSet<Integer>();
      // Each mask is one assignment of right or wrong to every guess, with bit i set meaning guess
      // i is right; with two guesses, mask 0b10 means guess 1 right and guess 0 wrong, giving
      // count 1. The work grows as 2^n in the number of guesses, and the TreeSet keeps the counts
      // unique and ascending.
      for (int mask = 0; mask < (1 << guesses.size()); mask++) {
        var world = new PublicWorldQuery(session, observer);
        for (int index = 0; index < guesses.size(); index++) {
          var guess = guesses.get(index);
          var correct = (mask & (1 << index)) != 0;
          // Comparing the role match with correct makes a guess marked wrong require that the
          // player not register as the guessed role.
          world.registration(guess.player(), identity -> identity.roleId().equals(guess.roleId()) == correct);
        }
        if (world.possible()) {
          counts.add(Integer.bitCount(mask));
        }
      }
      return counts.stream().map(InformationValue::integer).toList();
    };
  }

  /**
   * Keeps pairs of other players in which at least one member was alive before the night and could
   * have held an INSTIGATOR role before the night; members already dead before the night never
   * qualify a pair.
   */
  public static InformationDomain sagePairs(UUID observer) {
    return (session, request) -> InformationDomains.playerList(2, player -> !player.id().equals(observer)).candidates(session, request).stream()
      .filter(value -> value.players().stream()
        .filter(player -> aliveBeforeNight(session, player))
        .anyMatch(player -> new PublicWorldQuery(session, observer).roleBeforeNight(player, role -> role.archetype() == RoleArchetype.INSTIGATOR).possible()))
      .toList();
  }

  // Undoes this round's night deaths and revivals to get the player's state before the night.
  static boolean aliveBeforeNight(GameSession session, UUID player) {
    // Starts from the current alive flag and walks the ledger newest first, so the oldest fact of
    // the night is applied last and decides the result. For example, a player who died and was
    // then revived in the same night is first set to false by the revival and then to true by the
    // death, so the result is alive.
    var alive = session.player(player).alive();
    for (var fact : session.ledger().timeline().reversed()) {
      // Facts from other rounds and from phases other than NIGHT_RESOLUTION are ignored, so day
      // deaths do not change the answer.
      if (fact.context().round() != session.round() || fact.context().phase() != MatchPhase.NIGHT_RESOLUTION) {
        continue;
      }
      if (fact.value() instanceof DeathRecord death && death.victim().equals(player)) {
        alive = true;
      }
      if (fact.value() instanceof RevivalRecord revival && revival.target().equals(player)) {
        alive = false;
      }
    }
    return alive;
  }

  public static InformationDomain steward(UUID observer) {
    return (session, request) -> session.playersBySeat().stream()
      .filter(player -> !player.id().equals(observer))
      .filter(player -> new PublicWorldQuery(session, observer).registration(player.id(), identity -> identity.team() == Team.GOOD).possible())
      .map(player -> InformationValue.player(player.id())).toList();
  }

  /**
   * Both members of a pair are constrained on the same query, so the pair is kept only when the
   * two can be non-INSTIGATOR at the same time, not merely each on its own.
   */
  public static InformationDomain knight(UUID observer) {
    return (session, request) -> InformationDomains.playerList(2, player -> !player.id().equals(observer)).candidates(session, request).stream()
      .filter(value -> {
        var world = new PublicWorldQuery(session, observer);
        value.players().forEach(player -> world.registration(player, identity -> identity.archetype() != RoleArchetype.INSTIGATOR));
        return world.possible();
      })
      .toList();
  }

  /**
   * Each member of a triple is tried in turn as the single BAD one, with the other two GOOD in the
   * same world. For triple A, B, C the tests are A bad, then B bad, then C bad, and anyMatch stops
   * at the first consistent one.
   */
  public static InformationDomain noble(UUID observer) {
    return (session, request) -> InformationDomains.playerList(3, player -> !player.id().equals(observer)).candidates(session, request).stream()
      .filter(value -> value.players().stream().anyMatch(evil -> {
        var world = new PublicWorldQuery(session, observer);
        value.players().forEach(player -> world.registration(player, identity -> identity.team() == (player.equals(evil) ? Team.BAD : Team.GOOD)));
        return world.possible();
      })).toList();
  }

  /**
   * This constrains the player's role through role(...) rather than registration, and only players
   * accepted by eligible are tested, in seat order.
   */
  public static InformationDomain possibleRoleHolder(UUID observer, String roleId, Predicate<GamePlayer> eligible) {
    return (session, request) -> session.playersBySeat().stream()
      .filter(eligible)
      .filter(player -> new PublicWorldQuery(session, observer).role(player.id(), role -> role.id().equals(roleId)).possible())
      .map(player -> InformationValue.player(player.id())).toList();
  }

  public static InformationDomain possibleGoodRegistrationClaim(UUID observer) {
    return (session, request) -> {
      List<InformationValue> values = new ArrayList<>();
      // Only roles whose definition is on team GOOD are tried, and the registration predicate also
      // demands team GOOD, so a player yields one value per good role it could register as. Output
      // is ordered by seat and then by role id.
      var goodRoles = session.possibleRoleIds().stream().sorted().map(session.content()::role)
        .filter(role -> role.team() == Team.GOOD).toList();
      for (var player : session.playersBySeat()) {
        if (player.id().equals(observer)) {
          continue;
        }
        for (var role : goodRoles) {
          if (new PublicWorldQuery(session, observer).registration(player.id(),
              identity -> identity.team() == Team.GOOD && identity.roleId().equals(role.id())).possible()) {
            values.add(InformationValue.playerRoles(List.of(new PlayerRoleValue(player.id(), role.id()))));
          }
        }
      }
      return List.copyOf(values);
    };
  }

  public static InformationDomain candidateRole(UUID observer, RoleArchetype archetype) {
    return (session, request) -> {
      List<InformationValue> values = new ArrayList<>();
      var players = session.playersBySeat().stream().map(GamePlayer::id).filter(player -> !player.equals(observer)).toList();
      // A single query constrains every other player at once, so the no-match value is offered
      // only when all of them can jointly fail to register as the archetype.
      var noMatch = new PublicWorldQuery(session, observer);
      players.forEach(player -> noMatch.registration(player, identity -> identity.archetype() != archetype));
      if (noMatch.possible()) {
        values.add(InformationValue.candidateNoMatch());
      }
      var roles = session.possibleRoleIds().stream().sorted().map(session.content()::role)
        .filter(role -> role.archetype() == archetype).toList();
      for (var role : roles) {
        // Indexes run with second greater than first, so each unordered pair of other players is
        // tested once, in seat order, for every role of the archetype.
        for (int first = 0; first < players.size(); first++) {
          for (int second = first + 1; second < players.size(); second++) {
            var pair = List.of(players.get(first), players.get(second));
            if (new PublicWorldQuery(session, observer).someRegistration(pair, identity -> identity.roleId().equals(role.id())).possible()) {
              values.add(InformationValue.candidateRole(pair, role.id()));
            }
          }
        }
      }
      return List.copyOf(values);
    };
  }

  public static InformationDomain dreamerPair(UUID observer, UUID target) {
    // Starts from the generic pair candidates and keeps those whose role ids include a role the
    // target could register as.
    return (session, request) -> InformationDomains.dreamerPair().candidates(session, request).stream()
      .filter(value -> new PublicWorldQuery(session, observer)
        .registration(target, identity -> value.roleIds().contains(identity.roleId())).possible())
      .toList();
  }

  public static InformationDomain lookoutTriples(UUID observer, UUID target) {
    return (session, request) -> {
      // The target's possible roles are computed once into a set, so each triple only needs a
      // membership test; a triple is kept when any of its roles is in that set.
      var possibleRoles = session.possibleRoleIds().stream()
        .filter(id -> new PublicWorldQuery(session, observer)
          .role(target, role -> role.id().equals(id)).possible())
        .collect(Collectors.toSet());
      return InformationDomains.lookoutTriples().candidates(session, request).stream()
        .filter(value -> value.roleIds().stream().anyMatch(possibleRoles::contains))
        .toList();
    };
  }
}
