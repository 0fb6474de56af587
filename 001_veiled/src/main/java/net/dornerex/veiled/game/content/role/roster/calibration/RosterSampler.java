/*
 * Samples a roster plan for a player count from a configuration's role pool. The sampler first
 * compiles scenarios: each subset of roster-changing modifier roles whose modified archetype
 * counts fit the player count. Scenarios are weighted from the shared weight table. Each proposal
 * picks a scenario by weight and fills the remaining archetype slots by weighted sampling. It is
 * then checked against required families, preflight validation and the match rules, and accepted
 * with probability one over its number of legal family-variant realizations. After PROPOSAL_BUDGET
 * failed attempts, exactSample enumerates every legal roster instead. calibrate swaps in a
 * calibrated weight table that later sampling reads.
 */
package net.dornerex.veiled.game.content.role.roster.calibration;

import java.util.ArrayList;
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
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.game.content.role.roster.model.RosterPlan;
import net.dornerex.veiled.game.content.role.roster.model.RosterSamplingRules;
import net.dornerex.veiled.game.content.role.roster.search.RosterPlanner;
import net.dornerex.veiled.game.content.role.roster.search.RosterPreflight;
import net.dornerex.veiled.game.content.role.roster.search.RosterSearchBudgetExceededException;
import net.dornerex.veiled.game.content.role.roster.search.WeightedRoleCombination;

/**
 * Samples rosters by choosing a modifier scenario in proportion to its combined role weights, filling the
 * remaining archetype slots by weighted sampling and accepting or rejecting each proposal. When no proposal
 * is accepted within the budget, it falls back to a bounded exact enumeration.
 */
public final class RosterSampler {
	/**
	 * Number of proposal attempts in sample before it gives up and calls exactSample.
	 */
	private static final int PROPOSAL_BUDGET = 10_000;
	/**
	 * Cap on recursive calls, counted across enumerateArchetype and enumerateCombination within
	 * one exactSample; one call past it throws RosterSearchBudgetExceededException.
	 */
	private static final int EXACT_SEARCH_BUDGET = 50_000;

	private final ContentCatalog content;
	private final RosterPlanner planner;
	private final RosterRoleWeights weights = new RosterRoleWeights();
	/**
	 * The third constructor argument true makes iteration follow access order, so the head is the
	 * least recently used key; sample evicts heads once there are more than 64 entries.
	 */
	private final Map<String, List<Scenario>> scenarioCache = new LinkedHashMap<>(16, 0.75F, true);
	private final RosterCalibrationCache calibrationCache;
	/**
	 * Lifetime counters that are never reset; calibrate also adds the counts of the temporary
	 * sampler it runs on a cache miss.
	 */
	private long proposals, accepted, rejected, exactFallbacks;
	private int calibrationIterations;
	private boolean calibrationConverged;

	/**
	 * A modifier subset, the archetype counts left after applying those modifiers to the public
	 * counts, and the summed weight of every way to fill that scenario.
	 */
	private record Scenario(List<RoleDefinition> modifiers, RosterCounts actual, double weight) {
	}
	/**
	 * key joins the sorted sampling identities, so variants of the same family share it; roles is
	 * an immutable snapshot of the selection.
	 */
	private record CanonicalPlan(String key, List<RoleDefinition> roles, RosterCounts counts, double weight) {
	}

	public record Diagnostics(long proposals, long accepted, long rejected, long exactFallbacks,
			int calibrationIterations, boolean calibrationConverged, double maximumMarginalDifference) {
	}

	/**
	 * maximumMarginalDifference stays NaN until calibrate has run on this sampler.
	 */
	public Diagnostics diagnostics() {
		return new Diagnostics(proposals, accepted, rejected, exactFallbacks, calibrationIterations,
				calibrationConverged, maximumMarginalDifference);
	}

	private double maximumMarginalDifference = Double.NaN;

	/**
	 * Returns the live table rather than a copy, so changes made through it affect later scenario
	 * weights and filler draws.
	 */
	RosterRoleWeights weights() {
		return weights;
	}

