/*
 * Tunes a sampler's per-identity log weights so that, within each archetype group, the optional
 * role identities are picked about as often as their group mean. It first sorts identities into
 * archetype groups and uses the planner to mark each one as forced, impossible or optional. Each
 * round then samples 192 rosters, turns hit counts into frequencies, and pins forced and
 * impossible identities to 1 and 0. It stops once every group's optional frequencies lie within
 * 0.025 of their mean; otherwise it nudges the weights toward the mean. The weights live in
 * sampler.weights() and are changed in place, so the sampler keeps them after the call, and a
 * final run on a separately derived seed measures the result.
 */
package net.dornerex.veiled.game.content.role.roster.calibration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.RoleSamplingIdentity;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterPlan;
import net.dornerex.veiled.game.content.role.roster.model.RosterSamplingRules;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;

public final class RosterWeightCalibrator {
    /**
     * 192 samples give a frequency step of 1/192, about 0.0052, so the 0.025 tolerance is roughly
     * five hits.
     */
    private static final int SAMPLES_PER_ITERATION = 192;
    private static final int MAX_ITERATIONS = 8;
    private static final double TOLERANCE = 0.025;
    /**
     * Each update adds 1.5 times an identity's gap to its group mean to its log weight; a 0.10
     * shortfall raises it by 0.15.
     */
    private static final double LEARNING_RATE = 1.5;
    /**
     * Log weights are clamped to [-6, 6] after every update so repeated rounds cannot drive them
     * without bound.
     */
    private static final double MAX_ABS_LOG_WEIGHT = 6.0;

    private final ContentCatalog content;
    private final RosterPlanner planner;

    public RosterWeightCalibrator(ContentCatalog content, RosterPlanner planner) {
        this.content = content;
        this.planner = planner;
    }

    public Result calibrate(
            RosterSampler sampler,
            RosterConfiguration configuration,
            int playerCount,
            List<RoleDefinition> forcedRoles,
            RosterSamplingRules rules,
            long calibrationSeed
    ) {
        // Groups and structural classes depend only on the configuration, player count and forced
        // roles, so they are computed once before any sampling.
        Map<String, List<String>> groups = comparisonGroups(configuration);
        Map<String, Integer> structural = classify(configuration, playerCount, forcedRoles, groups);
        Map<String, Double> probabilities = Map.of();
        double maximumDifference = Double.POSITIVE_INFINITY;
        int iteration;
        // iteration is declared outside the loop so the result can report how many update rounds
        // ran: the index at which tolerance was met, or 8 if it never was.
        for (iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
            // Each round derives its own seed from calibrationSeed, so rounds draw different
            // sample streams but a whole run repeats for the same seed.
            probabilities = estimate(
                    sampler,
                    configuration,
                    playerCount,
                    forcedRoles,
                    rules,
                    calibrationSeed + iteration * -7046029254386353131L,
                    groups
            );
            // Pinned identities end up at exactly 0.0 or 1.0, outside the open interval (0, 1), so
            // they are never compared or adjusted below.
            probabilities = applyStructuralClassification(
                    probabilities,
                    structural
            );
            maximumDifference = maximumDifference(
                    probabilities,
                    groups
            );
            if (maximumDifference <= TOLERANCE) break;

            // Effectively final copy for use inside the lambda.
            Map<String, Double> currentProbabilities = probabilities;
            for (List<String> group : groups.values()) {
                // Only identities with a frequency strictly between 0 and 1 take part, so one that
                // sampled zero or all hits in this round is also left unchanged.
                List<String> optional = group.stream()
                        .filter(roleId -> {
                            double p = currentProbabilities.getOrDefault(
                                    roleId,
                                    0.0
                            );
                            return p > 0.0 && p < 1.0;
                        })
                        .toList();
                // A group needs at least two such identities before there is anything to balance.
                if (optional.size() < 2) continue;

                double target = optional.stream()
                        .mapToDouble(currentProbabilities::get)
                        .average()
                        .orElseThrow();
                // Example: frequencies 0.30 and 0.50 give a target of 0.40, so the first log
                // weight rises by 0.15 and the second falls by 0.15.
                for (String id : optional) {
                    double updated = sampler.weights().logWeight(id)
                            + LEARNING_RATE * (target - currentProbabilities.get(id));
                    sampler.weights().setLogWeight(
                            id,
                            Math.max(
                                    -MAX_ABS_LOG_WEIGHT,
                                    Math.min(
                                            MAX_ABS_LOG_WEIGHT,
                                            updated
                                    )
                            )
                    );
                }
            }
        }

        // The final check samples with a differently derived seed, so the reported difference
        // comes from fresh rosters rather than the ones the last update was fitted to; converged
        // follows this check and can be false even when the loop broke early.
        probabilities = estimate(
                sampler,
                configuration,
                playerCount,
                forcedRoles,
                rules,
                calibrationSeed ^ 0xd1b54a32d192ed03L,
                groups
        );
        probabilities = applyStructuralClassification(
                probabilities,
                structural
        );
        maximumDifference = maximumDifference(
                probabilities,
                groups
        );
        return new Result(
                iteration,
                maximumDifference <= TOLERANCE,
                maximumDifference,
                probabilities
        );
    }

