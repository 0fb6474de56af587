/*
 * Builds InformationDomain values, each a function of a session and a request that returns the
 * candidate InformationValues one piece of information may take. Fixed domains (values, integers,
 * integerRange, booleans) copy their list once and return it on every call. The others rebuild
 * their list on each call from the session's possible role ids or its players in seat order.
 * includingTruth wraps another domain so the request's mechanical value comes first. The shared
 * helpers publicRoleIds, combinations and permuteRoles do the sorting and enumeration.
 */
package net.dornerex.veiled.game.information;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.Team;

public final class InformationDomains {

    private InformationDomains() {
    }

    /**
     * The list is copied once, and an empty one is rejected here at construction. The returned
     * lambda ignores both session and request and hands back that same immutable list on every
     * call.
     */
    public static InformationDomain values(Collection<InformationValue> values) {
        List<InformationValue> copy = List.copyOf(values);
        if (copy.isEmpty()) {
            throw new IllegalArgumentException("Information domain cannot be empty");
        }
        return (session, request) -> copy;
    }

    public static InformationDomain includingTruth(InformationDomain alternatives) {
        return (session, request) -> {
            // With no request there is no true value to insert, so the wrapped domain's candidates
            // pass through unchanged.
            if (request == null) {
                return alternatives.candidates(session, null);
            }
            // LinkedHashSet keeps insertion order, so the true value stays first. Any alternative
            // equal to it is dropped rather than listed twice.
            LinkedHashSet<InformationValue> values = new LinkedHashSet<>();
            values.add(request.mechanicalValue());
            values.addAll(alternatives.candidates(session, request));
            return List.copyOf(values);
        };
    }

    public static InformationDomain integers(Collection<Integer> values) {
        // Duplicates are removed and the rest sorted ascending before wrapping, so [3, 1, 3]
        // becomes integer 1, then integer 3. An empty input reaches values and throws.
        return values(values.stream().distinct().sorted().map(InformationValue::integer).toList());
    }

