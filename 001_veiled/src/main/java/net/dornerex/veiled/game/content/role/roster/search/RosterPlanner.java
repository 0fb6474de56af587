/*
 * Searches a configuration's role pool for a roster that fits the player count and the public
 * archetype counts as altered by roster-changing modifier roles, while honouring forced, required,
 * excluded and per-player constraints. A search first calls scope, which compiles the pool into
 * id-sorted index tables and resets the shared feasibility cache and counters whenever the
 * configuration or player count changes. chooseModifiers picks a subset of modifier roles,
 * fillUncached derives the actual counts and candidate lists, and chooseRoles fills each
 * archetype's open slots, pruning with count bounds, family rules, setup constraints and a
 * player-to-slot matching. MatchingCursor runs the same search as queued steps, and
 * publicScenarios lists each feasible modifier subset.
 */
package net.dornerex.veiled.game.content.role.roster.search;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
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
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.content.role.roster.model.RosterPlan;
import net.dornerex.veiled.game.content.role.roster.model.RosterScenario;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraint;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraintContext;

/**
 * Instances keep state between calls: the compiled problem, the feasibility cache, the scenario
 * list and the counters all belong to the configuration and player count last passed to scope.
 */
public final class RosterPlanner {
    private final ContentCatalog content;

    /**
     * Together with cachedPlayerCount, records which configuration problem, feasibility and
     * cachedScenarios were built for; scope compares against both before deciding to recompile.
     */
    private RosterConfiguration cachedConfiguration;
    private int cachedPlayerCount;

    /**
     * Identifies a public scenario by the counts it produces together with the set of modifier ids
     * chosen to reach them.
     */
    private record ScenarioKey(RosterCounts counts, Set<String> modifiers) {
    }

    /**
     * Key of the feasibility cache. It omits configuration and player count because scope clears
     * the cache whenever either changes. exactModifiers is true for fill queries and false for
     * whole-search queries, because in a fill the id set is the complete chosen selection while in
     * a search it holds only the forced roles.
     */
    private record QueryKey(
            Set<String> selectedIds,
            String required,
            Set<String> excluded,
            boolean exactModifiers
    ) {
        /**
         * Copies both sets, so a caller that mutates its own set after the lookup cannot change
         * the hash of a key already stored in the map.
         */
        private QueryKey {
            selectedIds = Set.copyOf(selectedIds);
            excluded = Set.copyOf(excluded);
        }
    }

    /**
     * Maps each query to its result. An empty Optional records a query proven infeasible so it is
     * not searched again, which is why a null from get and a stored empty Optional mean different
     * things.
     */
    private final Map<QueryKey, Optional<RosterPlan>> feasibility = new HashMap<>();

    /**
     * Archetype ordinal indexes every per-archetype array in this class, and chooseRoles fills
     * archetypes in this array's order.
     */
    private static final RoleArchetype[] ARCHETYPES = RoleArchetype.values();

    /**
     * Rebuilt by scope. rolesByArchetype and every int index used during a search point into
     * roles, so they only make sense against a problem compiled from the same id-sorted pool.
     */
    private CompiledRosterProblem problem;
    /**
     * Null until publicScenarios runs for the current scope; scope sets it back to null when it
     * recompiles.
     */
    private List<RosterScenario> cachedScenarios;

    /**
     * Counters reported by diagnostics(); scope zeroes all of them, so they describe only the work
     * done for the current configuration and player count.
     */
    private long queries;
    private long cacheHits;
    private long fillCalls;
    private long searchNodes;
    private long scenarioNanos;

    /**
     * roles is the pool sorted by id; indexes maps each id to its position in roles;
     * rolesByArchetype holds, per archetype ordinal, the positions of roles that do not change the
     * roster; modifiers lists the roster-changing roles; goodVillagers counts pool roles whose
     * archetype is VILLAGER on the good team.
     */
    private record CompiledRosterProblem(
            List<RoleDefinition> roles,
            Map<String, Integer> indexes,
            List<int[]> rolesByArchetype,
            List<RoleDefinition> modifiers,
            int goodVillagers
    ) {
    }

    /**
     * Snapshot of the counters since the last rescope; scenarioNanos sums the wall time of
     * publicScenarios runs that actually enumerated, not those answered from cachedScenarios.
     */
    public record SearchDiagnostics(
            long queries,
            long cacheHits,
            long fillCalls,
            long searchNodes,
            long scenarioNanos
    ) {
    }

    /**
     * Reads the current counter values into a new record, so later searches do not alter a
     * snapshot already returned.
     */
    public SearchDiagnostics diagnostics() {
        return new SearchDiagnostics(
                queries,
                cacheHits,
                fillCalls,
                searchNodes,
                scenarioNanos
        );
    }

    /**
     * Returns early when called again with the same arguments, which keeps the caches. search,
     * fill, publicScenarios and the matching cursor call this before reading problem or the cache,
     * so a change of configuration wipes plans built for another pool before any lookup could
     * return one.
     */
    private void scope(
            RosterConfiguration configuration,
            int playerCount
    ) {
        if (configuration.equals(cachedConfiguration)
                && playerCount == cachedPlayerCount) {
            return;
        }
        try (PerformanceTimer.Scope ignored =
                     PerformanceTimer.start(PerformanceStage.ROSTER_COMPILE)) {
            cachedConfiguration = configuration;
            cachedPlayerCount = playerCount;
            // Cached plans were computed for the old pool and counts, and the gauge below is reset
            // so it matches the emptied cache.
            feasibility.clear();
            PerformanceRegistry.shared.gauge(
                    PerformanceGauge.ROSTER_FEASIBILITY_CACHE_ENTRIES,
                    0
            );
            cachedScenarios = null;
            scenarioNanos = 0;
            searchNodes = 0;
            fillCalls = 0;
            cacheHits = 0;
            queries = 0;

            // Sorting by id fixes the pool order, so recompiling an unchanged pool gives the same
            // indexes and searches visit candidates in the same order.
            List<RoleDefinition> roles = new ArrayList<>();
            for (RoleDefinition role : content.allRoles().stream()
                    .filter(
                            role -> configuration.possibleRoleIds()
                                    .contains(role.id())
                    )
                    .sorted(Comparator.comparing(RoleDefinition::id))
                    .toList()) {
                roles.add(role);
            }
            HashMap<String, Integer> indexes = new HashMap<>();
            for (int index = 0; index < roles.size(); index++) {
                indexes.put(
                        roles.get(index).id(),
                        index
                );
            }
            // Non-modifier role indexes grouped by roster archetype.
            ArrayList<int[]> indexed = new ArrayList<>();
            // A role of the matching roster archetype that changes the roster is left out of these
            // lists; such roles are only ever chosen by the modifier step.
            for (RoleArchetype archetype : ARCHETYPES) {
                indexed.add(
                        IntStream.range(
                                        0,
                                        roles.size()
                                )
                                .filter(
                                        index -> roles.get(index)
                                                .rosterArchetype() == archetype
                                                && !roles.get(index)
                                                .rosterModifier()
                                                .changesRoster()
                                )
                                .toArray()
                );
            }
            // The modifiers list keeps the id order of roles. goodVillagers tests archetype()
            // rather than rosterArchetype(), as fillUncached does when counting good villagers
            // already selected.
            problem = new CompiledRosterProblem(
                    roles,
                    Map.copyOf(indexes),
                    List.copyOf(indexed),
                    roles.stream()
                            .filter(
                                    role -> role.rosterModifier()
                                            .changesRoster()
                            )
                            .toList(),
                    (int) roles.stream()
                            .filter(
                                    role -> role.archetype()
                                            == RoleArchetype.VILLAGER
                                            && role.team()
                                            == Team.GOOD
                            )
                            .count()
            );
        }
    }

