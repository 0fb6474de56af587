/*
 * Builds information domains for yes/no answers by asking whether each answer could hold in some
 * world consistent with what the observer can publicly know. Each domain creates PublicWorldQuery
 * objects, adds role or registration conditions for players, and reads possible(). It then passes
 * the no flag and the yes flag, in that order, to InformationDomains.booleans. aliveAt separately
 * replays the ledger timeline to find whether a player was alive at a given point.
 */
package net.dornerex.veiled.game.information;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.RevivalRecord;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;

public final class PublicBooleanDomains {
	private PublicBooleanDomains() {
	}

	/**
	 * A player together with the alive state under which the registration is checked.
	 */
	public record HistoricalSubject(UUID player, boolean alive) {
	}

	public static InformationDomain anyRegistration(
			UUID observer,
			List<HistoricalSubject> subjects,
			RoleArchetype archetype) {
		// No needs all subjects to avoid the archetype in one shared world. Yes needs just one
		// subject that can register as the archetype, and each subject is tried in a fresh world.
		return (session, request) -> {
			PublicWorldQuery no = new PublicWorldQuery(session, observer);
			// The value each registration call returns is discarded; possible() is later read from
			// this same query object.
			subjects.forEach(subject -> no.registration(
					subject.player(),
					subject.alive(),
					identity -> identity.archetype() != archetype));
			boolean yes = subjects.stream().anyMatch(subject -> new PublicWorldQuery(session, observer).registration(
					subject.player(),
					subject.alive(),
					identity -> identity.archetype() == archetype).possible());
			return InformationDomains.booleans(no.possible(), yes).candidates(session, request);
		};
	}

	/**
	 * Later facts in timeline order override earlier ones, and a player with no death fact counts
	 * as alive. Facts after the given round and tick are skipped, but a fact at exactly that tick
	 * still counts. Example: a death at round 2 tick 5 and a revival at round 3 tick 1 give false
	 * for round 3 tick 0 and true for round 3 tick 1.
	 */
	public static boolean aliveAt(
			GameSession session,
			UUID player,
			int round,
			long tick) {
		boolean alive = true;
		for (RecordedFact<?> fact : session.ledger().timeline()) {
			var context = fact.context();
			if (context.round() > round || (context.round() == round && context.tick() > tick)) {
				continue;
			}
			if (fact.value() instanceof DeathRecord death && death.victim().equals(player)) {
				alive = false;
			}
			if (fact.value() instanceof RevivalRecord revival && revival.target().equals(player)) {
				alive = true;
			}
		}
		return alive;
	}

	public static InformationDomain sameTeam(UUID observer, UUID first, UUID second) {
		return (session, request) -> {
			boolean same = false;
			boolean different = false;
			// Tries every ordered pair of teams with one fresh query per pair, so the work grows
			// with the square of the number of teams.
			for (Team firstTeam : Team.values()) {
				for (Team secondTeam : Team.values()) {
					boolean possible = new PublicWorldQuery(session, observer)
							.registration(first, identity -> identity.team() == firstTeam)
							.registration(second, identity -> identity.team() == secondTeam)
							.possible();
					if (firstTeam == secondTeam) {
						same |= possible;
					} else {
						different |= possible;
					}
				}
			}
			return InformationDomains.booleans(different, same).candidates(session, request);
		};
	}

	public static InformationDomain fortuneTeller(UUID observer, List<UUID> targets) {
		return (session, request) -> {
			// Yes is possible when some target can register as INSTIGATOR or can hold a good-team
			// role.
			boolean yes = targets.stream().anyMatch(target ->
					new PublicWorldQuery(session, observer)
							.registration(target, identity -> identity.archetype() == RoleArchetype.INSTIGATOR)
							.possible()
							|| new PublicWorldQuery(session, observer)
							.role(target, role -> role.team() == Team.GOOD)
							.possible());
			boolean no = false;
			// No is possible when some third player, neither the observer nor a target, can be
			// good while no target registers as INSTIGATOR.
			for (GamePlayer player : session.playersBySeat()) {
				if (player.id().equals(observer) || targets.contains(player.id())) {
					continue;
				}
				PublicWorldQuery world = new PublicWorldQuery(session, observer)
						.role(player.id(), role -> role.team() == Team.GOOD);
				targets.forEach(target -> world.registration(
						target,
						identity -> identity.archetype() != RoleArchetype.INSTIGATOR));
				no |= world.possible();
			}
			// A second way to reach no: every player except the observer holds a non-good role and
			// no target registers as INSTIGATOR.
			PublicWorldQuery noRedHerring = new PublicWorldQuery(session, observer);
			session.playersBySeat().stream()
					.filter(other -> !other.id().equals(observer))
					.forEach(other -> noRedHerring.role(other.id(), role -> role.team() != Team.GOOD));
			targets.forEach(target -> noRedHerring.registration(
					target,
					identity -> identity.archetype() != RoleArchetype.INSTIGATOR));
			return InformationDomains.booleans(no || noRedHerring.possible(), yes).candidates(session, request);
		};
	}

	public static InformationDomain nearestEvilDirection(UUID observer) {
		return (session, request) -> InformationDomains.booleans(
				directionPossible(session, observer, false),
				directionPossible(session, observer, true)).candidates(session, request);
	}

	/**
	 * Tests each non-observer in turn as the nearest bad player in the chosen direction. The
	 * counter-clockwise distance is seats minus the clockwise distance, so with 6 seats a
	 * clockwise distance of 2 becomes 4.
	 */
	private static boolean directionPossible(GameSession session, UUID observer, boolean clockwise) {
		int seats = session.players().size();
		for (GamePlayer player : session.playersBySeat()) {
			if (player.id().equals(observer)) {
				continue;
			}
			int distance = session.seats().clockwiseDistance(observer, player.id());
			if (!clockwise) {
				distance = seats - distance;
			}
			PublicWorldQuery world = new PublicWorldQuery(session, observer)
					.registration(player.id(), identity -> identity.team() == Team.BAD);
			// Anyone strictly closer than the candidate in either direction must not register as bad.
			for (GamePlayer other : session.playersBySeat()) {
				if (other.id().equals(observer)) {
					continue;
				}
				int otherClockwise = session.seats().clockwiseDistance(observer, other.id());
				int sameDirection = clockwise ? otherClockwise : seats - otherClockwise;
				int oppositeDirection = clockwise ? seats - otherClockwise : otherClockwise;
				// Ties do not count as closer. With 6 seats and a candidate 2 seats clockwise, a
				// player 4 clockwise (2 the other way) is skipped, while a player 5 clockwise (1
				// the other way) must not be bad. The candidate itself also gets the not-bad
				// condition when it sits nearer in the other direction.
				if (sameDirection >= distance && oppositeDirection >= distance) {
					continue;
				}
				world.registration(other.id(), identity -> identity.team() != Team.BAD);
			}
			// One workable candidate is enough to make this direction possible.
			if (world.possible()) {
				return true;
			}
		}
		return false;
	}
}
