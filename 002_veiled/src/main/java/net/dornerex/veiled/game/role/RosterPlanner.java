/*
 * Plans a roster of roles for a given player count from a configuration's role pool and public
 * archetype counts, and answers yes/no questions about which rosters are possible. Every query
 * first calls scope, which compiles the pool into a CompiledRosterProblem and drops all cached
 * results whenever the configuration or player count changes. A search then runs three stages:
 * chooseModifiers picks a subset of count-changing modifier roles, fill applies their count deltas
 * and seats forced or required roles, and chooseRoles backtracks over the remaining candidates
 * archetype by archetype. chooseRoles prunes by counts, good-villager slack, setup constraints and
 * player predicates before RosterPreflight approves a complete roster. Deterministic queries are
 * memoized in feasibility, and publicScenarios lists every legal modifier subset with the roles it
 * can show.
 */
package net.dornerex.veiled.game.role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceGauge;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.game.ContentCatalog;

/**
 * Instances keep mutable caches and counters that every public query reads and rewrites, with no
 * synchronization.
 */
public final class RosterPlanner {
    private final ContentCatalog content;
    /**
     * Together with cachedPlayerCount, this is the key scope compares against; it starts null, so
     * the first query always compiles.
     */
    private RosterConfiguration cachedConfiguration;
    private int cachedPlayerCount;
    /**
     * Identifies a public scenario by its resulting counts and its set of modifier ids, so two
     * modifier subsets with equal keys collapse into one entry.
     */
    private record ScenarioKey(RosterCounts counts, Set<String> modifiers) {}
    /**
     * exactModifiers keeps search-level entries (forced roles, false) apart from fill-level
     * entries (a fixed modifier list, true), which could otherwise share the same id sets.
     */
    private record QueryKey(Set<String> selectedIds, String required, Set<String> excluded,
                            boolean exactModifiers) {
        /**
         * The sets are copied so that later changes to the caller's sets cannot alter a stored
         * key's hash; Set.copyOf also rejects null elements.
         */
        private QueryKey {
            selectedIds = Set.copyOf(selectedIds);
            excluded = Set.copyOf(excluded);
        }
    }
    /**
     * An empty Optional records a query known to have no roster, so get returning null means the
     * query was never asked, while Optional.empty means it was asked and failed.
     */
    private final Map<QueryKey, Optional<RosterPlan>> feasibility = new HashMap<>();
    /**
     * Archetype ordinals index every per-archetype array in this class, so those arrays follow the
     * enum's declaration order.
     */
    private static final RoleArchetype[] ARCHETYPES = RoleArchetype.values();
    /**
     * Rebuilt by scope and valid only for cachedConfiguration and cachedPlayerCount.
     */
    private CompiledRosterProblem problem;
    /**
     * Stays null until publicScenarios fills it, and scope resets it to null.
     */
    private List<RosterScenario> cachedScenarios;
    /**
     * These counters are zeroed by scope, so diagnostics reports activity since the last
     * recompilation.
     */
    private long queries, cacheHits, fillCalls, searchNodes, scenarioNanos;
    /**
     * roles holds the pool sorted by id, and indexes maps each id to its position in roles.
     * rolesByArchetype holds, per archetype ordinal, the positions of roles that do not change the
     * roster. goodVillagers counts the good villager roles across the whole pool, modifiers
     * included.
     */
    private record CompiledRosterProblem(
            List<RoleDefinition> roles, Map<String,Integer> indexes,
            List<int[]> rolesByArchetype, List<RoleDefinition> modifiers, int goodVillagers) {}
    public record SearchDiagnostics(long queries, long cacheHits, long fillCalls,
                                    long searchNodes, long scenarioNanos) {}
    public SearchDiagnostics diagnostics() {
        return new SearchDiagnostics(queries, cacheHits, fillCalls, searchNodes, scenarioNanos);
    }
    private void scope(RosterConfiguration configuration, int playerCount) {
        // An equal configuration with the same count keeps the compiled problem, the memo and the
        // scenario list.
        if (configuration.equals(cachedConfiguration) && playerCount == cachedPlayerCount) return;
        try (var ignored = PerformanceTimer.start(PerformanceStage.ROSTER_COMPILE)) {
            cachedConfiguration = configuration; cachedPlayerCount = playerCount;
            feasibility.clear();
            PerformanceRegistry.shared.gauge(PerformanceGauge.ROSTER_FEASIBILITY_CACHE_ENTRIES, 0);
            cachedScenarios = null; scenarioNanos = 0; searchNodes = 0; fillCalls = 0; cacheHits = 0; queries = 0;
            // Sorting by id fixes the index order, so the candidate order, and with it the first
            // plan found without a Random, is reproducible for the same pool.
            List<RoleDefinition> roles = content.allRoles().stream()
                    .filter(role -> configuration.possibleRoleIds().contains(role.id()))
                    .sorted(Comparator.comparing(RoleDefinition::id)).toList();
            Map<String,Integer> indexes = new HashMap<>();
            for (int index = 0; index < roles.size(); index++) indexes.put(roles.get(index).id(), index);
            ArrayList<int[]> indexed = new ArrayList<>();
            // Modifiers are left out of the per-archetype candidate arrays. They reach a roster
            // only through chooseModifiers or as forced roles, never through fill's candidate
            // choice.
            for (RoleArchetype archetype : ARCHETYPES) indexed.add(IntStream.range(0, roles.size())
                    .filter(index -> roles.get(index).archetype() == archetype
                            && !roles.get(index).rosterModifier().changesRoster()).toArray());
            problem = new CompiledRosterProblem(roles, Map.copyOf(indexes), List.copyOf(indexed),
                    roles.stream().filter(role -> role.rosterModifier().changesRoster()).toList(),
                    (int) roles.stream().filter(role -> role.archetype() == RoleArchetype.VILLAGER
                            && role.team() == Team.GOOD).count());
        }
    }
    /**
     * Memoizes a search outcome. The key holds the selected ids as a set, so list order is
     * ignored. The Supplier runs only on a miss, and its result, including null, is stored.
     */
    private RosterPlan cached(List<RoleDefinition> selected, String required,
            Set<String> excluded, boolean exact, Supplier<RosterPlan> search) {
        ++queries;
        PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_QUERIES, 1);
        QueryKey key = new QueryKey(selected.stream().map(RoleDefinition::id)
                .collect(Collectors.toSet()), required, excluded, exact);
        Optional<RosterPlan> previous = feasibility.get(key);
        if (previous != null) {
            ++cacheHits;
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_CACHE_HITS, 1);
            return previous.orElse(null);
        }
        RosterPlan result = search.get(); feasibility.put(key, Optional.ofNullable(result));
        PerformanceRegistry.shared.gauge(
                PerformanceGauge.ROSTER_FEASIBILITY_CACHE_ENTRIES, feasibility.size());
        return result;
    }
    public RosterPlanner(ContentCatalog content) { this.content = content; }
    /**
     * The Random drives both the modifier order and the candidate shuffles, and this path bypasses
     * the memo. It throws IllegalStateException when no roster exists. search throws
     * IllegalArgumentException for a forced role that is outside the pool, differs from the
     * catalog entry, or is repeated.
     */
    public RosterPlan plan(RosterConfiguration configuration, int playerCount,
                           List<RoleDefinition> forcedRoles, Random random) {
        RosterPlan plan = search(configuration, playerCount, forcedRoles, null, Set.of(), random);
        if (plan == null) throw new IllegalStateException(
                "No valid roster can be produced by the selected role pool.");
        return plan;
    }
    public Optional<RosterPlan> findAny(RosterConfiguration configuration, int playerCount) {
        return Optional.ofNullable(search(configuration, playerCount, List.of(), null, Set.of(), null));
    }
    public Optional<RosterPlan> findWithForcedRoles(RosterConfiguration configuration,
                                                    int playerCount, List<RoleDefinition> forcedRoles) {
        return Optional.ofNullable(search(configuration, playerCount, forcedRoles, null, Set.of(), null));
    }
    public Optional<RosterPlan> findWithForcedRolesExcluding(RosterConfiguration configuration,
            int playerCount, List<RoleDefinition> forcedRoles, String excludedRoleId) {
        return Optional.ofNullable(search(configuration, playerCount, forcedRoles, null, Set.of(excludedRoleId), null));
    }
    /**
     * Each predicate stands for one player, so the player count is the list size. A result must
     * give every player a distinct role that satisfies its predicate. This query is never
     * memoized.
     */
    public Optional<RosterPlan> findMatching(RosterConfiguration configuration,
                                             List<Predicate<RoleDefinition>> playerConstraints) {
        return Optional.ofNullable(search(configuration, playerConstraints.size(), List.of(),
                null, Set.of(), null, playerConstraints));
    }
    /**
     * Ids outside the pool or catalog are rejected here, before fill would look up an index for
     * them.
     */
    public Optional<RosterPlan> findIncluding(RosterConfiguration configuration,
                                              int playerCount, String roleId) {
        Set<String> rolePool = configuration.possibleRoleIds();
        if (!rolePool.contains(roleId) || !content.roles().containsKey(roleId)) return Optional.empty();
        return Optional.ofNullable(search(configuration, playerCount, List.of(), roleId, Set.of(), null));
    }
    public Optional<RosterPlan> findIncludingExcluding(RosterConfiguration configuration,
            int playerCount, String requiredRoleId, String excludedRoleId) {
        Set<String> rolePool = configuration.possibleRoleIds();
        // Requiring and excluding the same id can never succeed, so the method returns empty
        // without searching.
        if (requiredRoleId.equals(excludedRoleId) || !rolePool.contains(requiredRoleId)
                || !content.roles().containsKey(requiredRoleId)) return Optional.empty();
        return Optional.ofNullable(search(configuration, playerCount, List.of(),
                requiredRoleId, Set.of(excludedRoleId), null));
    }
    public Optional<RosterPlan> findExcluding(RosterConfiguration configuration,
                                              int playerCount, String roleId) {
        return Optional.ofNullable(search(configuration, playerCount, List.of(), null, Set.of(roleId), null));
    }
    public Optional<RosterPlan> findConstrained(RosterConfiguration configuration, int playerCount,
                                                Set<String> required, Set<String> excluded) {
        // Returns empty when a required id is outside the pool or catalog, overlaps the excluded
        // set, or when there are more required ids than players (three required ids with two
        // players gives empty).
        if (!configuration.possibleRoleIds().containsAll(required) || !content.roles().keySet().containsAll(required)
                || !Collections.disjoint(required, excluded) || required.size() > playerCount) return Optional.empty();
        return Optional.ofNullable(search(configuration, playerCount,
                required.stream().sorted().map(content::role).toList(), null, Set.copyOf(excluded), null));
    }
    public List<RosterScenario> publicScenarios(RosterConfiguration configuration, int playerCount) {
        scope(configuration, playerCount);
        // The list is reused until scope sees a new configuration or count. The early empty result
        // below is cached the same way.
        if (cachedScenarios != null) return cachedScenarios;
        // The node delta is reported in the finally block, so the counter also updates on early
        // return or on an exception.
        long beforeNodes = searchNodes;
        try {
        try (var ignored = PerformanceTimer.start(PerformanceStage.ROSTER_PUBLIC_ANALYSIS)) {
        long start = System.nanoTime();
        Set<String> rolePool = configuration.possibleRoleIds();
        if (configuration.publicCounts().total() != playerCount
                || !content.roles().keySet().containsAll(rolePool)) return cachedScenarios = List.of();
        RosterCounts base = configuration.publicCounts();
        List<RoleDefinition> modifiers = problem.modifiers();
        // The map keeps the order in which keys were first inserted. A later subset with the same
        // key replaces the value but keeps that position.
        Map<ScenarioKey, RosterScenario> scenarios = new LinkedHashMap<>();
        collectPublicScenarios(configuration, playerCount, rolePool, base, modifiers,
                0, new ArrayList<>(), scenarios);
        long elapsed = System.nanoTime() - start; scenarioNanos += elapsed;
        PerformanceRegistry.shared.recordWall(PerformanceStage.ROSTER_PUBLIC_ANALYSIS, elapsed);
        return cachedScenarios = List.copyOf(scenarios.values());
        }
        } finally {
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_SEARCH_NODES, searchNodes - beforeNodes);
        }
    }
    /**
     * Walks every subset of modifiers, excluding before including at each index, so with modifiers
     * A and B the visit order is {}, {B}, {A}, {A, B}. canReachCounts cuts branches whose counts
     * cannot work out.
     */
    private void collectPublicScenarios(RosterConfiguration configuration, int playerCount,
            Set<String> rolePool, RosterCounts base, List<RoleDefinition> modifiers,
            int index, List<RoleDefinition> selected, Map<ScenarioKey, RosterScenario> output) {
        if (!canReachCounts(base, modifiers, index, selected)) return;
        if (index == modifiers.size()) {
            addPublicScenarioIfLegal(configuration, playerCount, rolePool, base, selected, output);
            return;
        }
        collectPublicScenarios(configuration, playerCount, rolePool, base, modifiers,
                index + 1, selected, output);
        // selected is shared across the recursion; add and removeLast keep it equal to the current
        // path when each call returns.
        selected.add(modifiers.get(index));
        collectPublicScenarios(configuration, playerCount, rolePool, base, modifiers,
                index + 1, selected, output);
        selected.removeLast();
    }
    /**
     * A witness fill proves the subset is legal. canAppear then gathers the roles of the witness
     * and of one plan per other non-modifier role required in turn, so a role is listed when some
     * legal roster for this subset holds it. A modifier is listed only when it belongs to this
     * subset.
     */
    private void addPublicScenarioIfLegal(RosterConfiguration configuration, int playerCount,
            Set<String> rolePool, RosterCounts base, List<RoleDefinition> selectedModifiers,
            Map<ScenarioKey, RosterScenario> output) {
        RosterPlan witness = fill(configuration, playerCount, base, selectedModifiers,
                null, Set.of(), null);
        if (witness == null) return;
        Set<String> canAppear = new LinkedHashSet<>();
        witness.selectedRoles().forEach(chosen -> canAppear.add(chosen.id()));
        // Sorted pool order makes the insertion order of canAppear reproducible, and roles already
        // shown by an earlier plan skip their own fill.
        for (String roleId : rolePool.stream().sorted().toList()) {
            if (canAppear.contains(roleId)) continue;
            RoleDefinition role = content.role(roleId);
            if (role.rosterModifier().changesRoster()) {
                if (selectedModifiers.stream().anyMatch(selected -> selected.id().equals(roleId)))
                    canAppear.add(roleId);
                continue;
            }
            RosterPlan including = fill(configuration, playerCount, base, selectedModifiers,
                    roleId, Set.of(), null);
            if (including != null)
                including.selectedRoles().forEach(candidate -> canAppear.add(candidate.id()));
        }
        Set<String> modifierIds = selectedModifiers.stream().map(RoleDefinition::id)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // The key holds an unordered copy of the ids, while the scenario keeps the ordered
        // LinkedHashSet.
        ScenarioKey key = new ScenarioKey(witness.actualCounts(), Set.copyOf(modifierIds));
        output.put(key, new RosterScenario(witness.actualCounts(), modifierIds, canAppear));
    }
    private RosterPlan search(RosterConfiguration configuration, int playerCount,
            List<RoleDefinition> forcedRoles, String requiredRoleId, Set<String> excludedRoleIds,
            Random random) {
        return search(configuration, playerCount, forcedRoles, requiredRoleId, excludedRoleIds,
                random, List.of());
    }
    private RosterPlan search(RosterConfiguration configuration, int playerCount,
            List<RoleDefinition> forcedRoles, String requiredRoleId, Set<String> excludedRoleIds,
            Random random, List<Predicate<RoleDefinition>> playerConstraints) {
        scope(configuration, playerCount);
        long beforeNodes = searchNodes;
        try {
        try (var ignored = PerformanceTimer.start(PerformanceStage.ROSTER_FEASIBILITY)) {
        // A forced role must be the catalog's own definition under its id, lie in the pool and
        // have a unique id. Otherwise the call throws rather than returning no plan.
        if (forcedRoles.stream().anyMatch(role ->
                !role.equals(content.roles().get(role.id()))
                        || !configuration.possibleRoleIds().contains(role.id()))
                || forcedRoles.stream().map(RoleDefinition::id).distinct().count()
                != forcedRoles.size())
            throw new IllegalArgumentException("Invalid forced roles");
        // A Random or player predicates change the outcome, so these requests skip the memo.
        if (random != null || !playerConstraints.isEmpty())
            return searchUncached(configuration, playerCount, forcedRoles, requiredRoleId,
                    excludedRoleIds, random, playerConstraints);
        return cached(forcedRoles, requiredRoleId, excludedRoleIds, false,
                () -> searchUncached(configuration, playerCount, forcedRoles, requiredRoleId,
                        excludedRoleIds, null, playerConstraints));
        }
        } finally {
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_SEARCH_NODES, searchNodes - beforeNodes);
        }
    }
    private RosterPlan searchUncached(RosterConfiguration configuration, int playerCount,
            List<RoleDefinition> forcedRoles, String requiredRoleId, Set<String> excludedRoleIds,
            Random random, List<Predicate<RoleDefinition>> playerConstraints) {
        Set<String> rolePool = configuration.possibleRoleIds();
        RosterCounts base = configuration.publicCounts();
        // The public counts must already sum to playerCount. fill checks the total again after the
        // modifiers are applied.
        if (base.total() != playerCount || !content.roles().keySet().containsAll(rolePool)) return null;

        Set<String> forcedIds = new HashSet<>();
        for (RoleDefinition role : forcedRoles)
            if (!rolePool.contains(role.id()) || !content.role(role.id()).equals(role)
                    || !forcedIds.add(role.id())) throw new IllegalArgumentException(
                    "Invalid forced role " + role.id());

        // Forced modifiers are already in selected, and excluded ones may not be picked, so both
        // are left out. The rest are sorted by id and then optionally shuffled.
        List<RoleDefinition> modifiers = new ArrayList<>(problem.modifiers().stream()
                .filter(role -> !forcedIds.contains(role.id())
                        && !excludedRoleIds.contains(role.id()))
                .sorted(Comparator.comparing(RoleDefinition::id)).toList());
        if (random != null) Collections.shuffle(modifiers, random);
        // selected starts as a copy of forcedRoles, so forced roles are seated before any
        // candidate and the caller's list is left unchanged.
        return chooseModifiers(configuration, playerCount, base, modifiers, 0,
                new ArrayList<>(forcedRoles), requiredRoleId, excludedRoleIds, random,
                playerConstraints);
    }
    /**
     * Searches depth-first over include or exclude for each modifier and returns the first plan
     * found. Without a Random, include is tried first; with one, a coin flip per modifier picks
     * the order.
     */
    private RosterPlan chooseModifiers(RosterConfiguration configuration, int playerCount,
            RosterCounts base, List<RoleDefinition> modifiers, int index,
            List<RoleDefinition> selected, String requiredRoleId,
            Set<String> excludedRoleIds, Random random,
            List<Predicate<RoleDefinition>> playerConstraints) {
        if (!canReachCounts(base, modifiers, index, selected)) return null;
        if (index == modifiers.size()) return fill(configuration, playerCount, base,
                selected, requiredRoleId, excludedRoleIds, random, playerConstraints);
        RoleDefinition role = modifiers.get(index);
        boolean includeFirst = random == null || random.nextBoolean();
        for (int attempt = 0; attempt < 2; ++attempt) {
            boolean include = attempt == 0 ? includeFirst : !includeFirst;
            if (include) {
                selected.add(role);
                RosterPlan plan = chooseModifiers(configuration, playerCount, base,
                        modifiers, index + 1, selected, requiredRoleId, excludedRoleIds,
                        random, playerConstraints);
                // removeLast restores selected before the other branch is tried or the method
                // returns.
                selected.removeLast();
                if (plan != null) return plan;
            } else {
                RosterPlan plan = chooseModifiers(configuration, playerCount, base,
                        modifiers, index + 1, selected, requiredRoleId, excludedRoleIds,
                        random, playerConstraints);
                if (plan != null) return plan;
            }
        }
        return null;
    }

    /**
     * Bounds each archetype's final count from the selected and remaining modifiers. It returns
     * false only when no choice of the remaining modifiers can work, and true means the branch may
     * still work.
     */
    private boolean canReachCounts(RosterCounts base, List<RoleDefinition> modifiers,
            int next, List<RoleDefinition> selected) {
        long[] minimum = new long[ARCHETYPES.length], maximum = new long[ARCHETYPES.length];
        int[] selectedCounts = new int[ARCHETYPES.length];
        for (RoleArchetype archetype : ARCHETYPES)
            minimum[archetype.ordinal()] = maximum[archetype.ordinal()] = base.get(archetype);
        for (RoleDefinition role : selected) {
            ++selectedCounts[role.archetype().ordinal()];
            if (!role.rosterModifier().changesRoster()) continue;
            Optional<RosterCounts> delta = role.rosterModifier().countDelta();
            // A modifier with no fixed countDelta makes the bounds unknown, so the method gives up
            // on pruning and returns true.
            if (delta.isEmpty()) return true;
            for (RoleArchetype archetype : ARCHETYPES) {
                minimum[archetype.ordinal()] += delta.get().get(archetype);
                maximum[archetype.ordinal()] += delta.get().get(archetype);
            }
        }
        // Undecided modifiers widen the range: a negative delta lowers the minimum and a positive
        // one raises the maximum. For example, base villagers 3 with a selected +1 gives 4..4, and
        // an undecided -2 widens that to 2..4.
        for (int index = next; index < modifiers.size(); ++index) {
            Optional<RosterCounts> delta = modifiers.get(index).rosterModifier().countDelta();
            if (delta.isEmpty()) return true;
            for (RoleArchetype archetype : ARCHETYPES) {
                minimum[archetype.ordinal()] += Math.min(0, delta.get().get(archetype));
                maximum[archetype.ordinal()] += Math.max(0, delta.get().get(archetype));
            }
        }
        for (RoleArchetype archetype : ARCHETYPES) {
            int index = archetype.ordinal();
            // Bounds outside the int range are not pruned.
            if (minimum[index] < Integer.MIN_VALUE || maximum[index] > Integer.MAX_VALUE) return true;
        }
        for (RoleArchetype archetype : ARCHETYPES) {
            int index = archetype.ordinal();
            // Capacity counts every pool role of the archetype, non-modifier and modifier.
            // Continuing the example, a villager capacity of 1 gives minimum 2 > 1, so the method
            // returns false.
            int capacity = problem.rolesByArchetype().get(index).length;
            for (RoleDefinition modifier : problem.modifiers())
                if (modifier.archetype() == archetype) ++capacity;
            // The method also fails when the roles already seated for an archetype exceed the
            // largest count it can reach.
            if (maximum[index] < selectedCounts[index] || minimum[index] > capacity) return false;
        }
        return true;
    }
    private RosterPlan fill(RosterConfiguration configuration, int playerCount,
                            RosterCounts base, List<RoleDefinition> modifiersSelected,
                            String requiredRoleId, Set<String> excludedRoleIds, Random random) {
        return fill(configuration, playerCount, base, modifiersSelected, requiredRoleId,
                excludedRoleIds, random, List.of());
    }
    private RosterPlan fill(RosterConfiguration configuration, int playerCount,
            RosterCounts base, List<RoleDefinition> modifiersSelected, String requiredRoleId,
            Set<String> excludedRoleIds, Random random, List<Predicate<RoleDefinition>> playerConstraints) {
        scope(configuration, playerCount);
        // fill is memoized by modifier list, required id and excluded ids with exactModifiers set
        // to true. The scope call is a no-op for the same configuration and count.
        if (random != null || !playerConstraints.isEmpty())
            return fillUncached(configuration, playerCount, base, modifiersSelected, requiredRoleId,
                    excludedRoleIds, random, playerConstraints);
        return cached(modifiersSelected, requiredRoleId, excludedRoleIds, true,
                () -> fillUncached(configuration, playerCount, base, modifiersSelected, requiredRoleId,
                        excludedRoleIds, null, playerConstraints));
    }
    private RosterPlan fillUncached(RosterConfiguration configuration, int playerCount,
            RosterCounts base, List<RoleDefinition> modifiersSelected, String requiredRoleId,
            Set<String> excludedRoleIds, Random random, List<Predicate<RoleDefinition>> playerConstraints) {
        ++fillCalls;
        PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_FILL_CALLS, 1);
        RosterCounts actual = base;
        // Modifiers are applied in id order, so the result does not depend on the order in which
        // they were selected. Non-modifier forced roles in the list are skipped.
        for (RoleDefinition role : modifiersSelected.stream()
                .sorted(Comparator.comparing(RoleDefinition::id)).toList())
            if (role.rosterModifier().changesRoster())
                actual = role.rosterModifier().modify(actual);
        // The method fails on any negative count, on a total other than playerCount, or when a
        // seated role is excluded.
        if (actual.villagers() < 0 || actual.burdeners() < 0 || actual.accomplices() < 0
                || actual.instigators() < 0 || actual.total() != playerCount
                || modifiersSelected.stream().anyMatch(chosen -> excludedRoleIds.contains(chosen.id())))
            return null;
        // A required modifier can only arrive through the modifier subset, because the candidate
        // arrays hold no modifiers.
        if (requiredRoleId != null && content.role(requiredRoleId).rosterModifier().changesRoster()
                && modifiersSelected.stream().noneMatch(chosen -> chosen.id().equals(requiredRoleId)))
            return null;

        List<RoleDefinition> selected = new ArrayList<>(modifiersSelected);
        boolean[] selectedIndexes = new boolean[problem.roles().size()];
        int[] selectedCounts = new int[ARCHETYPES.length];
        for (RoleDefinition role : selected) {
            selectedIndexes[problem.indexes().get(role.id())] = true;
            ++selectedCounts[role.archetype().ordinal()];
        }
        // A required non-modifier role that is not yet seated is added now, unless it is excluded.
        if (requiredRoleId != null && !selectedIndexes[problem.indexes().get(requiredRoleId)]) {
            if (excludedRoleIds.contains(requiredRoleId)) return null;
            RoleDefinition required = content.role(requiredRoleId);
            selected.add(required);
            selectedIndexes[problem.indexes().get(requiredRoleId)] = true;
            ++selectedCounts[required.archetype().ordinal()];
        }

        int[][] candidatesByArchetype = new int[ARCHETYPES.length][];
        for (RoleArchetype archetype : ARCHETYPES) {
            // A negative value means more roles of this archetype are already seated than the
            // counts allow; for example, 2 villager slots with 3 forced villagers gives -1.
            int missing = actual.get(archetype) - selectedCounts[archetype.ordinal()];
            if (missing < 0) return null;
            int[] available = problem.rolesByArchetype().get(archetype.ordinal());
            int[] candidates = new int[available.length];
            int size = 0;
            for (int index : available) {
                if (selectedIndexes[index] || excludedRoleIds.contains(problem.roles().get(index).id()))
                    continue;
                candidates[size++] = index;
            }
            if (size < missing) return null;
            candidates = Arrays.copyOf(candidates, size);
            if (random != null) {
                // This is a Fisher–Yates shuffle of the candidate positions, driven by the Random.
                for (int index = size; index > 1; --index) {
                    int other = random.nextInt(index);
                    int previous = candidates[index - 1];
                    candidates[index - 1] = candidates[other];
                    candidates[other] = previous;
                }
            }
            candidatesByArchetype[archetype.ordinal()] = candidates;
        }

        // The seated good villagers and the drunk flag seed chooseRoles, which updates them with
        // each pick.
        int selectedGoodVillagers = (int) selected.stream().filter(chosen ->
                chosen.archetype() == RoleArchetype.VILLAGER && chosen.team() == Team.GOOD).count();
        boolean drunkSelected = selected.stream().anyMatch(chosen -> chosen.id().equals("drunk"));
        return chooseRoles(configuration, actual, selected, selectedCounts, selectedGoodVillagers,
                drunkSelected, candidatesByArchetype, 0, 0, playerConstraints);
    }
    /**
     * Fills the archetype at archetypeIndex from candidate position candidateIndex onward, always
     * in increasing order, so each combination is tried once. selected and selectedCounts are
     * shared and restored after each pick.
     */
    private RosterPlan chooseRoles(RosterConfiguration configuration, RosterCounts actual,
            List<RoleDefinition> selected, int[] selectedCounts, int selectedGoodVillagers,
            boolean drunkSelected, int[][] candidatesByArchetype, int archetypeIndex,
            int candidateIndex, List<Predicate<RoleDefinition>> playerConstraints) {
        ++searchNodes;
        // Every archetype from the current one on must still have enough candidates; later
        // archetypes count their candidates from position 0.
        for (int index = archetypeIndex; index < ARCHETYPES.length; ++index) {
            int missing = actual.get(ARCHETYPES[index]) - selectedCounts[index];
            int remaining = candidatesByArchetype[index].length
                    - (index == archetypeIndex ? candidateIndex : 0);
            if (missing < 0 || remaining < missing) return null;
        }

        int villagerIndex = RoleArchetype.VILLAGER.ordinal();
        int otherVillagers = 0;
        // Villagers still needed beyond the non-good candidates left must be good, which gives a
        // lower bound on the good villagers in the roster.
        if (archetypeIndex <= villagerIndex) {
            int[] villagers = candidatesByArchetype[villagerIndex];
            for (int index = (archetypeIndex == villagerIndex ? candidateIndex : 0);
                    index < villagers.length; ++index)
                if (problem.roles().get(villagers[index]).team() != Team.GOOD) ++otherVillagers;
        }
        // For example, 4 villager slots with 1 good villager seated and 1 non-good candidate left
        // give 1 + max(0, 4 - 1 - 1) = 3.
        int minimumGoodVillagers = selectedGoodVillagers + Math.max(0,
                actual.villagers() - selectedCounts[villagerIndex] - otherVillagers);
        // This many good villager roles from the pool must stay out of the roster: 1 when drunk is
        // seated and 2 more when there are any instigators. With a pool of 5 and the bound of 3
        // above, drunk plus instigators needs 3, but 5 - 3 = 2, so the branch is cut.
        int requiredAbsent = (drunkSelected ? 1 : 0) + (actual.instigators() > 0 ? 2 : 0);
        if (problem.goodVillagers() - minimumGoodVillagers < requiredAbsent) return null;

        // Each setup constraint of a seated role is asked canComplete against a roster made of the
        // seated roles plus every remaining candidate for archetypes still short; any false cuts
        // the branch.
        if (selected.stream().anyMatch(chosen -> !chosen.setupConstraints().isEmpty())) {
            var possible = new ArrayList<>(selected);
            for (int index = archetypeIndex; index < ARCHETYPES.length; ++index)
                if (actual.get(ARCHETYPES[index]) > selectedCounts[index]) {
                    int[] remaining = candidatesByArchetype[index];
                    for (int next = index == archetypeIndex ? candidateIndex : 0;
                            next < remaining.length; ++next)
                        possible.add(problem.roles().get(remaining[next]));
                }
            RoleRoster possibleRoster = new RoleRoster(Map.of(), possible, actual);
            for (RoleDefinition role : selected) {
                if (role.setupConstraints().isEmpty()) continue;
                var context = new RoleSetupConstraintContext(role, configuration, possibleRoster, content);
                for (RoleSetupConstraint constraint : role.setupConstraints())
                    if (!constraint.canComplete(context)) return null;
            }
        }
        // Each seated role becomes a one-option slot, and each open position of an archetype
        // offers all of that archetype's remaining candidates. Open slots may lean on the same
        // candidate, so passing only keeps the branch alive, while the check at full depth sees
        // seated roles only.
        if (!playerConstraints.isEmpty()) {
            var available = new ArrayList<List<RoleDefinition>>();
            selected.forEach(chosen -> available.add(List.of(chosen)));
            for (int index = archetypeIndex; index < ARCHETYPES.length; ++index) {
                int missing = actual.get(ARCHETYPES[index]) - selectedCounts[index];
                var candidates = new ArrayList<RoleDefinition>();
                int[] remaining = candidatesByArchetype[index];
                for (int next = index == archetypeIndex ? candidateIndex : 0;
                        next < remaining.length; ++next)
                    candidates.add(problem.roles().get(remaining[next]));
                for (int slot = 0; slot < missing; ++slot)
                    available.add(candidates);
            }
            if (!canAssign(available, playerConstraints)) return null;
        }

        // All archetypes are full; the roster is returned only when RosterPreflight reports no
        // problems.
        if (archetypeIndex == ARCHETYPES.length) {
            if (RosterPreflight.validate(configuration, new RoleRoster(Map.of(), selected, actual), content).isEmpty())
                return new RosterPlan(selected, actual);
            return null;
        }

        RoleArchetype archetype = ARCHETYPES[archetypeIndex];
        int missing = actual.get(archetype) - selectedCounts[archetypeIndex];
        // This archetype is full, so the search moves to the next one starting at candidate 0.
        if (missing == 0) return chooseRoles(configuration, actual, selected, selectedCounts,
                selectedGoodVillagers, drunkSelected, candidatesByArchetype, archetypeIndex + 1, 0,
                playerConstraints);

        int[] candidates = candidatesByArchetype[archetypeIndex];
        // The upper limit leaves room for the picks still needed; with 5 candidates and 2 missing,
        // the last start position is 3.
        for (int index = candidateIndex; index <= candidates.length - missing; ++index) {
            RoleDefinition role = problem.roles().get(candidates[index]);
            selected.add(role); ++selectedCounts[archetypeIndex];
            RosterPlan plan = chooseRoles(configuration, actual, selected, selectedCounts,
                    selectedGoodVillagers + (archetype == RoleArchetype.VILLAGER && role.team() == Team.GOOD ? 1 : 0),
                    drunkSelected || role.id().equals("drunk"), candidatesByArchetype,
                    archetypeIndex, index + 1, playerConstraints);
            // The pick is undone before the next candidate is tried or a plan is returned.
            --selectedCounts[archetypeIndex]; selected.removeLast();
            if (plan != null) return plan;
        }
        return null;
    }

    /**
     * Bipartite matching of players to slots by augmenting paths, where owners[slot] holds a
     * player index or -1. Each player gets a fresh visited array, and a failed player ends the
     * check because earlier matches are only rerouted, never dropped.
     */
    private static boolean canAssign(List<List<RoleDefinition>> roles,
                                     List<Predicate<RoleDefinition>> constraints) {
        var owners = new int[roles.size()];
        Arrays.fill(owners, -1);
        for (int player = 0; player < constraints.size(); ++player)
            if (!assign(player, roles, constraints, owners, new boolean[roles.size()])) return false;
        return true;
    }
    private static boolean assign(int player, List<List<RoleDefinition>> roles,
                                  List<Predicate<RoleDefinition>> constraints,
                                  int[] owners, boolean[] visited) {
        for (int role = 0; role < roles.size(); ++role) {
            // A slot is usable when any role in it satisfies this player's predicate.
            if (visited[role] || roles.get(role).stream().noneMatch(constraints.get(player)))
                continue;
            visited[role] = true;
            // A free slot is taken directly; an occupied one is taken when its owner can move to
            // another unvisited slot.
            if (owners[role] < 0 || assign(owners[role], roles, constraints, owners, visited)) {
                owners[role] = player; return true;
            }
        }
        return false;
    }
}