    /**
     * Memoizes one feasibility query. On a miss it runs the supplied search once, stores the
     * result even when it is null, and publishes the new cache size as a gauge.
     */
    private RosterPlan cached(
            List<RoleDefinition> selected,
            String required,
            Set<String> excluded,
            boolean exact,
            Supplier<RosterPlan> search
    ) {
        queries++;
        PerformanceRegistry.shared.add(
                PerformanceCounter.ROSTER_QUERIES,
                1
        );
        // Collecting ids into a set means [b, a] and [a, b] share one entry; fillUncached applies
        // modifiers in id order whatever order it receives them, so both lists lead to the same
        // result.
        QueryKey key = new QueryKey(
                selected.stream()
                        .map(RoleDefinition::id)
                        .collect(Collectors.toSet()),
                required,
                excluded,
                exact
        );
        Optional<RosterPlan> previous = feasibility.get(key);
        if (previous != null) {
            cacheHits++;
            PerformanceRegistry.shared.add(
                    PerformanceCounter.ROSTER_CACHE_HITS,
                    1
            );
            // A stored empty Optional turns back into null, the same no-plan signal that the
            // search methods return.
            return previous.orElse(null);
        }
        RosterPlan result = search.get();
        feasibility.put(
                key,
                Optional.ofNullable(result)
        );
        PerformanceRegistry.shared.gauge(
                PerformanceGauge.ROSTER_FEASIBILITY_CACHE_ENTRIES,
                feasibility.size()
        );
        return result;
    }

    public RosterPlanner(
            ContentCatalog content
    ) {
        this.content = content;
    }

    /**
     * Unlike the find methods, reports infeasibility by throwing IllegalStateException instead of
     * returning empty; invalid forced roles raise IllegalArgumentException from search.
     */
    public RosterPlan plan(
            RosterConfiguration configuration,
            int playerCount,
            List<RoleDefinition> forcedRoles,
            Random random
    ) {
        RosterPlan plan = search(
                configuration,
                playerCount,
                forcedRoles,
                null,
                Set.of(),
                null
        );
        if (plan == null) {
            throw new IllegalStateException(
                    "No valid roster can be produced by the selected role pool."
            );
        }
        return plan;
    }

    /**
     * Looks for any roster of the pool with no forced, required or excluded roles; the result is
     * cached for the current scope.
     */
    public Optional<RosterPlan> findAny(
            RosterConfiguration configuration,
            int playerCount
    ) {
        return Optional.ofNullable(
                search(
                        configuration,
                        playerCount,
                        List.of(),
                        null,
                        Set.of(),
                        null
                )
        );
    }

    /**
     * Forced roles must come from the pool, equal the catalog's definitions and have distinct ids,
     * otherwise search throws.
     */
    public Optional<RosterPlan> findWithForcedRoles(
            RosterConfiguration configuration,
            int playerCount,
            List<RoleDefinition> forcedRoles
    ) {
        return Optional.ofNullable(
                search(
                        configuration,
                        playerCount,
                        forcedRoles,
                        null,
                        Set.of(),
                        null
                )
        );
    }

    /**
     * The exclusion also applies to forced roles: fillUncached rejects a selection that contains
     * an excluded role, so forcing and excluding the same role yields empty.
     */
    public Optional<RosterPlan> findWithForcedRolesExcluding(
            RosterConfiguration configuration,
            int playerCount,
            List<RoleDefinition> forcedRoles,
            String excludedRoleId
    ) {
        return Optional.ofNullable(
                search(
                        configuration,
                        playerCount,
                        forcedRoles,
                        null,
                        Set.of(excludedRoleId),
                        null
                )
        );
    }

    /**
     * Takes the player count from the number of predicates, one per player, and needs each player
     * matched to a distinct role of the roster that satisfies that player's predicate. Queries
     * with constraints bypass the feasibility cache.
     */
    public Optional<RosterPlan> findMatching(
            RosterConfiguration configuration,
            List<Predicate<RoleDefinition>> playerConstraints
    ) {
        return Optional.ofNullable(
                search(
                        configuration,
                        playerConstraints.size(),
                        List.of(),
                        null,
                        Set.of(),
                        null,
                        playerConstraints
                )
        );
    }

    /**
     * Copies the predicate list, so later changes by the caller do not reach the work queued by
     * the cursor.
     */
    public MatchingCursor beginMatching(
            RosterConfiguration configuration,
            List<Predicate<RoleDefinition>> constraints
    ) {
        return new MatchingCursor(
                configuration,
                List.copyOf(constraints)
        );
    }

    /**
     * Incremental matching search; each {@link #step()} runs one queued unit of work.
     */
    public final class MatchingCursor {
        private final RosterConfiguration configuration;
        private final int playerCount;
        /**
         * Pending units of work used as a stack: chooseModifiers and chooseRoles push child
         * branches with addFirst and step pops from the front, which gives a depth-first order.
         */
        private final Deque<Supplier<RosterPlan>> work =
                new ArrayDeque<>();

        /**
         * Result of the most recent step; a non-null value ends the search.
         */
        private RosterPlan match;

        /**
         * When the public counts do not total the player count, or the pool names roles the
         * catalog lacks, nothing is queued, so the first step reports completion and possible()
         * returns false.
         */
        private MatchingCursor(
                RosterConfiguration configuration,
                List<Predicate<RoleDefinition>> constraints
        ) {
            this.configuration = configuration;
            playerCount = constraints.size();
            RosterCounts counts =
                    configuration.publicCounts();
            if (counts.total() != playerCount
                    || !content.roles().keySet()
                    .containsAll(configuration.possibleRoleIds())) {
                return;
            }
            scope(
                    configuration,
                    playerCount
            );
            List<RoleDefinition> modifiers =
                    problem.modifiers();
            // selected starts as the immutable List.of(); queued branches never add to a selected
            // list but copy it first, so an immutable start is enough.
            work.add(
                    () -> chooseModifiers(
                            configuration,
                            playerCount,
                            counts,
                            modifiers,
                            0,
                            List.of(),
                            null,
                            Set.of(),
                            null,
                            constraints,
                            work
                    )
            );
        }