	public RosterWeightCalibrator.Result calibrate(RosterConfiguration configuration, int playerCount,
	                                               List<RoleDefinition> forcedRoles, RosterSamplingRules rules) {
		// Ids are sorted before they are joined, so the same pool and forced roles in any order
		// give the same key; an empty rules cache key passes null to the cache.
		String key = rules.cacheKey().isEmpty() ? null
				: configuration.publicCounts() + "|" + configuration.possibleRoleIds().stream().sorted().toList()
				+ "|" + playerCount + "|" + forcedRoles.stream().map(RoleDefinition::id).sorted().toList() + "|"
				+ rules.cacheKey();
		// A fresh planner and sampler do the calibration work, so its trial sampling never touches
		// this sampler's weights or scenario cache; the fixed long constant makes every
		// computation for the same inputs start alike.
		RosterCalibrationCache.Calibration cached = calibrationCache.getOrCompute(content, key, () -> {
			RosterPlanner workPlanner = new RosterPlanner(content);
			RosterSampler work = new RosterSampler(content, workPlanner);
			RosterWeightCalibrator.Result result = new RosterWeightCalibrator(content, workPlanner)
					.calibrate(work, configuration, playerCount, forcedRoles, rules, 7640891576956012809L);
			// Counters are merged only when the lambda runs, so a cache hit adds nothing to this
			// sampler's proposal statistics.
			proposals += work.proposals;
			accepted += work.accepted;
			rejected += work.rejected;
			exactFallbacks += work.exactFallbacks;
			return new RosterCalibrationCache.Calibration(work.weights.snapshot(), result);
		});
		// Runs on both hit and miss, replacing the whole weight table and refreshing the values
		// diagnostics reports.
		weights.replaceWith(cached.weights());
		calibrationIterations = cached.result().iterations();
		calibrationConverged = cached.result().converged();
		maximumMarginalDifference = cached.result().maximumDifference();
		return cached.result();
	}

	/**
	 * Each sampler built this way gets its own calibration cache, so calibrations are not shared
	 * with other samplers.
	 */
	public RosterSampler(ContentCatalog content, RosterPlanner planner) {
		this(content, planner, new RosterCalibrationCache(content, 64));
	}

	public RosterSampler(ContentCatalog content, RosterPlanner planner, RosterCalibrationCache cache) {
		this.content = content;
		this.planner = planner;
		this.calibrationCache = cache;
	}

