/*
 * Builds, for each kind of role information, the list of values that could be true from one
 * observer's public point of view. Each public factory returns an
 * InputInformationDomain.resumable. Given a session and an optional request, its lambda reads what
 * it needs from the session and captures a PublicWorldQuery snapshot for the observer into a
 * DomainInputs record. That record's beginEnumeration then feeds candidates through DomainSearch,
 * testing each one with a fresh PublicWorldQuery over the captured world and mapping the kept ones
 * to InformationValues, all as budgeted ExactWork. The shown records hold no session, so
 * enumeration depends only on the captured state. Two helpers work out who was alive before a
 * night: one as a budgeted scan and one as a direct timeline walk.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.LongStream;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.synergy.RoleCapabilities;
import net.dornerex.veiled.game.content.role.synergy.RoleCapability;
import net.dornerex.veiled.game.history.RecordedFact;
import net.dornerex.veiled.game.history.life.RevivalRecord;
import net.dornerex.veiled.game.knowledge.information.publicmodel.CandidateRoles;
import net.dornerex.veiled.game.knowledge.information.publicmodel.HistoryPrefix;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.knowledge.information.search.DomainSearch;
import net.dornerex.veiled.game.knowledge.information.search.PlayerCombinations;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.PlayerRoleValue;
import net.dornerex.veiled.game.mechanics.ability.target.PlayerRoleGuess;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class PublicInformationDomains {
    private PublicInformationDomains() {
    }

    /**
     * Lists the roles the subject could register as, given whether it is checked as alive. The
     * candidate role ids are read from the session when the inputs are captured, not when they are
     * enumerated.
     */
    public static InformationDomain possibleRegisteredRole(
        UUID observer,
        UUID subject,
        boolean alive
    ) {
        return InputInformationDomain.resumable((session, request) -> {
            List<String> roles = CandidateRoles.ids(session);
            return PublicWorldQuery.beginCapture(session, observer, Set.of())
                .map(world -> new RegisteredRoleInputs(world, subject, alive, roles));
        });
    }

    /**
     * Each role id is tested on its own query, so a role is kept or dropped independently of every
     * other role.
     */
    record RegisteredRoleInputs(
        PublicWorldQuery.Inputs world,
        UUID subject,
        boolean alive,
        List<String> roles
    ) implements DomainInputs {
        /**
         * List.copyOf gives an unmodifiable copy, so later changes to the caller's list cannot
         * affect a search already in progress; a null element throws here.
         */
        RegisteredRoleInputs {
            roles = List.copyOf(roles);
        }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            return DomainSearch.filter(
                roles.iterator(),
                id -> new PublicWorldQuery(world).registration(
                    subject,
                    alive,
                    identity -> identity.roleId().equals(id)
                ).beginWork(),
                InformationValue::role
            );
        }
    }

    /**
     * Lists the possible numbers of correct guesses among the given player/role guesses, as sorted
     * distinct integers.
     */
    public static InformationDomain jugglerCounts(
        UUID observer,
        List<PlayerRoleGuess> guesses
    ) {
        List<PlayerRoleGuess> captured = List.copyOf(guesses);
        // The masks run over 0 to 1L << size. At 63 guesses that shift reaches the sign bit and
        // produces a negative bound, and anything larger breaks further, so at most 62 guesses are
        // accepted.
        if (captured.size() >= Long.SIZE - 1) {
            throw new IllegalArgumentException("Too many Juggler guesses");
        }
        return InputInformationDomain.resumable((session, request) ->
            PublicWorldQuery.beginCapture(session, observer, Set.of())
                .map(world -> new JugglerInputs(world, captured)));
    }

    /**
     * Stores the world snapshot and its own copy of the guesses that jugglerCounts already
     * validated.
     */
    record JugglerInputs(PublicWorldQuery.Inputs world, List<PlayerRoleGuess> guesses)
        implements DomainInputs {
        JugglerInputs {
            guesses = List.copyOf(guesses);
        }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // Each bit of a mask marks whether the guess at that index is correct.
            PrimitiveIterator.OfLong masks = LongStream.range(
                0L,
                1L << guesses.size()
            ).iterator();
            // Every mask sets all guesses on one shared query, and its bitCount is the count
            // reported for it. With two guesses, masks 0 to 3 give counts 0, 1, 1 and 2; if only
            // masks 1 and 3 pass, the result after distinct and sorted is [1, 2].
            return DomainSearch.filter(masks, mask -> {
                PublicWorldQuery query = new PublicWorldQuery(world);
                for (int index = 0; index < guesses.size(); index++) {
                    PlayerRoleGuess guess = guesses.get(index);
                    // Bit index of the mask says whether guess index must be right. For mask 2
                    // (binary 10), guess 0 must be wrong and guess 1 right.
                    boolean correct = (mask & (1L << index)) != 0L;
                    // The returned query is ignored. Each call adds a condition to the same query,
                    // so one beginWork checks all guesses under a single assignment.
                    query.registration(
                        guess.player(),
                        identity -> identity.roleId()
                            .equals(guess.roleId()) == correct
                    );
                }
                return query.beginWork();
            }, Long::bitCount).map(counts -> counts.stream()
                .distinct()
                .sorted()
                .map(InformationValue::integer)
                .toList());
        }
    }

    /**
     * Lists pairs of other players in which at least one player, alive before tonight's night,
     * could have held a role able to kill at night.
     */
    public static InformationDomain sagePairs(UUID observer) {
        return InputInformationDomain.resumable((session, request) -> {
            // With no request there is no mechanical value, so presentPlayers receives null.
            InformationValue truth = request == null
                ? null
                : request.mechanicalValue();
            // The alive-before-night scan starts here, but it is only advanced after the world
            // capture finishes, because of the then chaining.
            ExactWork<Set<UUID>> alive = beginAliveBeforeNight(
                session,
                session.round()
            );
            return PublicWorldQuery.beginCapture(session, observer, Set.of())
                .then(world -> alive.map(living -> new SageInputs(
                    world,
                    others(world, observer),
                    living,
                    truth
                )));
        });
    }

    /**
     * Holds the eligible players, the set alive before the night, and the mechanical value passed
     * on to presentPlayers.
     */
    record SageInputs(
        PublicWorldQuery.Inputs world,
        List<UUID> eligible,
        Set<UUID> aliveBeforeNight,
        InformationValue mechanicalValue
    ) implements DomainInputs {
        SageInputs {
            eligible = InformationDomains.requirePlayers(eligible, 2);
            aliveBeforeNight = Set.copyOf(aliveBeforeNight);
        }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // Pair members who were not alive before the night are filtered out before the
            // any-check, so only they cannot make a pair qualify as the killer.
            return DomainSearch.filter(
                new PlayerCombinations(eligible, 2),
                pair -> DomainSearch.any(
                    pair.stream()
                        .filter(aliveBeforeNight::contains)
                        .iterator(),
                    player -> new PublicWorldQuery(world).roleBeforeNight(
                        player,
                        role -> RoleCapabilities.has(
                            role,
                            world.content(),
                            RoleCapability.INSTIGATOR_NIGHT_KILL
                        )
                    ).beginWork()
                ),
                pair -> InformationDomains.presentPlayers(
                    pair,
                    mechanicalValue
                )
            );
        }
    }

    /**
     * Returns the seats in their captured order, without the observer. Several domains use this as
     * their candidate players.
     */
    private static List<UUID> others(
        PublicWorldQuery.Inputs world,
        UUID observer
    ) {
        return world.seats().stream()
            .filter(id -> !id.equals(observer))
            .toList();
    }

    /**
     * Computes who was alive just before the night of selectedRound as resumable work. Facts from
     * that round's night resolution or any later round decide a player: a death means they were
     * alive, a revival means they were dead. Players with no such fact keep their current state.
     */
    public static ExactWork<Set<UUID>> beginAliveBeforeNight(
        GameSession session,
        int selectedRound
    ) {
        HistoryPrefix history = new HistoryPrefix(session.ledger());
        // Current life states are taken in seat order when the work is created, not when it
        // finishes.
        LinkedHashMap<UUID, Boolean> current = new LinkedHashMap<>();
        session.playersBySeat().forEach(
            player -> current.put(player.id(), player.alive())
        );
        return new ExactWork<>() {
            // The first qualifying fact the visit reports for a player decides that player, and
            // putIfAbsent ignores any later fact.
            private final Map<UUID, Boolean> decided = new HashMap<>();
            private Set<UUID> result;

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                // Once a result exists, further advance calls return at once and do not touch the
                // history again.
                if (result != null) {
                    return true;
                }
                // advance returns false while the visit reports that it has not finished within
                // the budget. The result is built only after a complete scan.
                boolean scanned = history.visit(budget, fact -> {
                    // Skips facts from before selectedRound and facts from selectedRound outside
                    // NIGHT_RESOLUTION. With round 3 selected, a round 3 day death is skipped, but
                    // a round 4 day death counts.
                    if (fact.context().round() < selectedRound || (
                        fact.context().round() == selectedRound &&
                            fact.context().phase() != MatchPhase.NIGHT_RESOLUTION
                    )) {
                        return;
                    }
                    // A player who died after the cut-off must have been alive before it.
                    if (fact.value() instanceof DeathRecord death) {
                        decided.putIfAbsent(death.victim(), true);
                    }
                    if (fact.value() instanceof RevivalRecord revival) {
                        decided.putIfAbsent(revival.target(), false);
                    }
                });
                if (!scanned) {
                    return false;
                }
                // Players with no decided fact fall back to their current alive flag.
                LinkedHashSet<UUID> living = new LinkedHashSet<>();
                current.forEach((player, alive) -> {
                    if (decided.getOrDefault(player, alive)) {
                        living.add(player);
                    }
                });
                result = Set.copyOf(living);
                return true;
            }

            @Override
            public Set<UUID> completedValue() {
                // Calling completedValue before advance has returned true is an error.
                if (result == null) {
                    throw new IllegalStateException(
                        "Life capture is incomplete"
                    );
                }
                return result;
            }
        };
    }

    /**
     * Uses the session's current round as the selected round.
     */
    public static boolean aliveBeforeNight(GameSession session, UUID player) {
        return aliveBeforeNight(session, player, session.round());
    }

    /**
     * Walks the timeline from newest to oldest, overwriting the state each time, so the oldest
     * qualifying fact wins. Example with round 2 selected: a death in round 2's night and a
     * revival in round 3 are seen revival first (false), then death (true), so the answer is true.
     */
    public static boolean aliveBeforeNight(
        GameSession session,
        UUID player,
        int selectedRound
    ) {
        boolean alive = session.player(player).alive();
        // Uses the same round and phase cut-off as the budgeted scan.
        for (RecordedFact<?> fact : session.ledger().timeline().reversed()) {
            if (fact.context().round() < selectedRound || (
                fact.context().round() == selectedRound &&
                    fact.context().phase() != MatchPhase.NIGHT_RESOLUTION
            )) {
                continue;
            }
            if (fact.value() instanceof DeathRecord death
                && death.victim().equals(player)) {
                alive = true;
            }
            if (fact.value() instanceof RevivalRecord revival
                && revival.target().equals(player)) {
                alive = false;
            }
        }
        return alive;
    }

    /**
     * Lists the other players who could register as good.
     */
    public static InformationDomain steward(UUID observer) {
        return InputInformationDomain.resumable((session, request) ->
            PublicWorldQuery.beginCapture(session, observer, Set.of())
                .map(world -> new StewardInputs(
                    world,
                    others(world, observer)
                )));
    }

    record StewardInputs(PublicWorldQuery.Inputs world, List<UUID> eligible)
        implements DomainInputs {
        StewardInputs {
            eligible = List.copyOf(eligible);
        }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // Each player is checked alone for a good-team registration and, if kept, is reported
            // as a player value.
            return DomainSearch.filter(
                eligible.iterator(),
                player -> new PublicWorldQuery(world).registration(
                    player,
                    identity -> identity.team() == Team.GOOD
                ).beginWork(),
                InformationValue::player
            );
        }
    }

    /**
     * Lists pairs of other players in which neither could register as an instigator, and passes on
     * the request's mechanical value.
     */
    public static InformationDomain knight(UUID observer) {
        return withTruth(
            observer,
            (world, truth) -> new KnightInputs(
                world,
                others(world, observer),
                truth
            )
        );
    }

    /**
     * Shares the capture step for domains whose inputs need both the world snapshot and the
     * request's mechanical value, which is null when there is no request.
     */
    private static InformationDomain withTruth(
        UUID observer,
        BiFunction<PublicWorldQuery.Inputs, InformationValue, DomainInputs> inputs
    ) {
        return InputInformationDomain.resumable((session, request) -> {
            InformationValue truth = request == null
                ? null
                : request.mechanicalValue();
            return PublicWorldQuery.beginCapture(session, observer, Set.of())
                .map(world -> inputs.apply(world, truth));
        });
    }

    /**
     * Needs the eligible players checked through requirePlayers with two, the size of every pair
     * this record enumerates.
     */
    record KnightInputs(
        PublicWorldQuery.Inputs world,
        List<UUID> eligible,
        InformationValue mechanicalValue
    ) implements DomainInputs {
        KnightInputs {
            eligible = InformationDomains.requirePlayers(eligible, 2);
        }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // Each pair is a two-player combination of the eligible list.
            return DomainSearch.filter(
                new PlayerCombinations(eligible, 2),
                pair -> {
                    PublicWorldQuery query = new PublicWorldQuery(world);
                    // Both conditions go on one query, so the pair passes only when its two
                    // players can meet them together.
                    pair.forEach(player -> query.registration(
                        player,
                        identity -> identity.archetype()
                            != RoleArchetype.INSTIGATOR
                    ));
                    return query.beginWork();
                },
                pair -> InformationDomains.presentPlayers(
                    pair,
                    mechanicalValue
                )
            );
        }
    }

    /**
     * Builds NobleInputs from the other players and the request's mechanical value, using the same
     * capture as knight.
     */
    public static InformationDomain noble(UUID observer) {
        return withTruth(
            observer,
            (world, truth) -> new NobleInputs(
                world,
                others(world, observer),
                truth
            )
        );
    }

    /**
     * Lists the players who could actually hold roleId, limited to those the predicate accepts.
     */
    public static InformationDomain possibleRoleHolder(
        UUID observer,
        String roleId,
        Predicate<GamePlayer> eligible
    ) {
        return InputInformationDomain.resumable((session, request) -> {
            // The predicate is applied to the session's players in seat order at capture time, so
            // the observer is excluded only if the predicate rejects them.
            List<UUID> players = session.playersBySeat().stream()
                .filter(eligible)
                .map(GamePlayer::id)
                .toList();
            return PublicWorldQuery.beginCapture(session, observer, Set.of())
                .map(world -> new RoleHolderInputs(world, roleId, players));
        });
    }

    /**
     * Unlike the registration-based domains, this record tests the role itself through query.role.
     */
    record RoleHolderInputs(
        PublicWorldQuery.Inputs world,
        String roleId,
        List<UUID> eligible
    ) implements DomainInputs {
        RoleHolderInputs {
            eligible = List.copyOf(eligible);
        }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // Players who pass are reported as player values in the eligible order.
            return DomainSearch.filter(
                eligible.iterator(),
                player -> new PublicWorldQuery(world).role(
                    player,
                    role -> role.id().equals(roleId)
                ).beginWork(),
                InformationValue::player
            );
        }
    }

    /**
     * Lists every (other player, good role) pair where that player could register as good with
     * exactly that role.
     */
    public static InformationDomain possibleGoodRegistrationClaim(
        UUID observer
    ) {
        return InputInformationDomain.resumable((session, request) -> {
            // Good role ids are sorted before filtering, so the claims come out in a fixed order.
            List<String> goodRoles = session.possibleRoleIds().stream()
                .sorted()
                .filter(id -> session.content().role(id).team() == Team.GOOD)
                .toList();
            return PublicWorldQuery.beginCapture(session, observer, Set.of())
                .map(world -> new GoodClaimInputs(
                    world,
                    others(world, observer),
                    goodRoles
                ));
        });
    }

    record GoodClaimInputs(
        PublicWorldQuery.Inputs world,
        List<UUID> players,
        List<String> goodRoles
    ) implements DomainInputs {
        GoodClaimInputs {
            players = List.copyOf(players);
            goodRoles = List.copyOf(goodRoles);
        }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // The claims are the full cross product, ordered by player and then by role: three
            // players and four good roles give twelve claims.
            Iterator<PlayerRoleValue> claims = players.stream()
                .flatMap(player -> goodRoles.stream()
                    .map(role -> new PlayerRoleValue(player, role)))
                .iterator();
            // Each kept claim becomes a one-element playerRoles value.
            return DomainSearch.filter(
                claims,
                claim -> new PublicWorldQuery(world).registration(
                    claim.player(),
                    identity -> identity.team() == Team.GOOD &&
                        identity.roleId().equals(claim.roleId())
                ).beginWork(),
                claim -> InformationValue.playerRoles(List.of(claim))
            );
        }
    }

    /**
     * Lists the options for an archetype clue: whether no other player could register as that
     * archetype, plus every (pair, role of that archetype) where someone in the pair could
     * register as the role.
     */
    public static InformationDomain candidateRole(
        UUID observer,
        RoleArchetype archetype
    ) {
        return InputInformationDomain.resumable((session, request) -> {
            List<String> roles = session.possibleRoleIds().stream()
                .sorted()
                .filter(id -> session.content().role(id).archetype()
                    == archetype)
                .toList();
            return PublicWorldQuery.beginCapture(session, observer, Set.of())
                .map(world -> new CandidateRoleInputs(
                    world,
                    others(world, observer),
                    archetype,
                    roles
                ));
        });
    }

    record CandidateRoleInputs(
        PublicWorldQuery.Inputs world,
        List<UUID> players,
        RoleArchetype archetype,
        List<String> roles
    ) implements DomainInputs {
        CandidateRoleInputs {
            players = List.copyOf(players);
            roles = List.copyOf(roles);
        }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // One query requires every other player to register as something other than the
            // archetype; its result becomes the no-match flag.
            PublicWorldQuery noMatch = new PublicWorldQuery(world);
            players.forEach(player -> noMatch.registration(
                player,
                identity -> identity.archetype() != archetype
            ));
            // The pairs are built again for each role and collected into a list so they can be
            // streamed. Four players and two roles give six pairs each, so twelve candidates.
            Iterator<Candidate> candidates = roles.stream()
                .flatMap(role -> {
                    ArrayList<List<UUID>> pairs = new ArrayList<>();
                    new PlayerCombinations(players, 2)
                        .forEachRemaining(pairs::add);
                    return pairs.stream().map(
                        pair -> new Candidate(pair, role)
                    );
                })
                .iterator();
            // The no-match check finishes before the candidate search starts, and its boolean is
            // carried into the final mapping.
            return noMatch.beginWork().then(none -> DomainSearch.filter(
                candidates,
                candidate -> new PublicWorldQuery(world).someRegistration(
                    candidate.pair(),
                    identity -> identity.roleId().equals(candidate.role())
                ).beginWork(),
                candidate -> InformationValue.candidateRole(
                    candidate.pair(),
                    candidate.role()
                )
            ).map(matches -> {
                ArrayList<InformationValue> values = new ArrayList<>();
                // When it is possible, the no-match value comes first in the list, before the
                // matching pair and role values.
                if (none) {
                    values.add(InformationValue.candidateNoMatch());
                }
                values.addAll(matches);
                return List.copyOf(values);
            }));
        }
    }

    /**
     * Keeps the dreamer-pair values whose role ids include a role the target could register as.
     */
    public static InformationDomain dreamerPair(
        UUID observer,
        UUID target
    ) {
        return InputInformationDomain.resumable((session, request) -> {
            List<InformationValue> pairs = InformationDomains.dreamerPair()
                .candidates(session, request);
            return PublicWorldQuery.beginCapture(session, observer, Set.of())
                .map(world -> new DreamerPairInputs(world, target, pairs));
        });
    }

    record DreamerPairInputs(
        PublicWorldQuery.Inputs world,
        UUID target,
        List<InformationValue> pairs
    ) implements DomainInputs {
        DreamerPairInputs {
            pairs = List.copyOf(pairs);
        }

        @Override
        public ExactWork<List<InformationValue>> beginEnumeration() {
            // Candidates come from InformationDomains.dreamerPair at capture time and are returned
            // unchanged if they pass.
            return DomainSearch.filter(
                pairs.iterator(),
                value -> new PublicWorldQuery(world).registration(
                    target,
                    identity -> value.roleIds().contains(identity.roleId())
                ).beginWork(),
                value -> value
            );
        }
    }

    /**
     * Delegates entirely to LookoutDomains.forTarget with the same observer and target.
     */
    public static InformationDomain lookoutTriples(
        UUID observer,
        UUID target
    ) {
        return LookoutDomains.forTarget(observer, target);
    }
}
