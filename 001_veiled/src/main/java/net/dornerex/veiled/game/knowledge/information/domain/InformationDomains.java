/*
 * Static factories for InformationDomain instances. values wraps a fixed, copied list in a literal
 * input domain, and integers, integerRange and booleans build on it. Most other factories return
 * lambdas that recompute candidates from the session on each call, for example candidate public
 * roles, players in seat order or player subsets. goodPlayerRoleClaim and candidateRole read the
 * request's observer, so they need a non-null request, while includingTruth and playerList also
 * handle a null request.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.publicmodel.CandidateRoles;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;
import net.dornerex.veiled.game.knowledge.information.value.PlayerRoleValue;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.ObservationRequest;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/**
 * Reusable finite sets of observation outcomes.
 */
public final class InformationDomains {
    private InformationDomains() {}

    public static InformationDomain values(Collection<InformationValue> values) {
        // The collection is copied before the empty check, so later changes by the caller do not
        // reach the domain. Empty input throws at creation, not when candidates are asked for, and
        // List.copyOf also rejects null elements.
        var copy = List.copyOf(values);
        if (copy.isEmpty()) throw new IllegalArgumentException("Information domain cannot be empty");
        return new LiteralDomain(new LiteralInputs(copy));
    }

    /**
     * Literal domain whose capture returns the same inputs object whatever the session or request.
     */
    private static final class LiteralDomain extends InputInformationDomain {
        private final LiteralInputs inputs;

        private LiteralDomain(LiteralInputs inputs) { this.inputs = inputs; }

        @Override protected DomainInputs capture(GameSession session, ObservationRequest request) {
            return inputs;
        }
    }

    /** Adds the request's mechanical value to the alternatives' candidates. */
    public static InformationDomain includingTruth(InformationDomain alternatives) {
        return (session, request) -> {
            // With no request there is no truth to add, so the alternatives' candidates are
            // returned as they are.
            if (request == null) return alternatives.candidates(session, null);
            // The LinkedHashSet keeps the truth first and drops duplicates. For example, truth 3
            // with alternatives [2, 3, 4] gives [3, 2, 4].
            var values = new LinkedHashSet<InformationValue>();
            values.add(request.mechanicalValue());
            values.addAll(alternatives.candidates(session, request));
            return List.copyOf(values);
        };
    }

    public static InformationDomain integers(Collection<Integer> values) {
        // Removes duplicates and sorts before wrapping, so [3, 1, 3] becomes the integers 1 and 3.
        // An empty collection reaches values and throws.
        return values(values.stream().distinct().sorted().map(InformationValue::integer).toList());
    }

    public static InformationDomain integerRange(int minimum, int maximum) {
        // Both ends are inclusive: 0..2 gives 0, 1 and 2, and equal bounds give a single value.
        if (minimum > maximum) {
            throw new IllegalArgumentException("Invalid information range: " + minimum + ".." + maximum);
        }
        return integers(IntStream.rangeClosed(minimum, maximum).boxed().toList());
    }

    /**
     * False comes before true when both are allowed. Passing false for both throws, because values
     * rejects an empty list.
     */
    public static InformationDomain booleans(boolean falsePossible, boolean truePossible) {
        var values = new ArrayList<InformationValue>();
        if (falsePossible) values.add(InformationValue.yesNo(false));
        if (truePossible) values.add(InformationValue.yesNo(true));
        return values(values);
    }

    /** Public roles matching the predicate, evaluated per request. */
    public static InformationDomain publicRole(Predicate<RoleDefinition> predicate) {
        return (session, request) -> {
            // Roles are read from the session on every call, so the result follows the current
            // candidate roles. An empty match throws here rather than at creation.
            List<String> roles = publicRoleIds(session, predicate);
            if (roles.isEmpty()) {
                throw new IllegalStateException("Information domain contains no roles");
            }
            return roles.stream().map(InformationValue::role).toList();
        };
    }

    /**
     * Accepts every candidate role, so it throws only when the session has no candidate roles.
     */
    public static InformationDomain anyPublicRole() { return publicRole(role -> true); }

    /**
     * Dreamer pairs for every candidate role and each team it can register as.
     */
    public static InformationDomain dreamerPair() {
        return (session, request) -> {
            // The set drops pairs produced by more than one role or team and keeps first-seen
            // order.
            var values = new LinkedHashSet<InformationValue>();
            for (String id : CandidateRoles.ids(session)) {
                for (Team team : Team.values()) {
                    // Teams the role cannot register as are skipped, so each role contributes
                    // pairs only for its possible teams.
                    if (CandidateRoles.canRegisterAs(session.content().role(id), team)) {
                        values.addAll(CandidateRoles.dreamerPairs(session, id, team));
                    }
                }
            }
            return List.copyOf(values);
        };
    }

    public static InformationDomain player(Predicate<GamePlayer> predicate) {
        // Players come in seat order, and an empty match is returned as an empty list without
        // throwing.
        return (session, request) -> session.playersBySeat().stream().filter(predicate)
                .map(GamePlayer::id).map(InformationValue::player).toList();
    }