	/**
	 * Forced roles must be in the possible pool, equal the catalog definition for their id, and
	 * have distinct sampling identities; null rules are treated as unrestricted.
	 */
	public RosterPlan sample(RosterConfiguration configuration, int playerCount,
	                         List<RoleDefinition> forcedRoles, RosterSamplingRules rules, Random random) {
		if (rules == null) {
			rules = RosterSamplingRules.unrestricted();
		}
		// Forced family variants are only required by family identity; each forced identity may appear once.
		Set<String> requiredFamilies = forcedRoles.stream().map(RoleDefinition::id)
				.filter(RosterSampler::isFamilyVariant).map(RoleSamplingIdentity::of).collect(java.util.stream.Collectors.toSet());
		// Comparing by sampling identity rejects exact duplicates and also two variants of one
		// family.
		if (forcedRoles.stream().map(role -> RoleSamplingIdentity.of(role.id())).distinct().count() != forcedRoles.size())
			throw new IllegalArgumentException("Forced role identities must be unique");
		// Only non-family forced roles must appear by exact id; forced family variants are
		// enforced later through requiredFamilies.
		List<RoleDefinition> exactForced = forcedRoles.stream().filter(role -> !isFamilyVariant(role.id())).toList();
		// Sorting by id makes scenario order and candidate order fixed, so a given Random seed
		// reproduces the same roster.
		List<RoleDefinition> roles = configuration.possibleRoleIds().stream().sorted().map(content::role).toList();
		// Modifier roles enter a roster only through scenario choice and are never drawn as slot
		// fillers.
		List<RoleDefinition> modifiers = roles.stream().filter(role -> role.rosterModifier().changesRoster())
				.sorted(Comparator.comparing(RoleDefinition::id)).toList();
		for (RoleDefinition forced : forcedRoles)
			if (!configuration.possibleRoleIds().contains(forced.id()) || !forced.equals(content.roles().get(forced.id())))
				throw new IllegalArgumentException("Invalid forced role " + forced.id());
		// Scenarios depend on the configuration, player count and forced roles; sampling randomness and
		// match constraints are not part of the key.
		String scenarioKey = configuration.publicCounts() + "|" + configuration.possibleRoleIds().stream().sorted().toList()
				+ "|" + playerCount + "|" + exactForced.stream().map(RoleDefinition::id).sorted().toList() + "|"
				+ requiredFamilies.stream().sorted().toList();
		// Weights stored when scenarios are compiled may be stale after calibrate; they are
		// recomputed with the current table a few lines below.
		List<Scenario> scenarios = scenarioCache.computeIfAbsent(scenarioKey, ignored -> {
			List<Scenario> compiled = new ArrayList<>();
			collectScenarios(configuration, playerCount, roles, modifiers, exactForced, 0, new ArrayList<>(), compiled);
			return List.copyOf(compiled);
		});
		while (scenarioCache.size() > 64) scenarioCache.remove(scenarioCache.keySet().iterator().next());
		if (scenarios.isEmpty()) throw new IllegalStateException("No valid roster can be produced by the selected role pool.");
		// Rescoring on every call keeps cached scenarios valid after the weight table changes;
		// zero, NaN and infinite weights drop the scenario.
		List<Scenario> weightedScenarios = scenarios.stream().map(candidate -> new Scenario(
				candidate.modifiers(), candidate.actual(), scenarioWeight(candidate, roles, exactForced))).filter(candidate ->
				candidate.weight() > 0.0D && Double.isFinite(candidate.weight())).toList();
		if (weightedScenarios.isEmpty()) throw new IllegalStateException("No positive-weight roster scenario exists.");
		for (int attempt = 0; attempt < PROPOSAL_BUDGET; attempt++) {
			proposals++;
			Scenario scenario = chooseScenario(weightedScenarios, random);
			List<RoleDefinition> selectedModifiers = scenario.modifiers();
			RosterCounts actual = scenario.actual();
			// Modifiers go in first; forced roles that are also chosen modifiers are skipped so no
			// id is added twice.
			List<RoleDefinition> selected = new ArrayList<>(selectedModifiers);
			Set<String> selectedIds = new HashSet<>();
			selected.forEach(role -> selectedIds.add(role.id()));
			for (RoleDefinition role : exactForced) {
				if (!selectedIds.add(role.id())) continue;
				selected.add(role);
			}
			// A proposal whose preset roles overflow an archetype is skipped; it counts as a
			// proposal but as neither accepted nor rejected.
			int[] counts = new int[RoleArchetype.values().length];
			selected.forEach(role -> counts[role.rosterArchetype().ordinal()]++);
			boolean impossible = false;
			for (RoleArchetype archetype : RoleArchetype.values())
				if (counts[archetype.ordinal()] > actual.get(archetype)) impossible = true;
			if (impossible) continue;
			// Each archetype's free slots are filled from non-modifier roles of that archetype
			// that have not yet been chosen.
			for (RoleArchetype archetype : RoleArchetype.values()) {
				int slots = actual.get(archetype) - counts[archetype.ordinal()];
				List<RoleDefinition> candidates = roles.stream()
						.filter(role -> !role.rosterModifier().changesRoster()
								&& role.rosterArchetype() == archetype && !selectedIds.contains(role.id())).toList();
				if (slots > candidates.size()) {
					impossible = true;
					break;
				}
				// Draws exactly slots roles from the candidates, using the current weight table.
				selected.addAll(WeightedRoleCombination.sample(candidates, slots, weights::weight, random));
				selectedIds.clear();
				selected.forEach(role -> selectedIds.add(role.id()));
			}
			if (impossible) continue;
			RoleRoster roster = new RoleRoster(Map.of(), selected, actual);
			// A failure here counts as a rejection: a forced family is missing, preflight reports
			// problems, or the match rules refuse the roster.
			if (!hasRequiredFamilies(roster, requiredFamilies)
					|| !RosterPreflight.validate(configuration, roster, content).isEmpty() || !rules.accepts(roster)) { rejected++; continue; }
			// Example: the roster holds an unforced GOON member and two GOON variants in the pool
			// give legal rosters, so multiplicity is 2 and acceptance happens on half of such
			// draws.
			int multiplicity = variantMultiplicity(configuration, roster, exactForced, rules);
			// Accept with probability 1/multiplicity so rosters with several legal family variant
			// realizations are not oversampled.
			if (multiplicity < 1) throw new IllegalStateException("Valid proposal has no legal realization");
			if (random.nextInt(multiplicity) != 0) { rejected++; continue; }
			accepted++;
			return new RosterPlan(selected, actual);
		}
		// The fallback receives the full compiled scenario list, including scenarios dropped above
		// for having no positive weight.
		exactFallbacks++;
		return exactSample(configuration, roles, exactForced, requiredFamilies, rules, scenarios, random);
	}

