/*
 * Describes the input an ability asks for: the target shape, how many players it takes, their life
 * state and how it is viewed, and whether the actor may pick themselves. It also holds which
 * players are barred and which role ids are allowed. Every convenience constructor and factory
 * funnels into the canonical constructor, which enforces non-null fields and consistent limits.
 * The with-methods return modified copies.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public record TargetSpec(
        TargetInputKind kind,
        int minimumPlayers,
        int maximumPlayers,
        TargetLifeRequirement life,
        boolean allowSelf,
        TargetLifeView lifeView,
        List<TargetExclusion> exclusions,
        Set<String> allowedRoleIds
) {
    /**
     * Exclusions are copied, so a null list throws, while a null role set stays null rather than
     * becoming empty. Limits need 0 <= minimum <= maximum, so (1, 0) and (-1, 0) throw and (0, 0)
     * is accepted.
     */
    public TargetSpec {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(life);
        Objects.requireNonNull(lifeView);
        exclusions = List.copyOf(exclusions);
        allowedRoleIds = allowedRoleIds == null ? null : Set.copyOf(allowedRoleIds);
        if (minimumPlayers < 0 || maximumPlayers < minimumPlayers) {
            throw new IllegalArgumentException("Invalid target player limits");
        }
    }

    public TargetSpec(TargetInputKind kind, int minimumPlayers, int maximumPlayers,
                      TargetLifeRequirement life, boolean allowSelf, TargetLifeView lifeView,
                      List<TargetExclusion> exclusions) {
        this(kind, minimumPlayers, maximumPlayers, life, allowSelf, lifeView, exclusions, null);
    }

    /**
     * Sorts the ids so an unordered set gives a stable exclusion order. Each entry gets the
     * generic excluded reason key, and allowed roles start as null.
     */
    public TargetSpec(TargetInputKind kind, int minimumPlayers, int maximumPlayers,
                      TargetLifeRequirement life, boolean allowSelf, TargetLifeView lifeView,
                      Set<UUID> excludedPlayers) {
        this(kind, minimumPlayers, maximumPlayers, life, allowSelf, lifeView,
                excludedPlayers.stream().sorted().map(id -> new TargetExclusion(id, "tooltip.veiled.target.excluded")).toList());
    }

    /**
     * livingOnly true maps to LIVING and false to ANY, never to DEAD; no players are excluded.
     */
    public TargetSpec(TargetInputKind kind, int minimumPlayers, int maximumPlayers,
                      boolean livingOnly, boolean allowSelf, TargetLifeView lifeView) {
        this(kind, minimumPlayers, maximumPlayers, livingOnly ? TargetLifeRequirement.LIVING : TargetLifeRequirement.ANY,
                allowSelf, lifeView, Set.of());
    }

    public TargetSpec(TargetInputKind kind, int minimumPlayers, int maximumPlayers,
                      boolean livingOnly, boolean allowSelf) {
        // Defaults the life view to AUTHORITATIVE.
        this(kind, minimumPlayers, maximumPlayers, livingOnly, allowSelf, TargetLifeView.AUTHORITATIVE);
    }

    public TargetSpec withAllowedRoles(Set<String> roles) {
        return new TargetSpec(kind, minimumPlayers, maximumPlayers, life, allowSelf, lifeView, exclusions, roles);
    }

    /**
     * Builds a fresh set on each call, so a player excluded twice for different reasons appears
     * once.
     */
    public Set<UUID> excludedPlayers() {
        return exclusions.stream().map(TargetExclusion::player).collect(Collectors.toUnmodifiableSet());
    }

    public TargetSpec withExclusions(List<TargetExclusion> exclusions) {
        return new TargetSpec(kind, minimumPlayers, maximumPlayers, life, allowSelf, lifeView, exclusions, allowedRoleIds);
    }

    public static TargetSpec none() {
        // Takes no players: limits 0..0, ANY life, no self.
        return new TargetSpec(TargetInputKind.NONE, 0, 0, false, false);
    }
    public static TargetSpec player(boolean livingOnly, boolean allowSelf) { return new TargetSpec(TargetInputKind.PLAYER, 1, 1, livingOnly, allowSelf); }

    public static TargetSpec player(TargetLifeRequirement life, boolean allowSelf) {
        return new TargetSpec(TargetInputKind.PLAYER, 1, 1, life, allowSelf, TargetLifeView.AUTHORITATIVE, Set.of());
    }
    public static TargetSpec playerList(int minimum, int maximum, TargetLifeRequirement life, boolean allowSelf) {
        return new TargetSpec(TargetInputKind.PLAYER_LIST, minimum, maximum, life, allowSelf, TargetLifeView.AUTHORITATIVE, Set.of());
    }
    /**
     * Replaces every existing exclusion, and its reason, with sorted generic-reason entries, while
     * keeping the allowed role ids.
     */
    public TargetSpec withExcludedPlayers(Set<UUID> players) {
        return new TargetSpec(kind, minimumPlayers, maximumPlayers, life, allowSelf, lifeView,
                players.stream().sorted().map(id -> new TargetExclusion(id, "tooltip.veiled.target.excluded")).toList(), allowedRoleIds);
    }
    public TargetSpec withLifeView(TargetLifeView view) {
        return new TargetSpec(kind, minimumPlayers, maximumPlayers, life, allowSelf, view, exclusions, allowedRoleIds);
    }
    public static TargetSpec publicPlayer(boolean livingOnly, boolean allowSelf) {
        return new TargetSpec(TargetInputKind.PLAYER, 1, 1, livingOnly, allowSelf, TargetLifeView.PUBLIC);
    }
    public static TargetSpec playerList(int minimum, int maximum, boolean livingOnly, boolean allowSelf) {
        return new TargetSpec(TargetInputKind.PLAYER_LIST, minimum, maximum, livingOnly, allowSelf);
    }
    public static TargetSpec publicPlayerList(int minimum, int maximum, boolean livingOnly, boolean allowSelf) {
        return new TargetSpec(TargetInputKind.PLAYER_LIST, minimum, maximum, livingOnly, allowSelf, TargetLifeView.PUBLIC);
    }

    /**
     * Uses count for both limits, so 2 gives a range of 2..2.
     */
    public static TargetSpec exactlyPlayers(int count, boolean livingOnly, boolean allowSelf) {
        return playerList(count, count, livingOnly, allowSelf);
    }

    public static TargetSpec exactlyPlayers(int count, TargetLifeRequirement life, boolean allowSelf) {
        return playerList(count, count, life, allowSelf);
    }

    public static TargetSpec publicPlayer(TargetLifeRequirement life, boolean allowSelf) {
        // Builds the authoritative spec first, then swaps only its life view.
        return player(life, allowSelf).withLifeView(TargetLifeView.PUBLIC);
    }
}
