/*
 * Immutable input for building a roster: non-negative public archetype counts and a sorted,
 * read-only set of pool role ids. The with-methods build new instances through the same
 * constructor, so its checks run again.
 */
package net.dornerex.veiled.game.role;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Complete immutable input for role-set construction.
 *
 * @param publicCounts public Villager, Burdener, Accomplice, and Instigator totals
 * @param possibleRoleIds role-identity pool, stored sorted
 */
public record RosterConfiguration(
		RosterCounts publicCounts,
		Set<String> possibleRoleIds
) {
	/**
	 * Rejects null arguments, any negative count, and a null or blank id; for example, counts (5,
	 * 0, 0, -1) throw.
	 */
	public RosterConfiguration(
			RosterCounts publicCounts,
			Set<String> possibleRoleIds
	) {
		Objects.requireNonNull(publicCounts, "publicCounts");
		Objects.requireNonNull(possibleRoleIds, "possibleRoleIds");
		if (publicCounts.villagers() < 0
				|| publicCounts.burdeners() < 0
				|| publicCounts.accomplices() < 0
				|| publicCounts.instigators() < 0) {
			throw new IllegalArgumentException("Public archetype counts cannot be negative");
		}
		// peek checks each id as it streams through; collecting the sorted stream into a
		// LinkedHashSet keeps natural order, so {b, a} iterates as a, b.
		possibleRoleIds = possibleRoleIds.stream()
				.peek(id -> {
					if (id == null || id.isBlank()) {
						throw new IllegalArgumentException("Role IDs cannot be blank");
					}
				})
				.sorted()
				.collect(Collectors.toCollection(LinkedHashSet::new));
		this.publicCounts = publicCounts;
		// Wrapping makes the stored set read-only.
		this.possibleRoleIds = Collections.unmodifiableSet(possibleRoleIds);
	}

	/**
	 * Zero for every count and an empty pool.
	 */
	public static RosterConfiguration empty() {
		return new RosterConfiguration(
				new RosterCounts(0, 0, 0, 0),
				Set.of()
		);
	}

	public RosterConfiguration withCounts(RosterCounts counts) {
		return new RosterConfiguration(
				counts,
				possibleRoleIds
		);
	}
	public RosterConfiguration withPossibleRoleIds(Set<String> roleIds) {
		return new RosterConfiguration(
				publicCounts,
				roleIds
		);
	}
}