	/**
	 * Members of the GOON or POTENTIAL_MAN sets are treated as interchangeable family variants.
	 */
	private static boolean isFamilyVariant(String roleId) {
		return RoleFamilies.GOON.contains(roleId) || RoleFamilies.POTENTIAL_MAN.contains(roleId);
	}

	private static boolean hasRequiredFamilies(RoleRoster roster, Set<String> requiredFamilies) {
		Set<String> present = roster.selectedRoles().stream().map(role -> RoleSamplingIdentity.of(role.id()))
				.collect(java.util.stream.Collectors.toSet());
		return present.containsAll(requiredFamilies);
	}

	/**
	 * Every scenario is enumerated into canonical groups keyed by sampling identity. One group is
	 * picked by weight and one exact variant in it uniformly, which mirrors the 1/multiplicity
	 * acceptance in sample.
	 */
	private RosterPlan exactSample(RosterConfiguration configuration, List<RoleDefinition> roles,
	                               List<RoleDefinition> forcedRoles, Set<String> requiredFamilies,
	                               RosterSamplingRules rules, List<Scenario> scenarios, Random random) {
		// Outer key is the identity key and inner key the exact-id key; insertion order keeps the
		// weighted pick reproducible.
		Map<String, Map<String, CanonicalPlan>> canonical = new LinkedHashMap<>();
		// A one-element array lets every recursive call share and increment the same budget
		// counter.
		int[] visited = {0};
		for (Scenario scenario : scenarios) {
			List<RoleDefinition> initial = new ArrayList<>(scenario.modifiers());
			Set<String> selectedIds = new HashSet<>();
			initial.forEach(role -> selectedIds.add(role.id()));
			for (RoleDefinition role : forcedRoles) if (selectedIds.add(role.id())) initial.add(role);
			int[] occupied = new int[RoleArchetype.values().length];
			initial.forEach(role -> occupied[role.rosterArchetype().ordinal()]++);
			List<List<RoleDefinition>> pools = new ArrayList<>();
			boolean impossible = false;
			for (RoleArchetype archetype : RoleArchetype.values()) {
				int slots = scenario.actual().get(archetype) - occupied[archetype.ordinal()];
				List<RoleDefinition> pool = roles.stream().filter(role -> !role.rosterModifier().changesRoster()
						&& role.rosterArchetype() == archetype && !selectedIds.contains(role.id())).toList();
				// Unlike the proposal loop, preset roles that overflow an archetype are caught
				// here through slots < 0.
				if (slots < 0 || slots > pool.size()) { impossible = true; break; }
				pools.add(pool);
			}
			if (!impossible) enumerateArchetype(configuration, rules, requiredFamilies, pools, 0,
					scenario.actual(), initial, canonical, visited);
		}
		// Tells the two failure causes apart: if the planner finds no roster with the forced roles
		// the pool itself is infeasible, otherwise only the match rules reject everything.
		if (canonical.isEmpty()) {
			if (planner.findWithForcedRoles(configuration, configuration.publicCounts().total(), forcedRoles).isEmpty())
				throw new IllegalStateException("No valid roster can be produced by the selected role pool.");
			throw new IllegalStateException("Match constraints reject every legal roster.");
		}
		// Each group counts once, weighted by its first inserted variant. Example: groups weighing
		// 2 and 6 give total 8; a choice of 5 becomes 3 after the first and -3 after the second,
		// which selects the second group.
		double total = canonical.values().stream().mapToDouble(realizations ->
				realizations.values().iterator().next().weight()).sum();
		double choice = random.nextDouble() * total;
		// Defaults to the first group for the case where rounding leaves choice at or above zero
		// after the loop.
		Map<String, CanonicalPlan> selected = canonical.values().iterator().next();
		for (Map<String, CanonicalPlan> realizations : canonical.values()) {
			choice -= realizations.values().iterator().next().weight();
			if (choice < 0.0D) { selected = realizations; break; }
		}
		List<CanonicalPlan> variants = List.copyOf(selected.values());
		CanonicalPlan result = variants.get(random.nextInt(variants.size()));
		return new RosterPlan(result.roles(), result.counts());
	}

