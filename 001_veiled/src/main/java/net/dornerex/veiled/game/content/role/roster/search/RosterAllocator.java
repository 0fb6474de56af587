/*
 * Samples a set of roles for a list of players and gives each player one of those roles. Both
 * allocate paths first calibrate the shared sampler with the same arguments they then sample with,
 * and draw every shuffle from the caller's Random. The pinned path turns reservations into forced
 * roles plus a rule that every reserved role appears. It assigns those roles first, shuffles the
 * remaining players and roles together, and rechecks the finished roster with RosterPreflight. The
 * calibration cache is owned here and released by close.
 */
package net.dornerex.veiled.game.content.role.roster.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleSamplingIdentity;
import net.dornerex.veiled.game.content.role.roster.calibration.RosterCalibrationCache;
import net.dornerex.veiled.game.content.role.roster.calibration.RosterSampler;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;
import net.dornerex.veiled.game.content.role.roster.model.RosterSamplingRules;

/** Samples rosters and assigns their roles to players. */
public final class RosterAllocator implements AutoCloseable {
    private final ContentCatalog content;
    private final RosterSampler sampler;
    private final RosterCalibrationCache calibrationCache;

    public RosterAllocator() {
        this(ContentCatalog.fromRegistries());
    }

    public RosterAllocator(ContentCatalog content) {
        this(content, new RosterPlanner(content));
    }

    public RosterAllocator(ContentCatalog content, RosterPlanner planner) {
        this.content = Objects.requireNonNull(content);
        // Created per allocator and passed into the sampler, so calibrations are shared by every
        // allocate call on this instance until close.
        this.calibrationCache = new RosterCalibrationCache(content, 64);
        this.sampler = new RosterSampler(content, planner, calibrationCache);
    }

    /**
     * Pinned-role overload: maps player id to role id, and every pinned player must also be in
     * playerIds.
     */
    public RoleRoster allocate(
            List<UUID> playerIds,
            RosterConfiguration configuration,
            Map<UUID, String> pinnedRoles,
            RosterSamplingRules rules,
            Random random
    ) {
        if (pinnedRoles.isEmpty()) {
            // With no pins this becomes the forced-roles overload with an empty list, which also
            // turns null rules into unrestricted rules.
            return allocate(playerIds, configuration, List.of(), rules, random);
        }
        final var participatingIds = Set.copyOf(playerIds);
        // A set smaller than the list means a repeated id, e.g. [a, b, a] gives 2 ≠ 3; containsAll
        // rejects a pin for a player who is not taking part.
        if (participatingIds.size() != playerIds.size()
                || !participatingIds.containsAll(pinnedRoles.keySet())) {
            throw new IllegalArgumentException("Reservations require unique participating players");
        }
        final var players = Map.copyOf(pinnedRoles);
        // Sorting makes the forced-role order and the cache-key suffix independent of the map's
        // iteration order.
        final var reservedRoles = players.values().stream().sorted().toList();
        // Two pins whose role ids share a sampling identity are rejected, not only identical ids;
        // e.g. {a:"x", b:"x"} gives one distinct identity for two roles.
        if (reservedRoles.stream().map(RoleSamplingIdentity::of).distinct().count()
                != reservedRoles.size()) {
            throw new IllegalArgumentException("Reserved role identities must be unique");
        }
        final var forcedRoles = reservedRoles.stream()
                .map(roleId -> {
                    final var role = content.roles().get(roleId);
                    // A reserved role must exist in the catalog and also be in this
                    // configuration's possible pool.
                    if (role == null || !configuration.possibleRoleIds().contains(roleId)) {
                        throw new IllegalArgumentException("Reserved role unavailable: " + roleId);
                    }
                    return role;
                }).toList();
        final var baseRules = rules == null ? RosterSamplingRules.unrestricted() : rules;
        // Accepts only rosters that pass the caller's rules and contain every reserved role. An
        // empty base key stays empty; otherwise the sorted pin list is appended, so different pin
        // sets get different keys.
        final var exactRules = new RosterSamplingRules(
                roster -> baseRules.accepts(roster)
                        && reservedRoles.stream().allMatch(roster::containsRole),
                baseRules.cacheKey().isEmpty()
                        ? ""
                        : baseRules.cacheKey() + "|exact-pins:" + reservedRoles);
        sampler.calibrate(configuration, playerIds.size(), forcedRoles, exactRules);
        final var plan = sampler.sample(
                configuration,
                playerIds.size(),
                forcedRoles,
                exactRules,
                random);
        // A copy, so the removals below never touch the plan's own list.
        final var remainingRoles = new ArrayList<>(plan.selectedRoles());
        final var assignments = new LinkedHashMap<UUID, RoleDefinition>();
        // Players are walked in sorted id order; remove drops a single equal occurrence, so each
        // pin consumes exactly one selected role.
        for (final var player : players.keySet().stream().sorted().toList()) {
            final var role = content.role(players.get(player));
            if (!remainingRoles.remove(role)) {
                throw new IllegalStateException("Sampler omitted reserved role");
            }
            assignments.put(player, role);
        }
        // Players without a pin, still in caller order until the shuffle below.
        final var others = new ArrayList<>(playerIds.stream()
                .filter(player -> !players.containsKey(player))
                .toList());
        Collections.shuffle(others, random);
        Collections.shuffle(remainingRoles, random);
        // Each unpinned player needs exactly one leftover role; e.g. 7 players with 2 pins need 5
        // remaining roles.
        if (others.size() != remainingRoles.size()) {
            throw new IllegalStateException("Assignment totals differ");
        }
        for (var index = 0; index < others.size(); index++) {
            assignments.put(others.get(index), remainingRoles.get(index));
        }
        final var roster = new RoleRoster(
                Map.copyOf(assignments),
                List.copyOf(plan.selectedRoles()),
                plan.actualCounts());
        // The assembled roster is checked against the configuration, the catalog, the full
        // participant list and the pins; any error becomes an exception.
        final var errors = RosterPreflight.validateAssignments(
                configuration,
                roster,
                content,
                playerIds,
                players);
        if (!errors.isEmpty()) {
            throw new IllegalStateException("Invalid pinned roster: " + errors);
        }
        return roster;
    }