    /**
     * Both ends are inclusive: integerRange(0, 2) yields 0, 1, 2, and equal bounds give a single
     * value.
     */
    public static InformationDomain integerRange(int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Invalid information range: " + minimum + ".." + maximum);
        }
        return integers(IntStream.rangeClosed(minimum, maximum).boxed().toList());
    }

    /**
     * False is listed before true. Passing false for both leaves the list empty, and values then
     * throws.
     */
    public static InformationDomain booleans(boolean falsePossible, boolean truePossible) {
        List<InformationValue> values = new ArrayList<>();
        if (falsePossible) {
            values.add(InformationValue.yesNo(false));
        }
        if (truePossible) {
            values.add(InformationValue.yesNo(true));
        }
        return values(values);
    }

    /**
     * The empty check runs each time candidates are asked for, not when the domain is built,
     * because the possible roles come from the session.
     */
    public static InformationDomain publicRole(Predicate<RoleDefinition> predicate) {
        return (session, request) -> {
            List<String> roles = publicRoleIds(session, predicate);
            if (roles.isEmpty()) {
                throw new IllegalStateException("Information domain contains no roles");
            }
            return roles.stream().map(InformationValue::role).toList();
        };
    }

    /**
     * Every public role, with the request's true value placed first when a request is given.
     */
    public static InformationDomain anyPublicRole() {
        return includingTruth(publicRole(role -> true));
    }

    /**
     * One ROLES value per (good, bad) combination, good role first; 2 good roles and 3 bad roles
     * give 6 values.
     */
    public static InformationDomain dreamerPair() {
        return (session, request) -> {
            List<String> good = publicRoleIds(session, role -> role.team() == Team.GOOD);
            List<String> bad = publicRoleIds(session, role -> role.team() == Team.BAD);
            if (good.isEmpty() || bad.isEmpty()) {
                throw new IllegalStateException("Dreamer requires Good and Bad roles");
            }
            List<InformationValue> values = new ArrayList<>();
            for (String goodRole : good) {
                for (String badRole : bad) {
                    values.add(InformationValue.roles(List.of(goodRole, badRole)));
                }
            }
            return List.copyOf(values);
        };
    }

    /**
     * Players are kept in seat order. No emptiness check is made, so a predicate that matches
     * nobody yields an empty list.
     */
    public static InformationDomain player(Predicate<GamePlayer> predicate) {
        return (session, request) -> session.playersBySeat().stream()
                .filter(predicate)
                .map(GamePlayer::id)
                .map(InformationValue::player)
                .toList();
    }

    /**
     * Lists every unordered group of amount eligible players, in seat order. With 4 eligible
     * players and amount 2 this gives 6 values.
     */
    public static InformationDomain playerList(
            int amount,
            Predicate<GamePlayer> predicate) {
        return (session, request) -> {
            List<UUID> eligible = session.playersBySeat().stream()
                    .filter(predicate)
                    .map(GamePlayer::id)
                    .toList();
            if (eligible.size() < amount) {
                throw new IllegalStateException("Not enough players for information domain");
            }
            List<InformationValue> values = new ArrayList<>();
            combinations(eligible, amount, 0, new ArrayList<>(), values);
            // When the truth is a PLAYERS value, the combination holding the same players in any
            // order is replaced by the truth object itself. The domain then carries the truth's
            // own ordering; if no combination matches, nothing is replaced.
            if (request != null && request.mechanicalValue().type() == InformationValueType.PLAYERS) {
                Set<UUID> truth = Set.copyOf(request.mechanicalValue().players());
                return values.stream()
                        .map(value -> Set.copyOf(value.players()).equals(truth)
                                ? request.mechanicalValue()
                                : value)
                        .toList();
            }
            return values;
        };
    }

    /**
     * request.observer() is read, so this domain needs a non-null request. The observer is left
     * out, and every other player is paired with every GOOD public role.
     */
    public static InformationDomain goodPlayerRoleClaim() {
        return (session, request) -> {
            List<GamePlayer> players = session.playersBySeat().stream()
                    .filter(other -> !other.id().equals(request.observer()))
                    .toList();
            List<String> roles = publicRoleIds(session, role -> role.team() == Team.GOOD);
            if (players.isEmpty() || roles.isEmpty()) {
                throw new IllegalStateException("Cannot create player-role claim");
            }
            List<InformationValue> values = new ArrayList<>();
            for (GamePlayer player : players) {
                for (String role : roles) {
                    values.add(InformationValue.playerRoles(List.of(new PlayerRoleValue(
                            player.id(), role))));
                }
            }
            return values;
        };
    }

    /**
     * Every public role of the archetype is crossed with every unordered pair of non-observer
     * players. A no-match value comes first when allowNone accepts the session; 2 roles and 4
     * other players give 2 × 6 = 12 values, or 13 with no-match.
     */
    public static InformationDomain candidateRole(
            RoleArchetype archetype,
            Predicate<GameSession> allowNone) {
        return (session, request) -> {
            List<String> roles = publicRoleIds(session, role -> role.archetype() == archetype);
            List<UUID> players = session.playersBySeat().stream()
                    .map(GamePlayer::id)
                    .filter(player -> !player.equals(request.observer()))
                    .toList();
            List<InformationValue> legal = new ArrayList<>();
            if (allowNone.test(session)) {
                legal.add(InformationValue.candidateNoMatch());
            }
            for (String role : roles) {
                for (int first = 0; first < players.size(); first++) {
                    for (int second = first + 1; second < players.size(); second++) {
                        legal.add(InformationValue.candidateRole(
                                List.of(players.get(first), players.get(second)), role));
                    }
                }
            }
            // This happens only when allowNone rejects the session and there is no role or fewer
            // than two other players.
            if (legal.isEmpty()) {
                throw new IllegalStateException("Candidate information domain is empty");
            }
            return legal;
        };
    }

    /**
     * Recursive enumeration of amount-sized combinations in source order. current is mutated and
     * restored after each branch, and each finished combination is copied into result.
     */
    private static void combinations(
            List<UUID> source,
            int amount,
            int next,
            List<UUID> current,
            List<InformationValue> result) {
        if (current.size() == amount) {
            result.add(InformationValue.players(List.copyOf(current)));
            return;
        }
        // The upper bound leaves room for the picks still needed. With 4 sources, amount 2 and
        // current empty, index stops at 2, so no branch starts too late to fill a pair.
        for (int index = next; index <= source.size() - (amount - current.size()); index++) {
            current.add(source.get(index));
            combinations(source, amount, index + 1, current, result);
            current.removeLast();
        }
    }

    /**
     * Ids are sorted in natural string order before lookup, so every role-based domain lists roles
     * in the same stable order, whatever order the session gives them in.
     */
    private static List<String> publicRoleIds(
            GameSession session,
            Predicate<RoleDefinition> predicate) {
        return session.possibleRoleIds().stream()
                .sorted()
                .map(session.content()::role)
                .filter(predicate)
                .map(RoleDefinition::id)
                .toList();
    }

    /**
     * The true roles are added to the possible ids so the real answer's roles are always
     * enumerable, and the TreeSet sorts and deduplicates them. request must be non-null here.
     */
    public static InformationDomain lookoutTriples() {
        return (session, request) -> {
            TreeSet<String> roles = session.possibleRoleIds().stream()
                    .collect(Collectors.toCollection(TreeSet::new));
            request.mechanicalValue().roleIds().forEach(roles::add);
            List<String> ids = List.copyOf(roles);
            List<InformationValue> values = new ArrayList<>();
            for (int first = 0; first < ids.size(); first++) {
                for (int second = first + 1; second < ids.size(); second++) {
                    for (int third = second + 1; third < ids.size(); third++) {
                        List<String> triple = List.of(ids.get(first), ids.get(second), ids.get(third));
                        // A triple qualifies only when it has at least one GOOD and at least one
                        // BAD role. Three GOOD roles, for example, are skipped.
                        boolean good = triple.stream()
                                .map(session.content()::role)
                                .anyMatch(role -> role.team() == Team.GOOD);
                        boolean bad = triple.stream()
                                .map(session.content()::role)
                                .anyMatch(role -> role.team() == Team.BAD);
                        if (good && bad) {
                            // Each qualifying triple contributes all 3! = 6 orderings.
                            permuteRoles(triple, new ArrayList<>(), new boolean[3], values);
                        }
                    }
                }
            }
            return List.copyOf(values);
        };
    }

    /**
     * Backtracking permutation. used marks the indices already placed, and both current and used
     * are restored after each recursive call so sibling branches start clean.
     */
    private static void permuteRoles(
            List<String> triple,
            List<String> current,
            boolean[] used,
            List<InformationValue> result) {
        if (current.size() == triple.size()) {
            result.add(InformationValue.roles(current));
            return;
        }
        for (int index = 0; index < triple.size(); index++) {
            if (!used[index]) {
                used[index] = true;
                current.add(triple.get(index));
                permuteRoles(triple, current, used, result);
                current.removeLast();
                used[index] = false;
            }
        }
    }
}