	/**
	 * Fills archetypes in enum order, recursing into enumerateCombination for one archetype's
	 * slots; past the last pool it validates the finished roster and records it.
	 */
	private void enumerateArchetype(RosterConfiguration configuration, RosterSamplingRules rules,
	                                Set<String> requiredFamilies, List<List<RoleDefinition>> pools,
	                                int archetypeIndex, RosterCounts actual, List<RoleDefinition> selected,
	                                Map<String, Map<String, CanonicalPlan>> output, int[] visited) {
		// Each call counts against the shared budget, so a huge pool fails fast instead of running
		// without bound.
		if (++visited[0] > EXACT_SEARCH_BUDGET) throw new RosterSearchBudgetExceededException();
		// Prunes the branch when some required family can no longer appear in any pool from here
		// on.
		if (!canStillMeetRequiredFamilies(requiredFamilies, pools, archetypeIndex, 0, selected)) return;
		if (archetypeIndex == pools.size()) {
			RoleRoster roster = new RoleRoster(Map.of(), selected, actual);
			if (!hasRequiredFamilies(roster, requiredFamilies)
					|| !RosterPreflight.validate(configuration, roster, content).isEmpty() || !rules.accepts(roster)) return;
			String key = selected.stream().map(role -> RoleSamplingIdentity.of(role.id())).sorted()
					.collect(java.util.stream.Collectors.joining("\0"));
			String variantKey = selected.stream().map(RoleDefinition::id).sorted()
					.collect(java.util.stream.Collectors.joining("\0"));
			// Weight is the product over every selected role, modifiers and forced roles included,
			// starting at 1.
			double weight = selected.stream().mapToDouble(weights::weight).reduce(1.0D, (left, right) -> left * right);
			// putIfAbsent keeps the first plan found for an exact id set, since different
			// scenarios can reach the same selection.
			output.computeIfAbsent(key, ignored -> new LinkedHashMap<>())
					.putIfAbsent(variantKey, new CanonicalPlan(key, List.copyOf(selected), actual, weight));
			return;
		}
		RoleArchetype archetype = RoleArchetype.values()[archetypeIndex];
		// Counts roles of this archetype already in selected, such as modifiers and forced roles
		// placed by exactSample.
		int occupied = (int) selected.stream().filter(role -> role.rosterArchetype() == archetype).count();
		int slots = actual.get(archetype) - occupied;
		enumerateCombination(configuration, rules, requiredFamilies, pools, archetypeIndex, actual, selected, 0, slots, output, visited);
	}

	/**
	 * Picks remaining roles from the current pool as increasing index combinations, so each set is
	 * produced once and never in two orders.
	 */
	private void enumerateCombination(RosterConfiguration configuration, RosterSamplingRules rules,
	                                  Set<String> requiredFamilies, List<List<RoleDefinition>> pools,
	                                  int archetypeIndex, RosterCounts actual, List<RoleDefinition> selected,
	                                  int index, int remaining, Map<String, Map<String, CanonicalPlan>> output, int[] visited) {
		if (++visited[0] > EXACT_SEARCH_BUDGET) throw new RosterSearchBudgetExceededException();
		if (!canStillMeetRequiredFamilies(requiredFamilies, pools, archetypeIndex, index, selected)) return;
		List<RoleDefinition> pool = pools.get(archetypeIndex);
		if (remaining == 0) {
			enumerateArchetype(configuration, rules, requiredFamilies, pools, archetypeIndex + 1, actual, selected, output, visited);
			return;
		}
		// The upper bound leaves enough roles for the rest; with a pool of 5 and 2 remaining, i
		// runs from index to 3.
		for (int i = index; i <= pool.size() - remaining; i++) {
			RoleDefinition role = pool.get(i);
			selected.add(role);
			enumerateCombination(configuration, rules, requiredFamilies, pools, archetypeIndex, actual, selected,
					i + 1, remaining - 1, output, visited);
			// Backtracks, so selected holds the same contents when this call returns as when it
			// started.
			selected.removeLast();
		}
	}

