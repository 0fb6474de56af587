/*
 * Reports, for a role pool and player count, which pool roles occur in at least one feasible
 * roster, in none, or in all. It caches that report together with the planner's public scenarios.
 * Entries are keyed by configuration and player count in an access-ordered map that drops the
 * least recently used entry at 32 entries. compute finds one feasible plan, then asks the planner
 * for plans that include or exclude each role, and observe folds every plan found into a
 * seen-present set and a seen-absent set.
 */
package net.dornerex.veiled.game.role;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceGauge;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;

/**
 * Performance is bounded by the roster pool rather than by its non-empty subset
 * space. For instance, ten possible roles on fifteen players need at most 21
 * feasibility solves: an initial witness and two solves per possible role.
 */
public final class RosterAnalysisService {

    /**
     * Which pool roles can appear in some valid roster, in none, or in every one.
     */
    public record Analysis(
            boolean feasible,
            Set<String> realizableRoles,
            Set<String> impossibleRoles,
            Set<String> guaranteedRoles
    ) {
        public Analysis {
            // Copying makes the result immutable and detaches it from the working sets that
            // compute keeps mutating.
            realizableRoles = Set.copyOf(realizableRoles);
            impossibleRoles = Set.copyOf(impossibleRoles);
            guaranteedRoles = Set.copyOf(guaranteedRoles);
        }
    }

    /**
     * Record equality lets an equal configuration and player count reuse one cache entry.
     */
    private record Key(RosterConfiguration configuration, int playerCount) {
    }

    private static final int MAX_CACHE_ENTRIES = 32;

    /**
     * The two fields fill lazily and independently, so an entry may hold either one, both or
     * neither.
     */
    private static final class CachedAnalysis {
        private Analysis roles;
        private List<RosterScenario> scenarios;
    }

    private final RosterPlanner planner;

    /**
     * The true flag orders entries by access, so the first key in iteration order is the least
     * recently used.
     */
    private final Map<Key, CachedAnalysis> analyses = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Only the most recent key, kept to count switches between keys.
     */
    private Key previousKey;

    public RosterAnalysisService(RosterPlanner planner) {
        this.planner = planner;
    }

    public Analysis analyze(RosterConfiguration configuration, int playerCount) {
        var cached = entry(configuration, playerCount);
        if (cached.roles == null) {
            cached.roles = compute(configuration, playerCount);
        }
        return cached.roles;
    }

    public List<RosterScenario> publicScenarios(RosterConfiguration configuration, int playerCount) {
        var cached = entry(configuration, playerCount);
        if (cached.scenarios == null) {
            cached.scenarios = planner.publicScenarios(configuration, playerCount);
        }
        return cached.scenarios;
    }

    private CachedAnalysis entry(RosterConfiguration configuration, int playerCount) {
        var key = new Key(configuration, playerCount);
        // Counted whenever the key differs from the previous call's, even when the new key is
        // still cached.
        if (previousKey != null && !previousKey.equals(key)) {
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_ANALYSIS_INVALIDATIONS, 1L);
        }
        previousKey = key;
        var cached = analyses.get(key);
        if (cached != null) {
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_ANALYSIS_HITS, 1L);
            return cached;
        }
        PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_ANALYSIS_MISSES, 1L);
        // Evicts before inserting, so the map never holds more than 32 entries; a get refreshes a
        // key's place, so a key that is read often survives.
        if (analyses.size() == MAX_CACHE_ENTRIES) {
            var eldestKey = analyses.keySet().iterator().next();
            analyses.remove(eldestKey);
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_ANALYSIS_EVICTIONS, 1L);
        }
        cached = new CachedAnalysis();
        // Stored before anything is computed, so if compute throws, the entry stays empty and the
        // next call retries.
        analyses.put(key, cached);
        PerformanceRegistry.shared.gauge(PerformanceGauge.ROSTER_ANALYSIS_CACHE_ENTRIES, analyses.size());
        return cached;
    }

    private Analysis compute(RosterConfiguration configuration, int playerCount) {
        try (var ignored = PerformanceTimer.start(PerformanceStage.ROSTER_PUBLIC_ANALYSIS)) {
            // Any feasible plan seeds the present and absent sets; without one nothing is feasible.
            var witness = planner.findAny(configuration, playerCount);
            if (witness.isEmpty()) {
                return new Analysis(false, Set.of(), Set.of(), Set.of());
            }

            var possible = new HashSet<String>();
            var eliminated = new HashSet<String>();
            observe(witness.get(), configuration, possible, eliminated);

            // Sorted so roles are probed in a fixed order.
            for (var roleId : configuration.possibleRoleIds().stream().sorted().toList()) {
                // The including solve is skipped when an earlier plan already showed the role
                // present.
                if (!possible.contains(roleId)) {
                    planner.findIncluding(configuration, playerCount, roleId)
                            .ifPresent(plan -> observe(plan, configuration, possible, eliminated));
                }
                // Only roles seen present and never seen absent need the excluding solve. For
                // example, if the witness holds A but not B, then B gets an including solve and A
                // gets an excluding one.
                if (possible.contains(roleId) && !eliminated.contains(roleId)) {
                    planner.findExcluding(configuration, playerCount, roleId)
                            .ifPresent(plan -> observe(plan, configuration, possible, eliminated));
                }
            }

            // Impossible is the pool minus everything seen present; guaranteed is everything seen
            // present minus anything seen absent.
            var impossible = new HashSet<>(configuration.possibleRoleIds());
            impossible.removeAll(possible);
            var guaranteed = new HashSet<>(possible);
            guaranteed.removeAll(eliminated);
            return new Analysis(true, possible, impossible, guaranteed);
        }
    }

    private static void observe(
            RosterPlan plan,
            RosterConfiguration configuration,
            Set<String> possible,
            Set<String> eliminated
    ) {
        // Roles in the plan become possible; every pool role missing from the plan is marked as
        // not guaranteed.
        var present = new HashSet<String>();
        plan.selectedRoles().forEach(role -> present.add(role.id()));
        possible.addAll(present);
        for (var roleId : configuration.possibleRoleIds()) {
            if (!present.contains(roleId)) {
                eliminated.add(roleId);
            }
        }
    }
}
