/*
 * Stores two results for each configuration and player count: a role analysis, and the planner's
 * public scenarios. Each is filled lazily and independently. Entries sit in an access-ordered map
 * capped at 32 and are evicted least recently used first. The analysis takes one witness plan,
 * then per role asks the planner for a plan that includes it or one that excludes it. Every plan
 * found marks roles as present or absent. Cache and counter state (map and previousKey) is mutated
 * without locking.
 */
package net.dornerex.veiled.game.content.role.roster.search;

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
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterPlan;
import net.dornerex.veiled.game.content.role.roster.model.RosterScenario;

/**
 * Caches the public role analysis and the public scenarios of a roster
 * configuration per player count. The analysis determines realizable,
 * impossible and guaranteed roles.
 */
public final class RosterAnalysisService {
    public record Analysis(boolean feasible, Set<String> realizableRoles, Set<String> impossibleRoles, Set<String> guaranteedRoles) {
        public Analysis {
            // Set.copyOf stores immutable copies, so later changes to the working sets in compute
            // do not leak into a returned Analysis.
            realizableRoles = Set.copyOf(realizableRoles);
            impossibleRoles = Set.copyOf(impossibleRoles);
            guaranteedRoles = Set.copyOf(guaranteedRoles);
        }
    }
    /**
     * Lookup depends on RosterConfiguration equality, because the configuration is part of this
     * key.
     */
    private record Key(RosterConfiguration configuration, int playerCount) {}
    /**
     * A null field means that half has not been computed yet; the two halves are filled
     * independently.
     */
    private static final class CachedAnalysis {
        private Analysis roles;
        private List<RosterScenario> scenarios;
    }

    private final RosterPlanner planner;
    /**
     * The true flag selects access order, so each get moves its key to the end and the first key
     * is the least recently used.
     */
    private final Map<Key, CachedAnalysis> analyses = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Used only for the invalidation counter, which counts calls whose key differs from the
     * previous call's key, not actual removals.
     */
    private Key previousKey;

    public RosterAnalysisService(RosterPlanner planner) { this.planner = planner; }

    public Analysis analyze(RosterConfiguration configuration, int playerCount) {
        final var entry = entry(configuration, playerCount);
        // An infeasible result is cached too, so a configuration with no roster is not searched
        // again while its entry survives.
        if (entry.roles == null) entry.roles = compute(configuration, playerCount);
        return entry.roles;
    }

    public List<RosterScenario> publicScenarios(RosterConfiguration configuration, int playerCount) {
        final var entry = entry(configuration, playerCount);
        if (entry.scenarios == null) {
            entry.scenarios = planner.publicScenarios(configuration, playerCount);
        }
        return entry.scenarios;
    }

    private CachedAnalysis entry(RosterConfiguration configuration, int playerCount) {
        final var key = new Key(configuration, playerCount);
        if (previousKey != null && !previousKey.equals(key)) {
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_ANALYSIS_INVALIDATIONS, 1);
        }
        previousKey = key;
        var entry = analyses.get(key);
        if (entry != null) {
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_ANALYSIS_HITS, 1);
            return entry;
        }
        PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_ANALYSIS_MISSES, 1);
        // Checked before inserting, so the map never holds more than 32 entries.
        if (analyses.size() == 32) {
            // Access-ordered map: the first key is the least recently used one.
            final var oldest = analyses.keySet().iterator().next();
            analyses.remove(oldest);
            PerformanceRegistry.shared.add(PerformanceCounter.ROSTER_ANALYSIS_EVICTIONS, 1);
        }
        entry = new CachedAnalysis();
        analyses.put(key, entry);
        PerformanceRegistry.shared.gauge(
                PerformanceGauge.ROSTER_ANALYSIS_CACHE_ENTRIES,
                analyses.size());
        return entry;
    }

    private Analysis compute(RosterConfiguration configuration, int playerCount) {
        try (PerformanceTimer.Scope ignored = PerformanceTimer.start(
                PerformanceStage.ROSTER_PUBLIC_ANALYSIS)) {
            final var witness = planner.findAny(configuration, playerCount);
            // With no witness there is no roster at all, so every set is empty and feasible is
            // false.
            if (witness.isEmpty()) return new Analysis(false, Set.of(), Set.of(), Set.of());
            final var present = new HashSet<String>();
            final var absent = new HashSet<String>();
            observe(witness.get(), configuration, present, absent);
            // Sorted ids keep the sequence of planner calls stable from run to run.
            for (final var roleId : configuration.possibleRoleIds().stream().sorted().toList()) {
                // Roles already seen in some plan skip the include search; a role that no plan
                // includes stays out of present and becomes impossible.
                if (!present.contains(roleId)) {
                    planner.findIncluding(configuration, playerCount, roleId).ifPresent(
                            plan -> observe(plan, configuration, present, absent));
                }
                // Runs after the include step, so a role that was just found is also tested for
                // exclusion. E.g. possible roles {a, b} with a witness of [a]: a has no excluding
                // plan and stays guaranteed; b is found only in [a, b], so b is realizable but not
                // guaranteed.
                if (present.contains(roleId) && !absent.contains(roleId)) {
                    planner.findExcluding(configuration, playerCount, roleId).ifPresent(
                            plan -> observe(plan, configuration, present, absent));
                }
            }
            final var impossible = new HashSet<>(configuration.possibleRoleIds());
            impossible.removeAll(present);
            final var guaranteed = new HashSet<>(present);
            guaranteed.removeAll(absent);
            return new Analysis(true, present, impossible, guaranteed);
        }
    }

    private static void observe(RosterPlan plan, RosterConfiguration configuration,
            Set<String> present, Set<String> absent) {
        final var selected = new HashSet<String>();
        plan.selectedRoles().forEach(role -> selected.add(role.id()));
        present.addAll(selected);
        for (final var roleId : configuration.possibleRoleIds()) {
            if (!selected.contains(roleId)) absent.add(roleId);
        }
    }
}
