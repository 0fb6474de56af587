/*
 * Builds resumable information domains whose yes/no or direction answers come only from public
 * evidence. Each factory captures the observer's public world and wraps it with its arguments in
 * an inputs record. Enumeration runs two budgeted PublicWorldQuery searches, one asking whether
 * the false answer is consistent and one asking whether the true answer is. booleans turns the two
 * flags into the value list. eventId and aliveBeforeEvent let callers place a subject on the
 * ledger timeline before building a HistoricalSubject.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.life.RevivalRecord;
import net.dornerex.veiled.game.history.meeting.VoteLockedRecord;
import net.dornerex.veiled.game.history.meeting.VoteRecord;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.knowledge.information.search.DomainSearch;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Public-evidence-only inputs for boolean observation domains. */
public final class PublicBooleanDomains {
    private PublicBooleanDomains() { }

    /** A player's alive or dead state as of a recorded fact. */
    public record HistoricalSubject(UUID player, boolean alive, long factId) {
        /**
         * Uses Long.MAX_VALUE as the fact id when the caller names no specific fact.
         */
        public HistoricalSubject(UUID player, boolean alive) { this(player, alive, Long.MAX_VALUE); }
    }

    public static long eventId(GameSession session, Object event) {
        // Matches the event object by identity. For a VoteRecord it also matches the
        // VoteLockedRecord with the same round, nomination id and voter. The first match in
        // timeline order wins, and orElseThrow throws NoSuchElementException when nothing matches.
        return session.ledger().timeline().stream().filter(fact -> fact.value() == event
                        || event instanceof VoteRecord recorded && fact.context().round() == recorded.round()
                        && fact.value() instanceof VoteLockedRecord locked
                        && locked.nominationId() == recorded.nominationId() && locked.voter().equals(recorded.voter()))
                .mapToLong(RecordedFact::id).findFirst().orElseThrow();
    }

    /** Exact yes/no possibility that any historical subject registers with the archetype. */
    public static InformationDomain anyRegistration(
            UUID observer, List<HistoricalSubject> subjects, RoleArchetype archetype) {
        List<HistoricalSubject> captured = List.copyOf(subjects);
        // The subjects' distinct fact ids are handed to the world capture along with the observer.
        Set<Long> facts = captured.stream().map(HistoricalSubject::factId).collect(Collectors.toSet());
        return InputInformationDomain.resumable((session, request) -> PublicWorldQuery.beginCapture(
                        session, observer, facts)
                .map(world -> new AnyRegistrationInputs(world, captured, archetype)));
    }

