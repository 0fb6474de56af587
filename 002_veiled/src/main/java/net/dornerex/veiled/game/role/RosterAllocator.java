/*
 * Deals roles to players. The planner picks the roster's roles, then the role list and the player
 * list are each shuffled with the same Random and paired by position into an immutable roster.
 */
package net.dornerex.veiled.game.role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.ContentCatalog;

public final class RosterAllocator {
	private final ContentCatalog content;
	private final RosterPlanner planner;

	public RosterAllocator() {
		this(ContentCatalog.fromRegistries());
	}

	public RosterAllocator(ContentCatalog content) {
		this(content, new RosterPlanner(content));
	}

	public RosterAllocator(ContentCatalog content, RosterPlanner planner) {
		this.content = content;
		this.planner = planner;
	}

	public RoleRoster allocate(List<UUID> playerIds, RosterConfiguration configuration, List<RoleDefinition> forcedRoles, Random random) {
		// Duplicate ids would overwrite one another in the map and leave roles unassigned, so they
		// are rejected before any planning.
		if (Set.copyOf(playerIds).size() != playerIds.size()) {
			throw new IllegalArgumentException("Player IDs must be unique");
		}
		var plan = planner.plan(configuration, playerIds.size(), forcedRoles, random);
		List<RoleDefinition> selected = new ArrayList<>(plan.selectedRoles());
		// Both lists are shuffled, so neither the plan's role order nor the caller's player order
		// decides who gets which role.
		Collections.shuffle(selected, random);
		List<UUID> assignments = new ArrayList<>(playerIds);
		Collections.shuffle(assignments, random);

		Map<UUID, RoleDefinition> playerRoles = new LinkedHashMap<>();
		// Requires the plan to hold at least one role per player; a shorter list throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < assignments.size(); i++) {
			playerRoles.put(assignments.get(i), selected.get(i));
		}
		return new RoleRoster(Map.copyOf(playerRoles), List.copyOf(selected), plan.actualCounts());
	}
}