    /**
     * Samples 192 rosters and returns, per grouped identity, the share that contain it. Each
     * roster's roles are reduced to a set of identities, so an identity counts at most once per
     * roster even when several variants are selected. computeIfPresent ignores identities outside
     * the groups. Example: 48 hits give 0.25.
     */
    private Map<String, Double> estimate(
            RosterSampler sampler,
            RosterConfiguration configuration,
            int playerCount,
            List<RoleDefinition> forcedRoles,
            RosterSamplingRules rules,
            long seed,
            Map<String, List<String>> groups
    ) {
        // Every grouped identity starts at zero, so one never sampled still reports 0.0.
        Map<String, Integer> hits = new LinkedHashMap<>();
        groups.values()
                .stream()
                .flatMap(Collection::stream)
                .distinct()
                .forEach(id -> hits.put(id, 0));
        Random random = new Random(seed);
        for (int i = 0; i < SAMPLES_PER_ITERATION; i++) {
            RosterPlan plan = sampler.sample(configuration, playerCount, forcedRoles, rules, random);
            Set<String> selected = plan.selectedRoles()
                    .stream()
                    .map(role -> RoleSamplingIdentity.of(role.id()))
                    .collect(Collectors.toSet());
            selected.forEach(id -> hits.computeIfPresent(
                    id,
                    (ignored, value) -> value + 1
            ));
        }
        Map<String, Double> probabilities = new LinkedHashMap<>();
        hits.forEach((id, count) -> probabilities.put(
                id,
                count / (double) SAMPLES_PER_ITERATION
        ));
        return probabilities;
    }