    /**
     * Every unordered subset of eligible players of the given size. A subset equal to the mechanical
     * value is given as that value.
     */
    public static InformationDomain playerList(int amount, Predicate<GamePlayer> predicate) {
        return (session, request) -> {
            List<UUID> eligible = session.playersBySeat().stream().filter(predicate)
                    .map(GamePlayer::id).toList();
            // Fewer eligible players than amount cannot form one subset, so this throws. An amount
            // of 0 yields a single empty list.
            if (eligible.size() < amount) {
                throw new IllegalStateException("Not enough players for information domain");
            }
            var values = new ArrayList<InformationValue>();
            combinations(eligible, amount, 0, new ArrayList<>(), values);
            // A null request has no truth to match, so every subset becomes a fresh players value.
            InformationValue truth = request == null ? null : request.mechanicalValue();
            return values.stream()
                    .map(value -> presentPlayers(value.players(), truth))
                    .toList();
        };
    }

    /**
     * Returns an immutable copy when at least minimum players are given and throws otherwise.
     */
    static List<UUID> requirePlayers(List<UUID> players, int minimum) {
        if (players.size() < minimum) {
            throw new IllegalStateException("Not enough players for information domain");
        }
        return List.copyOf(players);
    }

    static InformationValue presentPlayers(List<UUID> players, InformationValue truth) {
        // Matching is by set, so order is ignored. Subset [A, B] against truth [B, A] returns the
        // truth value itself, with its own order; any other subset becomes a new players value in
        // the given order.
        return truth != null && truth.type() == InformationValueType.PLAYERS
                && Set.copyOf(players).equals(Set.copyOf(truth.players()))
                ? truth
                : InformationValue.players(players);
    }

    /** One player-role claim for each other player and each good public role. */
    public static InformationDomain goodPlayerRoleClaim() {
        return (session, request) -> {
            // The observer is excluded, so no claim is about the observer.
            var players = session.playersBySeat().stream()
                    .filter(player -> !player.id().equals(request.observer()))
                    .toList();
            var roles = publicRoleIds(session, role -> role.team() == Team.GOOD);
            if (players.isEmpty() || roles.isEmpty()) {
                throw new IllegalStateException("Cannot create player-role claim");
            }
            var values = new ArrayList<InformationValue>();
            // Claims are ordered player-major: two players and three good roles give six claims,
            // by seat and then by role.
            for (GamePlayer player : players) {
                for (String role : roles) {
                    values.add(InformationValue.playerRoles(
                            List.of(new PlayerRoleValue(player.id(), role))));
                }
            }
            return values;
        };
    }

    /** Pairs of other players with each role of the archetype, optionally plus a no-match value. */
    public static InformationDomain candidateRole(RoleArchetype archetype, Predicate<GameSession> allowNone) {
        return (session, request) -> {
            List<String> roles = publicRoleIds(session, role -> role.archetype() == archetype);
            List<UUID> players = session.playersBySeat().stream().map(GamePlayer::id)
                    .filter(player -> !player.equals(request.observer())).toList();
            var legal = new ArrayList<InformationValue>();
            // The no-match value, when allowed, comes before every pair.
            if (allowNone.test(session)) legal.add(InformationValue.candidateNoMatch());
            for (String role : roles) {
                // second always starts after first, so each unordered pair appears once in seat
                // order; four other players give six pairs per role.
                for (int first = 0; first < players.size(); first++) {
                    for (int second = first + 1; second < players.size(); second++) {
                        legal.add(InformationValue.candidateRole(
                                List.of(players.get(first), players.get(second)), role));
                    }
                }
            }
            // The result is empty only when no-match is disallowed and either no role matches or
            // fewer than two other players exist.
            if (legal.isEmpty()) throw new IllegalStateException("Candidate information domain is empty");
            return legal;
        };
    }

    /**
     * Recursive lexicographic subset generation that fills current from source positions at or
     * after next. For source [A, B, C] and amount 2 it yields [A, B], [A, C] and [B, C].
     */
    private static void combinations(List<UUID> source, int amount, int next, List<UUID> current,
            List<InformationValue> result) {
        if (current.size() == amount) {
            result.add(InformationValue.players(List.copyOf(current)));
            return;
        }
        // The upper bound leaves enough elements to reach amount. With 3 sources, 2 still needed
        // and an empty current, index runs 0..1.
        for (int index = next; index <= source.size() - (amount - current.size()); index++) {
            current.add(source.get(index));
            combinations(source, amount, index + 1, current, result);
            // Removing the last element restores current before the next index is tried.
            current.removeLast();
        }
    }

    /**
     * Maps candidate ids to definitions for filtering, then back to ids, keeping the
     * CandidateRoles order.
     */
    private static List<String> publicRoleIds(GameSession session, Predicate<RoleDefinition> predicate) {
        return CandidateRoles.ids(session).stream()
                .map(session.content()::role).filter(predicate).map(RoleDefinition::id).toList();
    }

    /**
     * Lookout values enumerated over every candidate role and its team.
     */
    public static InformationDomain lookoutTriples() {
        // Each candidate role is paired with its team before enumeration.
        return (session, request) -> enumerateLookoutTriples(CandidateRoles.ids(session).stream()
                .map(id -> new LookoutInputs.RoleIdentity(id, session.content().role(id).team()))
                .toList());
    }

    static List<InformationValue> enumerateLookoutTriples(List<LookoutInputs.RoleIdentity> roles) {
        // The possible set comes from the same identities, so every given role counts as possible.
        Set<String> possible = roles.stream().map(LookoutInputs.RoleIdentity::id).collect(Collectors.toSet());
        return new LookoutInputs(roles, possible).enumerate();
    }
}
