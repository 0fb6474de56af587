/*
 * Describes what an ability target must look like: its input kind, a player-count range, a life
 * requirement, whether the actor may pick themself, which life view decides liveness, and a list
 * of excluded players. The canonical constructor checks nulls and limits and copies the exclusion
 * list. The other constructors and the static factories fill in defaults and all funnel into it.
 * Instances are immutable, so the with-methods build a new spec instead of changing one.
 */
package net.dornerex.veiled.game.ability;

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
        List<TargetExclusion> exclusions
) {
    /**
     * Rejects a null kind, life or life view, a negative minimum, and a maximum below the minimum:
     * min 2 with max 1 throws, while min 0 with max 0 passes. List.copyOf means later changes to
     * the caller's list cannot alter the spec, and a null list or null element throws.
     */
    public TargetSpec {
        Objects.requireNonNull(kind);
        Objects.requireNonNull(life);
        Objects.requireNonNull(lifeView);
        exclusions = List.copyOf(exclusions);
        if (minimumPlayers < 0 || maximumPlayers < minimumPlayers) {
            throw new IllegalArgumentException("Invalid target player limits");
        }
    }

    public TargetSpec(TargetInputKind kind, int minimumPlayers, int maximumPlayers, TargetLifeRequirement life,
                      boolean allowSelf, TargetLifeView lifeView, Set<UUID> excludedPlayers) {
        // Sorts the UUIDs so the exclusion order stays stable whatever the set's iteration order.
        // Each UUID is then paired with the same fixed text key.
        this(kind, minimumPlayers, maximumPlayers, life, allowSelf, lifeView,
                excludedPlayers.stream().sorted().map(id -> new TargetExclusion(id, "tooltip.veiled.target.excluded")).toList());
    }

    /**
     * livingOnly true maps to LIVING and false to ANY, with no exclusions.
     */
    public TargetSpec(TargetInputKind kind, int minimumPlayers, int maximumPlayers, boolean livingOnly,
                      boolean allowSelf, TargetLifeView lifeView) {
        this(kind, minimumPlayers, maximumPlayers, livingOnly ? TargetLifeRequirement.LIVING : TargetLifeRequirement.ANY,
                allowSelf, lifeView, Set.of());
    }

    /**
     * The life view defaults to AUTHORITATIVE.
     */
    public TargetSpec(TargetInputKind kind, int minimumPlayers, int maximumPlayers, boolean livingOnly, boolean allowSelf) {
        this(kind, minimumPlayers, maximumPlayers, livingOnly, allowSelf, TargetLifeView.AUTHORITATIVE);
    }

    /**
     * Rebuilt from exclusions on every call; a player listed twice collapses into one set entry.
     */
    public Set<UUID> excludedPlayers() {
        return exclusions.stream()
                .map(TargetExclusion::player)
                .collect(Collectors.toUnmodifiableSet());
    }

    public TargetSpec withExclusions(List<TargetExclusion> exclusions) {
        return new TargetSpec(kind, minimumPlayers, maximumPlayers, life, allowSelf, lifeView, exclusions);
    }

    public static TargetSpec none() {
        // Zero-to-zero limits pass the constructor check because the maximum is not below the
        // minimum.
        return new TargetSpec(TargetInputKind.NONE, 0, 0, false, false);
    }

    public static TargetSpec player(boolean livingOnly, boolean allowSelf) {
        return new TargetSpec(TargetInputKind.PLAYER, 1, 1, livingOnly, allowSelf);
    }

    public static TargetSpec player(TargetLifeRequirement life, boolean allowSelf) {
        return new TargetSpec(TargetInputKind.PLAYER, 1, 1, life, allowSelf, TargetLifeView.AUTHORITATIVE, Set.of());
    }

    public static TargetSpec playerList(int minimum, int maximum, TargetLifeRequirement life, boolean allowSelf) {
        return new TargetSpec(TargetInputKind.PLAYER_LIST, minimum, maximum, life, allowSelf,
                TargetLifeView.AUTHORITATIVE, Set.of());
    }

    /**
     * Replaces all existing exclusions, and any custom text keys, with the fixed default key. To
     * add players instead, callers must first merge with excludedPlayers(), as TargetSpecResolver
     * does.
     */
    public TargetSpec withExcludedPlayers(Set<UUID> players) {
        return new TargetSpec(kind, minimumPlayers, maximumPlayers, life, allowSelf, lifeView, players);
    }

    public TargetSpec withLifeView(TargetLifeView view) {
        // Keeps the current exclusions, including their text keys, unchanged.
        return new TargetSpec(kind, minimumPlayers, maximumPlayers, life, allowSelf, view, exclusions);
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
     * Both limits equal count, so exactly count players are required; a negative count fails the
     * constructor check.
     */
    public static TargetSpec exactlyPlayers(int count, boolean livingOnly, boolean allowSelf) {
        return playerList(count, count, livingOnly, allowSelf);
    }

    public static TargetSpec exactlyPlayers(int count, TargetLifeRequirement life, boolean allowSelf) {
        return playerList(count, count, life, allowSelf);
    }

    public static TargetSpec publicPlayer(TargetLifeRequirement life, boolean allowSelf) {
        // Same as player(life, allowSelf), but liveness of others is judged through the PUBLIC
        // view.
        return player(life, allowSelf).withLifeView(TargetLifeView.PUBLIC);
    }
}
