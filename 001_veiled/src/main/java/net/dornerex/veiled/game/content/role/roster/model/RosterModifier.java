package net.dornerex.veiled.game.content.role.roster.model;

import java.util.Optional;

/**
 * Adjusts roster counts.
 */
@FunctionalInterface
public interface RosterModifier {
    RosterCounts modify(RosterCounts counts);

    default boolean changesRoster() {
        // Defaults to true. NONE overrides it to false.
        return true;
    }

    /**
     * Fixed count delta of this modifier, if it has one.
     */
    default Optional<RosterCounts> countDelta() {
        // NONE keeps this empty even though its delta is zero.
        return Optional.empty();
    }
}