	/**
	 * True when every required family is already selected or still appears at or after
	 * candidateIndex in the current pool, or anywhere in a later pool.
	 */
	private static boolean canStillMeetRequiredFamilies(Set<String> requiredFamilies, List<List<RoleDefinition>> pools,
	                                                    int archetypeIndex, int candidateIndex, List<RoleDefinition> selected) {
		Set<String> present = selected.stream().map(role -> RoleSamplingIdentity.of(role.id()))
				.collect(java.util.stream.Collectors.toSet());
		for (String family : requiredFamilies) {
			if (present.contains(family)) continue;
			boolean available = false;
			for (int poolIndex = archetypeIndex; poolIndex < pools.size() && !available; poolIndex++) {
				// Entries of the current pool before candidateIndex have already been passed over
				// in this branch and cannot be chosen any more.
				int start = poolIndex == archetypeIndex ? candidateIndex : 0;
				available = pools.get(poolIndex).subList(start, pools.get(poolIndex).size()).stream()
						.anyMatch(role -> RoleSamplingIdentity.of(role.id()).equals(family));
			}
			if (!available) return false;
		}
		return true;
	}

	/**
	 * Recurses over include/exclude choices for each modifier, giving up to 2^n subsets; a forced
	 * modifier is never excluded. Each finished subset is checked and weighted.
	 */
	private void collectScenarios(RosterConfiguration configuration, int playerCount, List<RoleDefinition> roles,
	                              List<RoleDefinition> modifiers, List<RoleDefinition> forcedRoles, int index,
	                              List<RoleDefinition> selected, List<Scenario> output) {
		if (index < modifiers.size()) {
			RoleDefinition modifier = modifiers.get(index);
			boolean required = forcedRoles.stream().anyMatch(role -> role.id().equals(modifier.id()));
			if (!required) collectScenarios(configuration, playerCount, roles, modifiers, forcedRoles, index + 1, selected, output);
			selected.add(modifier);
			collectScenarios(configuration, playerCount, roles, modifiers, forcedRoles, index + 1, selected, output);
			selected.removeLast();
			return;
		}
		RosterCounts actual = configuration.publicCounts();
		for (RoleDefinition modifier : selected) {
			// Modifiers are applied in id order to the public counts; a modifier that throws
			// discards the subset.
			try { actual = modifier.rosterModifier().modify(actual); } catch (RuntimeException invalid) { return; }
		}
		// The modified counts must match the player count exactly and have no negative archetype.
		if (actual.total() != playerCount || actual.villagers() < 0 || actual.burdeners() < 0
				|| actual.accomplices() < 0 || actual.instigators() < 0 || actual.neutrals() < 0) return;
		Set<String> chosenIds = selected.stream().map(RoleDefinition::id).collect(java.util.stream.Collectors.toSet());
		if (forcedRoles.stream().filter(role -> role.rosterModifier().changesRoster())
				.anyMatch(role -> !chosenIds.contains(role.id()))) return;
		int[] occupied = new int[RoleArchetype.values().length];
		selected.forEach(role -> occupied[role.rosterArchetype().ordinal()]++);
		// Forced roles that are not chosen modifiers take one slot of their archetype each.
		for (RoleDefinition role : forcedRoles) if (!chosenIds.contains(role.id())) occupied[role.rosterArchetype().ordinal()]++;
		double weight = 1.0D;
		for (RoleDefinition modifier : selected) weight *= weights.weight(modifier);
		// Chosen modifiers and forced roles cannot also be drawn as fillers.
		Set<String> unavailable = new HashSet<>(chosenIds);
		forcedRoles.forEach(role -> unavailable.add(role.id()));
		for (RoleArchetype archetype : RoleArchetype.values()) {
			int slots = actual.get(archetype) - occupied[archetype.ordinal()];
			if (slots < 0) return;
			List<RoleDefinition> candidates = roles.stream().filter(role ->
					!role.rosterModifier().changesRoster() && role.rosterArchetype() == archetype &&
							!unavailable.contains(role.id())).toList();
			if (slots > candidates.size()) return;
			// Factor from WeightedRoleCombination for filling slots from these candidates, taken
			// at index [0][slots]; the scenario weight is the product of these factors across
			// archetypes.
			double combinations = WeightedRoleCombination.suffixWeights(candidates, slots, weights::weight)[0][slots];
			weight *= combinations;
			if (!(weight > 0.0D) || !Double.isFinite(weight)) return;
		}
		output.add(new Scenario(List.copyOf(selected), actual, weight));
	}

	/**
	 * Roulette pick. Example: weights 1 and 3 give total 4; a choice of 2.5 becomes 1.5, then
	 * -1.5, which selects the second scenario.
	 */
	private static Scenario chooseScenario(List<Scenario> scenarios, Random random) {
		double total = scenarios.stream().mapToDouble(Scenario::weight).sum();
		double choice = random.nextDouble() * total;
		for (Scenario scenario : scenarios) {
			choice -= scenario.weight();
			if (choice < 0.0D) return scenario;
		}
		// Reached only when rounding leaves choice non-negative after the loop.
		return scenarios.getLast();
	}