        /**
         * Runs one queued supplier and returns true once no work remains, either because the queue
         * drained or because a match cleared it. Rescoping first matters because queued work reads
         * the shared problem, which another query on this planner may have replaced; when scope
         * recompiles it also clears the feasibility cache and counters.
         */
        public boolean step() {
            if (work.isEmpty()) {
                return true;
            }
            scope(
                    configuration,
                    playerCount
            );
            // Interior nodes return null after queuing their children, so only a finished and
            // validated roster produces a non-null match.
            match = work.removeFirst().get();
            if (match != null) {
                work.clear();
            }
            return work.isEmpty();
        }

        /**
         * Meaningful only after step has returned true; calling it while work is still queued
         * throws.
         */
        public boolean possible() {
            if (!work.isEmpty()) {
                throw new IllegalStateException(
                        "Roster search has work remaining"
                );
            }
            return match != null;
        }
    }

    /**
     * A role outside the pool or unknown to the catalog gives empty without searching. Otherwise
     * the role is required: fillUncached either finds it among the chosen modifiers or places it
     * as a fixed pick before filling.
     */
    public Optional<RosterPlan> findIncluding(
            RosterConfiguration configuration,
            int playerCount,
            String roleId
    ) {
        Set<String> rolePool =
                configuration.possibleRoleIds();
        if (!rolePool.contains(roleId)
                || !content.roles().containsKey(roleId)) {
            return Optional.empty();
        }
        return Optional.ofNullable(
                search(
                        configuration,
                        playerCount,
                        List.of(),
                        roleId,
                        Set.of(),
                        null
                )
        );
    }

    /**
     * Requiring and excluding the same id is rejected up front; the exclusion also removes that
     * role from the modifier choices and from every candidate list.
     */
    public Optional<RosterPlan> findIncludingExcluding(
            RosterConfiguration configuration,
            int playerCount,
            String requiredRoleId,
            String excludedRoleId
    ) {
        Set<String> rolePool =
                configuration.possibleRoleIds();
        if (requiredRoleId.equals(excludedRoleId)
                || !rolePool.contains(requiredRoleId)
                || !content.roles().containsKey(requiredRoleId)) {
            return Optional.empty();
        }
        return Optional.ofNullable(
                search(
                        configuration,
                        playerCount,
                        List.of(),
                        requiredRoleId,
                        Set.of(excludedRoleId),
                        null
                )
        );
    }

    /**
     * The excluded role is removed from the modifier choices and from every archetype's
     * candidates.
     */
    public Optional<RosterPlan> findExcluding(
            RosterConfiguration configuration,
            int playerCount,
            String roleId
    ) {
        return Optional.ofNullable(
                search(
                        configuration,
                        playerCount,
                        List.of(),
                        null,
                        Set.of(roleId),
                        null
                )
        );
    }

    /**
     * Passes the required ids to search as forced roles in id order, so they share cache entries
     * with findWithForcedRoles. Empty is returned without searching for ids outside the pool or
     * the catalog, for overlap with excluded, and when more roles are required than there are
     * players.
     */
    public Optional<RosterPlan> findConstrained(
            RosterConfiguration configuration,
            int playerCount,
            Set<String> required,
            Set<String> excluded
    ) {
        if (!configuration.possibleRoleIds()
                .containsAll(required)
                || !content.roles().keySet().containsAll(required)
                || !Collections.disjoint(required, excluded)
                || required.size() > playerCount) {
            return Optional.empty();
        }
        return Optional.ofNullable(
                search(
                        configuration,
                        playerCount,
                        required.stream().sorted().map(content::role).toList(),
                        null,
                        Set.copyOf(excluded),
                        null
                )
        );
    }

    /**
     * Lists one RosterScenario per feasible subset of roster-changing modifiers, with the counts
     * it produces and the pool roles found able to appear under it. The list is cached until the
     * next rescope, so repeated calls return the same instance.
     */
    public List<RosterScenario> publicScenarios(
            RosterConfiguration configuration,
            int playerCount
    ) {
        scope(
                configuration,
                playerCount
        );
        if (cachedScenarios != null) {
            return cachedScenarios;
        }
        // Search nodes are reported as the difference around this call, so the shared counter
        // receives only this analysis's work, including on the early return.
        long beforeNodes = searchNodes;
        try (PerformanceTimer.Scope ignored =
                     PerformanceTimer.start(
                             PerformanceStage.ROSTER_PUBLIC_ANALYSIS
                     )) {
            long start = System.nanoTime();
            Set<String> rolePool =
                    configuration.possibleRoleIds();
            // A total mismatch or an unknown role caches an empty list, so the check is not
            // repeated within this scope.
            if (configuration.publicCounts().total() != playerCount
                    || !content.roles().keySet().containsAll(rolePool)) {
                cachedScenarios = List.of();
                return cachedScenarios;
            }

            RosterCounts base =
                    configuration.publicCounts();
            List<RoleDefinition> modifiers =
                    problem.modifiers();
            // Keeps scenarios in enumeration order: subsets without an earlier modifier come
            // before subsets with it.
            Map<ScenarioKey, RosterScenario> scenarios =
                    new LinkedHashMap<>();
            collectPublicScenarios(
                    configuration,
                    playerCount,
                    rolePool,
                    base,
                    modifiers,
                    0,
                    new ArrayList<>(),
                    scenarios
            );
            // Only runs that reach the enumeration add to scenarioNanos; the early return above
            // skips it.
            long elapsed = System.nanoTime() - start;
            scenarioNanos += elapsed;
            PerformanceRegistry.shared.recordWall(
                    PerformanceStage.ROSTER_PUBLIC_ANALYSIS,
                    elapsed
            );
            cachedScenarios =
                    List.copyOf(scenarios.values());
            return cachedScenarios;
        } finally {
            PerformanceRegistry.shared.add(
                    PerformanceCounter.ROSTER_SEARCH_NODES,
                    searchNodes - beforeNodes
            );
        }
    }