    record AnyRegistrationInputs(
            PublicWorldQuery.Inputs world,
            List<HistoricalSubject> subjects,
            RoleArchetype archetype
    ) implements DomainInputs {
        AnyRegistrationInputs { subjects = List.copyOf(subjects); }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // A no answer needs one world where every subject fails the archetype at the same
            // time, so all constraints go into a single query. A yes answer needs only one subject
            // to match, so each subject gets its own query and any success is enough.
            PublicWorldQuery no = new PublicWorldQuery(world);
            subjects.forEach(subject -> no.registrationAt(subject.player(), subject.alive(), subject.factId(),
                    identity -> identity.archetype() != archetype));
            ExactWork<Boolean> yes = DomainSearch.any(subjects.iterator(), subject -> new PublicWorldQuery(world)
                    .registrationAt(subject.player(), subject.alive(), subject.factId(),
                            identity -> identity.archetype() == archetype).beginWork());
            // The no search runs to completion before the yes search starts.
            return no.beginWork().then(falsePossible -> yes.map(
                    truePossible -> booleans(falsePossible, truePossible)));
        }
    }

    /**
     * Values are ordered false then true, so both possible gives [no, yes]. If neither is
     * possible, an exception is thrown.
     */
    private static List<InformationValue> booleans(boolean falsePossible, boolean truePossible) {
        ArrayList<InformationValue> values = new ArrayList<>();
        if (falsePossible) values.add(InformationValue.yesNo(false));
        if (truePossible) values.add(InformationValue.yesNo(true));
        if (values.isEmpty()) throw new IllegalArgumentException("Information domain cannot be empty");
        return List.copyOf(values);
    }

    /** Replays deaths and revivals before the supplied public event. */
    public static boolean aliveBeforeEvent(GameSession session, UUID player, long eventId) {
        // Starts from alive and replays the timeline in order, so a death followed by a revival
        // leaves the player alive. The break at the first id at or past eventId assumes ascending
        // id order and excludes the event itself.
        boolean alive = true;
        for (RecordedFact<?> fact : session.ledger().timeline()) {
            if (fact.id() >= eventId) break;
            if (fact.value() instanceof DeathRecord death && death.victim().equals(player)) alive = false;
            if (fact.value() instanceof RevivalRecord revival && revival.target().equals(player)) alive = true;
        }
        return alive;
    }

    /** Exact possibility that two players register on the same or on different teams. */
    public static InformationDomain sameTeam(UUID observer, UUID first, UUID second) {
        return InputInformationDomain.resumable((session, request) -> PublicWorldQuery.beginCapture(
                        session, observer, Set.of())
                .map(world -> new SameTeamInputs(world, first, second)));
    }

    record SameTeamInputs(
            PublicWorldQuery.Inputs world,
            UUID first,
            UUID second
    ) implements DomainInputs {
        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // Different teams feed the false flag and the same team feeds the true flag, so yes
            // means the two players may share a team.
            return teams(false).then(different -> teams(true).map(same -> booleans(different, same)));
        }

        private ExactWork<Boolean> teams(boolean same) {
            // Forms every ordered pair of team values and keeps those whose sameness matches. With
            // GOOD and BAD, same gives (GOOD,GOOD) and (BAD,BAD), and different gives (GOOD,BAD)
            // and (BAD,GOOD).
            Iterator<TeamPair> pairs = Arrays.stream(Team.values()).flatMap(left ->
                            Arrays.stream(Team.values()).map(right -> new TeamPair(left, right)))
                    .filter(pair -> (pair.first() == pair.second()) == same).iterator();
            return DomainSearch.any(pairs, pair -> new PublicWorldQuery(world)
                    .registration(first, identity -> identity.team() == pair.first())
                    .registration(second, identity -> identity.team() == pair.second())
                    .beginWork());
        }
    }

    /** Exact yes/no possibility for a Fortune Teller reading of the targets. */
    public static InformationDomain fortuneTeller(UUID observer, List<UUID> targets) {
        // Copies the targets before capture, so the later world capture and the inputs record see
        // the list as it was passed.
        List<UUID> pair = List.copyOf(targets);
        return InputInformationDomain.resumable((session, request) -> PublicWorldQuery.beginCapture(
                        session, observer, Set.of())
                .map(world -> new FortuneTellerInputs(world, observer, pair)));
    }

    record FortuneTellerInputs(
            PublicWorldQuery.Inputs world,
            UUID observer,
            List<UUID> targets
    ) implements DomainInputs {
        FortuneTellerInputs { targets = List.copyOf(targets); }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // Yes is possible when some target could register as the INSTIGATOR archetype. Failing
            // that, yes is possible when the target could hold a GOOD role. The role query runs
            // only when the registration query found no instigator.
            ExactWork<Boolean> yes = DomainSearch.any(targets.iterator(), target ->
                    new PublicWorldQuery(world).registration(target,
                            identity -> identity.archetype() == RoleArchetype.INSTIGATOR).beginWork()
                            .then(instigator -> instigator ? ExactWork.completed(true)
                                    : new PublicWorldQuery(world).role(target, role -> role.team() == Team.GOOD).beginWork()));
            // Candidates here are every seat except the observer and the targets.
            Iterator<UUID> redHerrings = world.seats().stream().filter(player -> !player.equals(observer)
                    && !targets.contains(player)).iterator();
            // No is possible if one such player can hold a GOOD role while no target registers as
            // INSTIGATOR.
            ExactWork<Boolean> no = DomainSearch.any(redHerrings, player -> {
                PublicWorldQuery query = new PublicWorldQuery(world).role(player, role -> role.team() == Team.GOOD);
                targets.forEach(target -> query.registration(target,
                        identity -> identity.archetype() != RoleArchetype.INSTIGATOR));
                return query.beginWork();
            }).then(found -> {
                if (found) return ExactWork.completed(true);
                // Fallback world for no: every non-observer seat avoids GOOD roles, and again no
                // target registers as INSTIGATOR.
                PublicWorldQuery noRedHerring = new PublicWorldQuery(world);
                world.seats().stream().filter(player -> !player.equals(observer))
                        .forEach(player -> noRedHerring.role(player, role -> role.team() != Team.GOOD));
                targets.forEach(target -> noRedHerring.registration(target,
                        identity -> identity.archetype() != RoleArchetype.INSTIGATOR));
                return noRedHerring.beginWork();
            });
            // The yes search completes before the no search starts.
            return yes.then(truePossible -> no.map(falsePossible -> booleans(falsePossible, truePossible)));
        }
    }

    /** Exact clockwise or counterclockwise nearest-Evil direction possibility. */
    public static InformationDomain nearestEvilDirection(UUID observer) {
        return InputInformationDomain.resumable((session, request) -> {
            // Records the clockwise distance from the observer to each other player in seat order.
            // The LinkedHashMap keeps that order for the searches below.
            LinkedHashMap<UUID, Integer> clockwise = new LinkedHashMap<>();
            for (GamePlayer player : session.playersBySeat()) {
                if (!player.id().equals(observer)) {
                    clockwise.put(player.id(), session.seats().clockwiseDistance(observer, player.id()));
                }
            }
            // The player count converts a clockwise distance d into a counterclockwise distance of
            // seats - d.
            int seats = session.players().size();
            return PublicWorldQuery.beginCapture(session, observer, Set.of())
                    .map(world -> new NearestEvilInputs(world, clockwise, seats));
        });
    }

    record NearestEvilInputs(
            PublicWorldQuery.Inputs world,
            Map<UUID, Integer> clockwise,
            int seats
    ) implements DomainInputs {
        NearestEvilInputs { clockwise = Collections.unmodifiableMap(new LinkedHashMap<>(clockwise)); }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // The counterclockwise result feeds the false flag and the clockwise result feeds the
            // true flag.
            return direction(false).then(counter -> direction(true).map(forward -> booleans(counter, forward)));
        }

        private ExactWork<Boolean> direction(boolean forward) {
            return DomainSearch.any(clockwise.keySet().iterator(), player -> {
                // For example, with 7 seats a clockwise distance of 2 gives a counterclockwise
                // distance of 5.
                int distance = forward ? clockwise.get(player) : seats - clockwise.get(player);
                PublicWorldQuery query = new PublicWorldQuery(world)
                        .registration(player, identity -> identity.team() == Team.BAD);
                clockwise.forEach((other, otherClockwise) -> {
                    int sameDirection = forward ? otherClockwise : seats - otherClockwise;
                    int oppositeDirection = forward ? seats - otherClockwise : otherClockwise;
                    // Any player strictly nearer than the candidate in either direction must not
                    // register BAD. With 7 seats and a candidate 2 clockwise, a player 6 clockwise
                    // is 1 counterclockwise, so that player is constrained. Players at an equal
                    // distance are left free. The candidate also meets this loop, and when it is
                    // nearer in the opposite direction it gets a not-BAD constraint next to its
                    // BAD one.
                    if (sameDirection < distance || oppositeDirection < distance) {
                        query.registration(other, identity -> identity.team() != Team.BAD);
                    }
                });
                return query.beginWork();
            });
        }
    }
}