	/**
	 * Recomputes a scenario's weight the same way collectScenarios does, but with the current
	 * weight table; it returns 0 when a slot count is negative or has too few candidates.
	 */
	private double scenarioWeight(Scenario scenario, List<RoleDefinition> roles, List<RoleDefinition> forcedRoles) {
		Set<String> selectedIds = scenario.modifiers().stream().map(RoleDefinition::id).collect(java.util.stream.Collectors.toSet());
		int[] occupied = new int[RoleArchetype.values().length];
		scenario.modifiers().forEach(role -> occupied[role.rosterArchetype().ordinal()]++);
		for (RoleDefinition role : forcedRoles) if (selectedIds.add(role.id())) occupied[role.rosterArchetype().ordinal()]++;
		Set<String> unavailable = new HashSet<>(selectedIds);
		double total = scenario.modifiers().stream().mapToDouble(weights::weight).reduce(1.0D, (left, right) -> left * right);
		for (RoleArchetype archetype : RoleArchetype.values()) {
			int slots = scenario.actual().get(archetype) - occupied[archetype.ordinal()];
			if (slots < 0) return 0.0D;
			List<RoleDefinition> candidates = roles.stream().filter(role ->
					!role.rosterModifier().changesRoster() && role.rosterArchetype() == archetype &&
							!unavailable.contains(role.id())).toList();
			if (slots > candidates.size()) return 0.0D;
			total *= WeightedRoleCombination.suffixWeights(candidates, slots, weights::weight)[0][slots];
			if (!(total > 0.0D) || !Double.isFinite(total)) return 0.0D;
		}
		return total;
	}

	private int variantMultiplicity(RosterConfiguration configuration, RoleRoster roster,
	                                List<RoleDefinition> forcedRoles, RosterSamplingRules rules) {
		return countVariantRealizations(configuration, roster.selectedRoles(), forcedRoles, rules, 0);
	}

	/**
	 * Counts the legal rosters reachable by swapping each unforced family member for every variant
	 * the pool allows. The count multiplies across families: two legal GOON variants and no
	 * POTENTIAL_MAN member give 2.
	 */
	private int countVariantRealizations(RosterConfiguration configuration, List<RoleDefinition> roles,
	                                     List<RoleDefinition> forcedRoles, RosterSamplingRules rules, int familyIndex) {
		List<Set<String>> families = List.of(RoleFamilies.GOON, RoleFamilies.POTENTIAL_MAN);
		if (familyIndex == families.size()) {
			// Counts are rebuilt from the public counts, applying modifiers in id order as
			// scenario compilation does, so a swapped variant that is itself a modifier is taken
			// into account.
			RosterCounts counts = configuration.publicCounts();
			try {
				for (RoleDefinition modifier : roles.stream().filter(role -> role.rosterModifier().changesRoster())
						.sorted(Comparator.comparing(RoleDefinition::id)).toList()) {
					counts = modifier.rosterModifier().modify(counts);
				}
			} catch (RuntimeException invalid) {
				return 0;
			}
			RoleRoster candidate = new RoleRoster(Map.of(), roles, counts);
			return RosterPreflight.validate(configuration, candidate, content).isEmpty() && rules.accepts(candidate) ? 1 : 0;
		}
		Set<String> family = families.get(familyIndex);
		// Only the first member of the family found in the roster is swapped out.
		RoleDefinition existing = roles.stream().filter(role -> family.contains(role.id())).findFirst().orElse(null);
		// A family with no member, or with a forced member, is left as it is.
		if (existing == null || forcedRoles.stream().anyMatch(role -> family.contains(role.id())))
			return countVariantRealizations(configuration, roles, forcedRoles, rules, familyIndex + 1);
		int total = 0;
		// Variants are tried in sorted id order, and only those in the configuration's possible
		// pool.
		for (String variantId : family.stream().filter(configuration.possibleRoleIds()::contains).sorted().toList()) {
			List<RoleDefinition> variantRoles = new ArrayList<>(roles);
			variantRoles.remove(existing);
			variantRoles.add(content.role(variantId));
			total += countVariantRealizations(configuration, variantRoles, forcedRoles, rules, familyIndex + 1);
		}
		return total;
	}

}