    /**
     * Enumerates every subset of modifiers by recursing once without and once with
     * modifiers[index]; selected is shared and restored with removeLast, and canReachCounts cuts
     * subtrees whose counts cannot work out. With two modifiers a and b, the leaves are visited as
     * {}, {b}, {a}, {a, b}.
     */
    private void collectPublicScenarios(
            RosterConfiguration configuration,
            int playerCount,
            Set<String> rolePool,
            RosterCounts base,
            List<RoleDefinition> modifiers,
            int index,
            List<RoleDefinition> selected,
            Map<ScenarioKey, RosterScenario> output
    ) {
        if (!canReachCounts(base, modifiers, index, selected)) {
            return;
        }
        if (index == modifiers.size()) {
            addPublicScenarioIfLegal(
                    configuration,
                    playerCount,
                    rolePool,
                    base,
                    selected,
                    output
            );
            return;
        }
        collectPublicScenarios(
                configuration,
                playerCount,
                rolePool,
                base,
                modifiers,
                index + 1,
                selected,
                output
        );
        selected.add(modifiers.get(index));
        collectPublicScenarios(
                configuration,
                playerCount,
                rolePool,
                base,
                modifiers,
                index + 1,
                selected,
                output
        );
        selected.removeLast();
    }

    /**
     * A subset counts only if fill finds a witness roster for it. Each pool role not yet seen in
     * some found roster is then tested by a fill that requires it, and every role of a successful
     * roster is added, so one fill can settle several roles at once.
     */
    private void addPublicScenarioIfLegal(
            RosterConfiguration configuration,
            int playerCount,
            Set<String> rolePool,
            RosterCounts base,
            List<RoleDefinition> selectedModifiers,
            Map<ScenarioKey, RosterScenario> output
    ) {
        // The witness is any roster for this subset with no required or excluded roles.
        RosterPlan witness = fill(
                configuration,
                playerCount,
                base,
                selectedModifiers,
                null,
                Set.of(),
                null
        );
        if (witness == null) {
            return;
        }
        Set<String> canAppear = new LinkedHashSet<>();
        witness.selectedRoles()
                .forEach(role -> canAppear.add(role.id()));
        for (String roleId : rolePool.stream().sorted().toList()) {
            if (canAppear.contains(roleId)) {
                continue;
            }
            RoleDefinition role = content.role(roleId);
            // Roster-changing roles are decided by the subset alone: they can appear only when the
            // subset chose them, and no fill is run for them.
            if (role.rosterModifier().changesRoster()) {
                if (selectedModifiers.stream()
                        .anyMatch(
                                selected -> selected.id().equals(roleId)
                        )) {
                    canAppear.add(roleId);
                }
                continue;
            }
            // These fills go through the cache with exactModifiers true, so a role tested once for
            // a subset is not searched again until the next rescope.
            RosterPlan including = fill(
                    configuration,
                    playerCount,
                    base,
                    selectedModifiers,
                    roleId,
                    Set.of(),
                    null
            );
            if (including != null) {
                including.selectedRoles()
                        .forEach(
                                candidate -> canAppear.add(candidate.id())
                        );
            }
        }
        Set<String> modifierIds =
                selectedModifiers.stream()
                        .map(RoleDefinition::id)
                        .collect(
                                Collectors.toCollection(
                                        LinkedHashSet::new
                                )
                        );
        // The key pairs the witness's actual counts with the modifier ids; canAppear keeps
        // discovery order, with the witness's roles first.
        ScenarioKey key = new ScenarioKey(
                witness.actualCounts(),
                Set.copyOf(modifierIds)
        );
        output.put(
                key,
                new RosterScenario(
                        witness.actualCounts(),
                        modifierIds,
                        canAppear
                )
        );
    }

    private RosterPlan search(
            RosterConfiguration configuration,
            int playerCount,
            List<RoleDefinition> forcedRoles,
            String requiredRoleId,
            Set<String> excludedRoleIds,
            Random random
    ) {
        return search(configuration, playerCount, forcedRoles, requiredRoleId, excludedRoleIds, random, List.of());
    }