    public RoleRoster allocate(
            List<UUID> playerIds,
            RosterConfiguration configuration,
            List<RoleDefinition> forcedRoles,
            Random random
    ) {
        return allocate(playerIds, configuration, forcedRoles, RosterSamplingRules.unrestricted(), random);
    }

    /**
     * Unpinned overload: forced roles go to the sampler but can end up with any player.
     */
    public RoleRoster allocate(
            List<UUID> playerIds,
            RosterConfiguration configuration,
            List<RoleDefinition> forcedRoles,
            RosterSamplingRules rules,
            Random random
    ) {
        final var effectiveRules = rules == null
                ? RosterSamplingRules.unrestricted()
                : rules;
        // Rejects repeated player ids before the sampler is calibrated or called.
        if (Set.copyOf(playerIds).size() != playerIds.size()) {
            throw new IllegalArgumentException("Player IDs must be unique");
        }
        sampler.calibrate(configuration, playerIds.size(), forcedRoles, effectiveRules);
        final var plan = sampler.sample(
                configuration,
                playerIds.size(),
                forcedRoles,
                effectiveRules,
                random);
        final var roles = new ArrayList<>(plan.selectedRoles());
        Collections.shuffle(roles, random);
        final var shuffledIds = new ArrayList<>(playerIds);
        Collections.shuffle(shuffledIds, random);
        final var assignments = new LinkedHashMap<UUID, RoleDefinition>();
        // Pairs players with roles by index after both lists are shuffled, so the plan must hold
        // at least one role per player or roles.get throws.
        for (var i = 0; i < shuffledIds.size(); i++) {
            assignments.put(shuffledIds.get(i), roles.get(i));
        }
        return new RoleRoster(
                Map.copyOf(assignments),
                List.copyOf(roles),
                plan.actualCounts());
    }

    @Override
    public void close() { this.calibrationCache.close(); }
}