    /**
     * Maps each archetype name to the sorted identities of that archetype among the possible
     * roles. GOON and POTENTIAL_MAN members count as VILLAGER whatever their own archetype. Ids
     * are visited in sorted order and putIfAbsent keeps the first entry, so the alphabetically
     * first role id of an identity decides its group.
     */
    private Map<String, List<String>> comparisonGroups(RosterConfiguration configuration) {
        Map<String, RoleArchetype> archetypes = new LinkedHashMap<>();
        for (String roleId : configuration.possibleRoleIds().stream().sorted().toList()) {
            RoleDefinition role = content.role(roleId);
            String identity = RoleSamplingIdentity.of(roleId);
            RoleArchetype archetype = RoleFamilies.GOON.contains(roleId) || RoleFamilies.POTENTIAL_MAN.contains(roleId)
                    ? RoleArchetype.VILLAGER
                    : role.rosterArchetype();
            archetypes.putIfAbsent(identity, archetype);
        }
        Map<String, List<String>> groups = archetypes.entrySet().stream()
                .collect(Collectors.groupingBy(
                        entry -> entry.getValue().name(),
                        LinkedHashMap::new,
                        Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(ArrayList::new))
                ));
        // Sorting fixes the order in which identities are later compared and updated.
        for (List<String> identities : groups.values()) identities.sort(Comparator.naturalOrder());
        return groups;
    }

    /**
     * Marks each grouped identity 1 if it must appear, -1 if no valid roster can hold it and 0
     * otherwise. A forced family role matches by identity and a forced plain role by any variant
     * with its id. If any variant can be required next to the forced ids, the identity is
     * possible. It still gets 1 if no roster exists with all its variants excluded. Forced family
     * identities are not passed to the planner as required.
     */
    private Map<String, Integer> classify(
            RosterConfiguration configuration,
            int playerCount,
            List<RoleDefinition> forcedRoles,
            Map<String, List<String>> groups
    ) {
        Set<String> forcedIds = forcedRoles.stream()
                .filter(role -> !isFamily(role.id()))
                .map(RoleDefinition::id)
                .collect(Collectors.toSet());
        Set<String> forcedFamilies = forcedRoles.stream()
                .filter(role -> isFamily(role.id()))
                .map(role -> RoleSamplingIdentity.of(role.id()))
                .collect(Collectors.toSet());
        Map<String, Integer> result = new LinkedHashMap<>();
        for (String identity : groups.values().stream().flatMap(Collection::stream).distinct().toList()) {
            List<String> variants = configuration.possibleRoleIds().stream()
                    .filter(roleId -> RoleSamplingIdentity.of(roleId).equals(identity))
                    .sorted()
                    .toList();
            if (forcedFamilies.contains(identity) || variants.stream().anyMatch(forcedIds::contains)) {
                result.put(identity, 1);
                continue;
            }
            boolean possible = variants.stream().anyMatch(variant -> {
                Set<String> required = new HashSet<>(forcedIds);
                required.add(variant);
                return planner.findConstrained(configuration, playerCount, required, Set.of()).isPresent();
            });
            if (!possible) {
                result.put(identity, -1);
                continue;
            }
            Set<String> excluded = new HashSet<>(variants);
            result.put(
                    identity,
                    planner.findConstrained(configuration, playerCount, forcedIds, excluded).isEmpty() ? 1 : 0
            );
        }
        return result;
    }

    /**
     * Works on a copy; an identity with status 0 keeps its sampled frequency.
     */
    private static Map<String, Double> applyStructuralClassification(
            Map<String, Double> probabilities,
            Map<String, Integer> structural
    ) {
        Map<String, Double> result = new LinkedHashMap<>(probabilities);
        structural.forEach((identity, status) -> {
            if (status < 0) {
                result.put(identity, 0.0);
            } else if (status > 0) {
                result.put(identity, 1.0);
            }
        });
        return result;
    }

    private static boolean isFamily(String roleId) {
        return RoleFamilies.GOON.contains(roleId) || RoleFamilies.POTENTIAL_MAN.contains(roleId);
    }

    /**
     * Returns the largest gap between an optional frequency and its group mean, over groups with
     * at least two optional identities, or 0.0 when no group qualifies. Example: 0.20, 0.25 and
     * 0.30 have mean 0.25, giving 0.05.
     */
    private double maximumDifference(
            Map<String, Double> probabilities,
            Map<String, List<String>> groups
    ) {
        double maximum = 0.0;
        for (List<String> group : groups.values()) {
            List<Double> optional = group.stream()
                    .map(probabilities::get)
                    .filter(p -> p != null && p > 0.0 && p < 1.0)
                    .toList();
            if (optional.size() < 2) continue;
            double target = optional.stream().mapToDouble(Double::doubleValue).average().orElseThrow();
            maximum = Math.max(maximum, optional.stream().mapToDouble(p -> Math.abs(p - target)).max().orElse(0.0));
        }
        return maximum;
    }

    public record Result(
            int iterations,
            boolean converged,
            double maximumDifference,
            Map<String, Double> probabilities
    ) {
        /**
         * Map.copyOf makes the map unmodifiable, rejects null keys or values and does not keep
         * insertion order.
         */
        public Result {
            probabilities = Map.copyOf(probabilities);
        }
    }
}