    /**
     * Validates forced roles, then answers from the feasibility cache unless random is non-null or
     * player constraints are present, in which case it searches afresh. The node counter delta is
     * published in finally, so it is reported even when validation throws.
     */
    private RosterPlan search(
            RosterConfiguration configuration,
            int playerCount,
            List<RoleDefinition> forcedRoles,
            String requiredRoleId,
            Set<String> excludedRoleIds,
            Random random,
            List<Predicate<RoleDefinition>> playerConstraints
    ) {
        scope(
                configuration,
                playerCount
        );
        long beforeNodes = searchNodes;
        try (PerformanceTimer.Scope ignored =
                     PerformanceTimer.start(
                             PerformanceStage.ROSTER_FEASIBILITY
                     )) {
            // Each forced role must be the very definition the catalog holds for its id and must
            // lie in the pool, and no id may appear twice.
            if (forcedRoles.stream()
                    .anyMatch(
                            role -> !role.equals(
                                    content.roles().get(role.id())
                            )
                                    || !configuration.possibleRoleIds()
                                    .contains(role.id())
                    )
                    || forcedRoles.stream()
                    .map(RoleDefinition::id)
                    .distinct()
                    .count() != forcedRoles.size()) {
                throw new IllegalArgumentException(
                        "Invalid forced roles"
                );
            }
            // The cache key has no field for a random source or for player constraints, so such
            // queries must not share cached results.
            if (random != null || !playerConstraints.isEmpty()) {
                return searchUncached(configuration, playerCount, forcedRoles, requiredRoleId, excludedRoleIds, random, playerConstraints);
            }
            return cached(
                    forcedRoles,
                    requiredRoleId,
                    excludedRoleIds,
                    false,
                    () -> searchUncached(
                            configuration,
                            playerCount,
                            forcedRoles,
                            requiredRoleId,
                            excludedRoleIds,
                            null,
                            playerConstraints
                    )
            );
        } finally {
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_SEARCH_NODES, searchNodes - beforeNodes);
        }
    }

    /**
     * Returns null when the public counts do not total the player count or the pool names roles
     * missing from the catalog. Forced roles are validated again here, with a message naming the
     * offending role.
     */
    private RosterPlan searchUncached(
            RosterConfiguration configuration,
            int playerCount,
            List<RoleDefinition> forcedRoles,
            String requiredRoleId,
            Set<String> excludedRoleIds,
            Random random,
            List<Predicate<RoleDefinition>> playerConstraints
    ) {
        Set<String> rolePool =
                configuration.possibleRoleIds();
        RosterCounts base =
                configuration.publicCounts();
        if (base.total() != playerCount
                || !content.roles().keySet().containsAll(rolePool)) {
            return null;
        }
        Set<String> forcedIds = new HashSet<>();
        for (RoleDefinition role : forcedRoles) {
            if (!rolePool.contains(role.id())
                    || !content.role(role.id()).equals(role)
                    || !forcedIds.add(role.id())) {
                throw new IllegalArgumentException(
                        "Invalid forced role " + role.id()
                );
            }
        }
        // Forced and excluded roles are dropped from the modifier choices: a forced modifier
        // already sits in selected, and an excluded one must not be picked.
        List<RoleDefinition> modifiers =
                new ArrayList<>(problem.modifiers()
                        .stream()
                        .filter(
                                role -> !forcedIds.contains(role.id())
                                        && !excludedRoleIds.contains(role.id())
                        )
                        .sorted(Comparator.comparing(RoleDefinition::id))
                        .toList());
        // selected is a fresh mutable copy because the recursive form of chooseModifiers adds and
        // removes modifiers on it in place.
        return chooseModifiers(
                configuration,
                playerCount,
                base,
                modifiers,
                0,
                new ArrayList<>(forcedRoles),
                requiredRoleId,
                excludedRoleIds,
                random,
                playerConstraints
        );
    }

    private RosterPlan chooseModifiers(
            RosterConfiguration configuration,
            int playerCount,
            RosterCounts base,
            List<RoleDefinition> modifiers,
            int index,
            List<RoleDefinition> selected,
            String requiredRoleId,
            Set<String> excludedRoleIds,
            Random random,
            List<Predicate<RoleDefinition>> playerConstraints
    ) {
        return chooseModifiers(
                configuration,
                playerCount,
                base,
                modifiers,
                index,
                selected,
                requiredRoleId,
                excludedRoleIds,
                random,
                playerConstraints,
                null
        );
    }

    /**
     * Walks modifiers in order, trying to include modifiers[index] before leaving it out, and at
     * the end hands the chosen roles to fill. With a work deque it queues both branches instead of
     * recursing, and at the leaf calls fillUncached with the deque so role filling is queued too.
     */
    private RosterPlan chooseModifiers(
            RosterConfiguration configuration,
            int playerCount,
            RosterCounts base,
            List<RoleDefinition> modifiers,
            int index,
            List<RoleDefinition> selected,
            String requiredRoleId,
            Set<String> excludedRoleIds,
            Random random,
            List<Predicate<RoleDefinition>> playerConstraints,
            Deque<Supplier<RosterPlan>> work
    ) {
        // The count bound is checked at every node, including the leaf.
        if (!canReachCounts(base, modifiers, index, selected)) {
            return null;
        }
        if (index == modifiers.size()) {
            return work == null
                    ? fill(configuration, playerCount, base, selected, requiredRoleId, excludedRoleIds, random, playerConstraints)
                    : fillUncached(configuration, playerCount, base, selected, requiredRoleId, excludedRoleIds, random, playerConstraints, work);
        }
        if (work != null) {
            // Pushed last so the branch including the modifier runs first.
            work.addFirst(() -> chooseModifiers(
                    configuration,
                    playerCount,
                    base,
                    modifiers,
                    index + 1,
                    selected,
                    requiredRoleId,
                    excludedRoleIds,
                    random,
                    playerConstraints,
                    work
            ));
            // A copy, because the queued lambda runs later and the list shared with the exclude
            // branch must stay unchanged.
            ArrayList<RoleDefinition> including =
                    new ArrayList<>(selected);
            including.add(modifiers.get(index));
            work.addFirst(() -> chooseModifiers(
                    configuration,
                    playerCount,
                    base,
                    modifiers,
                    index + 1,
                    including,
                    requiredRoleId,
                    excludedRoleIds,
                    random,
                    playerConstraints,
                    work
            ));
            return null;
        }
        RoleDefinition role = modifiers.get(index);
        // Attempt 0 includes the modifier and attempt 1 skips it; selected is restored after the
        // include branch so the skip branch sees the list as it was before.
        for (int attempt = 0; attempt < 2; attempt++) {
            boolean include = attempt == 0;
            if (include) {
                selected.add(role);
                RosterPlan plan = chooseModifiers(
                        configuration,
                        playerCount,
                        base,
                        modifiers,
                        index + 1,
                        selected,
                        requiredRoleId,
                        excludedRoleIds,
                        random,
                        playerConstraints
                );
                selected.removeLast();
                if (plan != null) {
                    return plan;
                }
            } else {
                RosterPlan plan = chooseModifiers(
                        configuration,
                        playerCount,
                        base,
                        modifiers,
                        index + 1,
                        selected,
                        requiredRoleId,
                        excludedRoleIds,
                        random,
                        playerConstraints
                );
                if (plan != null) {
                    return plan;
                }
            }
        }
        return null;
    }

    /**
     * Bounds each archetype count over all remaining modifier choices and rejects
     * branches that cannot fit the selected roles or the available capacity.
     */
    private boolean canReachCounts(
            RosterCounts base,
            List<RoleDefinition> modifiers,
            int next,
            List<RoleDefinition> selected
    ) {
        // Bounds are longs, so sums of deltas cannot overflow before the range test below.
        long[] minimum =
                new long[ARCHETYPES.length];
        long[] maximum =
                new long[ARCHETYPES.length];
        int[] selectedCounts =
                new int[ARCHETYPES.length];
        for (RoleArchetype archetype : ARCHETYPES) {
            minimum[archetype.ordinal()] =
                    maximum[archetype.ordinal()] =
                            base.get(archetype);
        }
        // Selected roles include forced ones, so selectedCounts counts every role already placed
        // in each archetype, not only modifiers.
        for (RoleDefinition role : selected) {
            selectedCounts[role.rosterArchetype().ordinal()]++;
            if (!role.rosterModifier().changesRoster()) {
                continue;
            }
            Optional<RosterCounts> delta =
                    role.rosterModifier().countDelta();
            // A modifier with no fixed count delta cannot be bounded, so the branch is kept and
            // the exact check is left to fillUncached.
            if (delta.isEmpty()) {
                return true;
            }
            for (RoleArchetype archetype : ARCHETYPES) {
                minimum[archetype.ordinal()] +=
                        delta.get().get(archetype);
                maximum[archetype.ordinal()] +=
                        delta.get().get(archetype);
            }
        }
        // Each undecided modifier may be taken or not, so only its negative part lowers the
        // minimum and only its positive part raises the maximum. Example: base villagers 5 and two
        // remaining modifiers with villager deltas -2 and +1 give a range of 3 to 6.
        for (int index = next; index < modifiers.size(); index++) {
            Optional<RosterCounts> delta =
                    modifiers.get(index)
                            .rosterModifier()
                            .countDelta();
            if (delta.isEmpty()) {
                return true;
            }
            for (RoleArchetype archetype : ARCHETYPES) {
                minimum[archetype.ordinal()] +=
                        Math.min(
                                0,
                                delta.get().get(archetype)
                        );
                maximum[archetype.ordinal()] +=
                        Math.max(
                                0,
                                delta.get().get(archetype)
                        );
            }
        }
        // A bound outside int range also gives up and keeps the branch.
        for (RoleArchetype archetype : ARCHETYPES) {
            int index = archetype.ordinal();
            if (minimum[index] < Integer.MIN_VALUE
                    || maximum[index] > Integer.MAX_VALUE) {
                return true;
            }
        }
        // Capacity counts every non-modifier role of the archetype plus every modifier in the
        // compiled pool with that roster archetype, ignoring exclusions, so it is an upper bound
        // on how many roles could fill that archetype.
        for (RoleArchetype archetype : ARCHETYPES) {
            int index = archetype.ordinal();
            int capacity =
                    problem.rolesByArchetype().get(index).length;
            for (RoleDefinition modifier :
                    problem.modifiers()) {
                if (modifier.rosterArchetype() == archetype) {
                    capacity++;
                }
            }
            // Rejects when the count can never reach the roles already placed there, or must
            // exceed the roles available for it. Example: a villager range of 3 to 6 with 4
            // villager roles of capacity passes, since the minimum 3 does not exceed 4.
            if (maximum[index] < selectedCounts[index]
                    || minimum[index] > capacity) {
                return false;
            }
        }
        return true;
    }

    private RosterPlan fill(
            RosterConfiguration configuration,
            int playerCount,
            RosterCounts base,
            List<RoleDefinition> modifiersSelected,
            String requiredRoleId,
            Set<String> excludedRoleIds,
            Random random
    ) {
        return fill(
                configuration,
                playerCount,
                base,
                modifiersSelected,
                requiredRoleId,
                excludedRoleIds,
                random,
                List.of()
        );
    }

    /**
     * Cached front end of fillUncached: rescopes, then memoizes by role ids, required id and
     * exclusions with exactModifiers true; a random source or player constraints force an uncached
     * fill.
     */
    private RosterPlan fill(
            RosterConfiguration configuration,
            int playerCount,
            RosterCounts base,
            List<RoleDefinition> modifiersSelected,
            String requiredRoleId,
            Set<String> excludedRoleIds,
            Random random,
            List<Predicate<RoleDefinition>> playerConstraints
    ) {
        scope(
                configuration,
                playerCount
        );
        if (random != null || !playerConstraints.isEmpty()) {
            return fillUncached(configuration, playerCount, base, modifiersSelected, requiredRoleId, excludedRoleIds, random, playerConstraints);
        }
        return cached(
                modifiersSelected,
                requiredRoleId,
                excludedRoleIds,
                true,
                () -> fillUncached(
                        configuration,
                        playerCount,
                        base,
                        modifiersSelected,
                        requiredRoleId,
                        excludedRoleIds,
                        null,
                        playerConstraints
                )
        );
    }

    private RosterPlan fillUncached(
            RosterConfiguration configuration,
            int playerCount,
            RosterCounts base,
            List<RoleDefinition> modifiersSelected,
            String requiredRoleId,
            Set<String> excludedRoleIds,
            Random random,
            List<Predicate<RoleDefinition>> playerConstraints
    ) {
        return fillUncached(
                configuration,
                playerCount,
                base,
                modifiersSelected,
                requiredRoleId,
                excludedRoleIds,
                random,
                playerConstraints,
                null
        );
    }

    /**
     * Turns a fixed set of already chosen roles into a roster: it derives the actual counts,
     * places the required role, builds each archetype's candidate list and starts chooseRoles at
     * the first archetype. modifiersSelected may also hold forced non-modifier roles, since search
     * seeds the selection with them.
     */
    private RosterPlan fillUncached(
            RosterConfiguration configuration,
            int playerCount,
            RosterCounts base,
            List<RoleDefinition> modifiersSelected,
            String requiredRoleId,
            Set<String> excludedRoleIds,
            Random random,
            List<Predicate<RoleDefinition>> playerConstraints,
            Deque<Supplier<RosterPlan>> work
    ) {
        fillCalls++;
        PerformanceRegistry.shared.add(
                PerformanceCounter.ROSTER_FILL_CALLS,
                1
        );
        RosterCounts actual = base;
        // Modifiers are applied in id order, so the counts depend only on which roles are chosen,
        // as the set-based cache key assumes.
        for (RoleDefinition role : modifiersSelected.stream()
                .sorted(
                        Comparator.comparing(RoleDefinition::id)
                )
                .toList()) {
            if (role.rosterModifier().changesRoster()) {
                actual = role.rosterModifier()
                        .modify(actual);
            }
        }
        // Counts must stay non-negative and total the player count, and no chosen role may be
        // excluded; this is where a forced role that is also excluded fails.
        if (actual.villagers() < 0
                || actual.burdeners() < 0
                || actual.accomplices() < 0
                || actual.instigators() < 0
                || actual.neutrals() < 0
                || actual.total() != playerCount
                || modifiersSelected.stream()
                .anyMatch(
                        role -> excludedRoleIds.contains(role.id())
                )) {
            return null;
        }
        // A required role that changes the roster can only come from the modifier choice, so a
        // subset without it is rejected instead of adding it as a plain pick.
        if (requiredRoleId != null
                && content.role(requiredRoleId)
                .rosterModifier()
                .changesRoster()
                && modifiersSelected.stream()
                .noneMatch(
                        role -> role.id().equals(requiredRoleId)
                )) {
            return null;
        }

        List<RoleDefinition> selected =
                new ArrayList<>(modifiersSelected);
        boolean[] selectedIndexes =
                new boolean[problem.roles().size()];
        int[] selectedCounts =
                new int[ARCHETYPES.length];
        for (RoleDefinition role : selected) {
            selectedIndexes[
                    problem.indexes()
                            .get(role.id())
                    ] = true;
            selectedCounts[
                    role.rosterArchetype().ordinal()
                    ]++;
        }
        // A required non-modifier role not yet present is placed before filling, so any roster
        // found here contains it; an excluded required role ends the branch.
        if (requiredRoleId != null
                && !selectedIndexes[
                problem.indexes()
                        .get(requiredRoleId)
                ]) {
            if (excludedRoleIds.contains(requiredRoleId)) {
                return null;
            }
            RoleDefinition required =
                    content.role(requiredRoleId);
            selected.add(required);
            selectedIndexes[
                    problem.indexes()
                            .get(requiredRoleId)
                    ] = true;
            selectedCounts[
                    required.rosterArchetype().ordinal()
                    ]++;
        }

        // Candidates per archetype are the non-modifier roles neither chosen nor excluded, in pool
        // id order. Example: 3 villagers needed with 1 already placed leaves missing 2; if only 1
        // candidate remains, the fill fails here.
        int[][] candidatesByArchetype =
                new int[ARCHETYPES.length][];
        for (RoleArchetype archetype : ARCHETYPES) {
            int missing =
                    actual.get(archetype)
                            - selectedCounts[archetype.ordinal()];
            // Negative when forced or chosen roles already overfill this archetype of the actual
            // counts.
            if (missing < 0) {
                return null;
            }
            int[] available =
                    problem.rolesByArchetype()
                            .get(archetype.ordinal());
            int[] candidates =
                    new int[available.length];
            int size = 0;
            for (int index : available) {
                if (!selectedIndexes[index]
                        && !excludedRoleIds.contains(
                        problem.roles()
                                .get(index)
                                .id()
                )) {
                    candidates[size++] = index;
                }
            }
            if (size < missing) {
                return null;
            }
            candidates =
                    Arrays.copyOf(candidates, size);
            candidatesByArchetype[archetype.ordinal()] =
                    candidates;
        }

        // Starting values that chooseRoles updates with each pick for its absent-villager check.
        int selectedGoodVillagers =
                (int) selected.stream()
                        .filter(
                                role -> role.archetype()
                                        == RoleArchetype.VILLAGER
                                        && role.team()
                                        == Team.GOOD
                        )
                        .count();
        // The id "drunk" is matched literally; its presence adds one to the good villagers that
        // must stay out of play.
        boolean drunkSelected =
                selected.stream()
                        .anyMatch(
                                role -> role.id()
                                        .equals("drunk")
                        );
        return chooseRoles(
                configuration,
                actual,
                selected,
                selectedCounts,
                selectedGoodVillagers,
                drunkSelected,
                candidatesByArchetype,
                0,
                0,
                playerConstraints,
                work
        );
    }

    /**
     * Depth-first search over which candidates fill each archetype, in ordinal order.
     * candidateIndex is the first candidate still allowed in the current archetype, so picks
     * within an archetype are taken in increasing index order and each combination is tried once.
     * Every node runs the pruning checks below before branching.
     */
    private RosterPlan chooseRoles(
            RosterConfiguration configuration,
            RosterCounts actual,
            List<RoleDefinition> selected,
            int[] selectedCounts,
            int selectedGoodVillagers,
            boolean drunkSelected,
            int[][] candidatesByArchetype,
            int archetypeIndex,
            int candidateIndex,
            List<Predicate<RoleDefinition>> playerConstraints,
            Deque<Supplier<RosterPlan>> work
    ) {
        searchNodes++;
        // Family rules are checked on the partial selection at every node, not only on complete
        // rosters.
        if (!RoleFamilies.partialValid(selected)) {
            return null;
        }
        // Each required companion must be in the compiled pool, belong to an archetype that is not
        // finished and still has a free slot, and still be a candidate at or after the cursor;
        // otherwise no extension of this selection can contain it.
        for (String required :
                RoleFamilies.requiredCompanions(selected)) {
            Integer requiredIndex =
                    problem.indexes().get(required);
            if (requiredIndex == null) {
                return null;
            }
            int group =
                    problem.roles()
                            .get(requiredIndex)
                            .rosterArchetype()
                            .ordinal();
            // group below archetypeIndex means that archetype's picks are already fixed.
            if (group < archetypeIndex
                    || actual.get(ARCHETYPES[group])
                    <= selectedCounts[group]) {
                return null;
            }
            // In the current archetype only candidates at or after the cursor are still open; in
            // later archetypes the whole list is.
            int start =
                    group == archetypeIndex
                            ? candidateIndex
                            : 0;
            boolean available = false;
            for (int next = start;
                 next < candidatesByArchetype[group].length;
                 next++) {
                available |=
                        candidatesByArchetype[group][next]
                                == requiredIndex;
            }
            if (!available) {
                return null;
            }
        }
        // Every archetype from here on needs enough unused candidates for its open slots. Example:
        // 2 missing with candidateIndex 3 in a list of 4 leaves 1 candidate, so the node is cut.
        for (int index = archetypeIndex;
             index < ARCHETYPES.length;
             index++) {
            int missing =
                    actual.get(ARCHETYPES[index])
                            - selectedCounts[index];
            int remaining = candidatesByArchetype[index].length
                    - (index == archetypeIndex
                    ? candidateIndex
                    : 0);
            if (missing < 0 || remaining < missing) {
                return null;
            }
        }
        // Enough good villagers must stay out of play for the roles that need absent ones.
        int villagerIndex =
                RoleArchetype.VILLAGER.ordinal();
        int otherVillagers = 0;
        // Non-good villager candidates count only while villager slots are still open; once
        // villagers are fixed, otherVillagers stays 0 and no villager slot is missing.
        if (archetypeIndex <= villagerIndex) {
            int[] villagers =
                    candidatesByArchetype[villagerIndex];
            for (int index = archetypeIndex == villagerIndex
                    ? candidateIndex
                    : 0;
                 index < villagers.length;
                 index++) {
                if (problem.roles()
                        .get(villagers[index])
                        .team()
                        != Team.GOOD) {
                    otherVillagers++;
                }
            }
        }
        // Lower bound on good villagers in the final roster: those already chosen plus open
        // villager slots that non-good candidates cannot cover. Example: 4 open slots, 1 non-good
        // candidate and 2 good villagers chosen give 2 + 3 = 5.
        int minimumGoodVillagers =
                selectedGoodVillagers
                        + Math.max(
                        0,
                        actual.villagers()
                                - selectedCounts[villagerIndex]
                                - otherVillagers
                );
        // The "drunk" and "mummer" ids each add one and any instigators add two; the pool's good
        // villagers minus the lower bound must cover this. Example: 8 in the pool, a bound of 5
        // and drunk with instigators needing 3 passes exactly.
        int requiredAbsent =
                (drunkSelected ? 1 : 0)
                        + (selected.stream()
                        .anyMatch(
                                role -> role.id()
                                        .equals("mummer")
                        )
                        ? 1
                        : 0)
                        + (actual.instigators() > 0 ? 2 : 0);
        if (problem.goodVillagers()
                - minimumGoodVillagers
                < requiredAbsent) {
            return null;
        }
        // Setup constraints are asked against the chosen roles plus every remaining candidate of
        // archetypes that still have open slots, the largest role set this branch could still draw
        // from.
        if (selected.stream()
                .anyMatch(
                        role -> !role.setupConstraints()
                                .isEmpty()
                )) {
            ArrayList<RoleDefinition> possible =
                    new ArrayList<>(selected);
            for (int index = archetypeIndex;
                 index < ARCHETYPES.length;
                 index++) {
                if (actual.get(ARCHETYPES[index])
                        > selectedCounts[index]) {
                    int[] remaining =
                            candidatesByArchetype[index];
                    for (int next =
                         index == archetypeIndex
                                 ? candidateIndex
                                 : 0;
                         next < remaining.length;
                         next++) {
                        possible.add(
                                problem.roles()
                                        .get(remaining[next])
                        );
                    }
                }
            }
            RoleRoster possibleRoster =
                    new RoleRoster(
                            Map.of(),
                            possible,
                            actual
                    );
            for (RoleDefinition role : selected) {
                if (role.setupConstraints().isEmpty()) {
                    continue;
                }
                RoleSetupConstraintContext context =
                        new RoleSetupConstraintContext(
                                role,
                                configuration,
                                possibleRoster,
                                content
                        );
                for (RoleSetupConstraint constraint :
                        role.setupConstraints()) {
                    if (!constraint.canComplete(context)) {
                        return null;
                    }
                }
            }
        }
        // Builds one slot per role: a fixed slot for each chosen role and, per open slot, the
        // shared list of remaining candidates of that archetype. A shared list lets one role serve
        // several slots, so passing does not guarantee a completion, but failing proves none
        // exists; on a full roster each slot is a single role and the test is exact.
        if (!playerConstraints.isEmpty()) {
            ArrayList<List<RoleDefinition>> available =
                    new ArrayList<>();
            selected.forEach(
                    role -> available.add(List.of(role))
            );
            for (int index = archetypeIndex;
                 index < ARCHETYPES.length;
                 index++) {
                int missing =
                        actual.get(ARCHETYPES[index])
                                - selectedCounts[index];
                ArrayList<RoleDefinition> candidates =
                        new ArrayList<>();
                int[] remaining =
                        candidatesByArchetype[index];
                for (int next =
                     index == archetypeIndex
                             ? candidateIndex
                             : 0;
                     next < remaining.length;
                     next++) {
                    candidates.add(
                            problem.roles()
                                    .get(remaining[next])
                    );
                }
                for (int slot = 0; slot < missing; slot++) {
                    available.add(candidates);
                }
            }
            if (!canAssign(available, playerConstraints)) {
                return null;
            }
        }

        // All archetypes are full; the roster is accepted only when RosterPreflight.validate
        // returns no issues.
        if (archetypeIndex == ARCHETYPES.length) {
            return RosterPreflight
                    .validate(
                            configuration,
                            new RoleRoster(
                                    Map.of(),
                                    selected,
                                    actual
                            ),
                            content
                    )
                    .isEmpty()
                    ? new RosterPlan(
                    selected,
                    actual
            )
                    : null;
        }

        RoleArchetype archetype =
                ARCHETYPES[archetypeIndex];
        int missing =
                actual.get(archetype)
                        - selectedCounts[archetypeIndex];
        // This archetype is full, so the search moves to the next one starting from its first
        // candidate; in queued mode that step becomes a work item.
        if (missing == 0) {
            if (work == null) {
                return chooseRoles(configuration, actual, selected, selectedCounts, selectedGoodVillagers, drunkSelected, candidatesByArchetype, archetypeIndex + 1, 0, playerConstraints, null);
            }
            work.addFirst(() -> chooseRoles(
                    configuration,
                    actual,
                    selected,
                    selectedCounts,
                    selectedGoodVillagers,
                    drunkSelected,
                    candidatesByArchetype,
                    archetypeIndex + 1,
                    0,
                    playerConstraints,
                    work
            ));
            return null;
        }
        int[] candidates =
                candidatesByArchetype[archetypeIndex];
        // Queued branches each get their own copy of the selection and counts, because they run
        // after this call has returned.
        if (work != null) {
            // Queued in reverse so the lowest candidate index is processed first.
            for (int index = candidates.length - missing;
                 index >= candidateIndex;
                 index--) {
                RoleDefinition role =
                        problem.roles().get(candidates[index]);
                ArrayList<RoleDefinition> nextRoles =
                        new ArrayList<>(selected);
                nextRoles.add(role);
                int[] nextCounts =
                        selectedCounts.clone();
                nextCounts[archetypeIndex]++;
                int nextIndex = index + 1;
                work.addFirst(
                        () -> chooseRoles(
                                configuration,
                                actual,
                                nextRoles,
                                nextCounts,
                                selectedGoodVillagers
                                        + (archetype
                                        == RoleArchetype.VILLAGER
                                        && role.team()
                                        == Team.GOOD
                                        ? 1
                                        : 0),
                                drunkSelected
                                        || role.id()
                                        .equals("drunk"),
                                candidatesByArchetype,
                                archetypeIndex,
                                nextIndex,
                                playerConstraints,
                                work
                        )
                );
            }
            return null;
        }
        // The upper bound leaves room for the remaining picks: with 5 candidates and 2 missing,
        // the first pick ranges over indexes up to 3 so a second candidate can still follow it.
        for (int index = candidateIndex;
             index <= candidates.length - missing;
             index++) {
            RoleDefinition role =
                    problem.roles()
                            .get(candidates[index]);
            // selected and selectedCounts are shared down the recursion and restored after each
            // branch, before its result is checked.
            selected.add(role);
            selectedCounts[archetypeIndex]++;
            RosterPlan plan =
                    chooseRoles(
                            configuration,
                            actual,
                            selected,
                            selectedCounts,
                            selectedGoodVillagers
                                    + (archetype
                                    == RoleArchetype.VILLAGER
                                    && role.team()
                                    == Team.GOOD
                                    ? 1
                                    : 0),
                            drunkSelected
                                    || role.id()
                                    .equals("drunk"),
                            candidatesByArchetype,
                            archetypeIndex,
                            index + 1,
                            playerConstraints,
                            null
                    );
            selectedCounts[archetypeIndex]--;
            selected.removeLast();
            if (plan != null) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Bipartite matching of players to role slots using augmenting paths.
     */
    private static boolean canAssign(
            List<List<RoleDefinition>> roles,
            List<Predicate<RoleDefinition>> constraints
    ) {
        // owners[slot] holds the player matched to that slot, or -1. Each player gets a fresh
        // visited array for its path search, and the check fails as soon as one player cannot be
        // placed, including when there are more players than slots.
        int[] owners = new int[roles.size()];
        Arrays.fill(owners, -1);
        for (int player = 0; player < constraints.size(); player++) {
            if (!assign(player, roles, constraints, owners, new boolean[roles.size()])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A slot fits the player if any of its roles satisfies the player's predicate; a free slot is
     * taken directly, an owned one only if its owner can move elsewhere. Example: slots [A] and
     * [B, C]; player 0 accepts A or B and takes slot 0, then player 1 accepts only A, so player 0
     * moves to slot 1 and player 1 gets slot 0.
     */
    private static boolean assign(
            int player,
            List<List<RoleDefinition>> roles,
            List<Predicate<RoleDefinition>> constraints,
            int[] owners,
            boolean[] visited
    ) {
        for (int role = 0; role < roles.size(); role++) {
            if (visited[role] || roles.get(role).stream().noneMatch(constraints.get(player))) {
                continue;
            }
            // Marking before recursing stops a displaced owner from trying this slot again and
            // keeps each path search finite.
            visited[role] = true;
            if (owners[role] < 0 || assign(owners[role], roles, constraints, owners, visited)) {
                owners[role] = player;
                return true;
            }
        }
        return false;
    }
}
