package net.dornerex.veiled.game.role;

import java.util.Optional;

/** Setup-time modification of roster counts. */
@FunctionalInterface
public interface RosterModifier {
    /**
     * May return its argument unchanged, as RosterModifiers.NONE does.
     */
    RosterCounts modify(RosterCounts current);

    /** Whether this modifier can change the roster counts. */
    default boolean changesRoster() {
        return true;
    }

    /** The fixed count delta, when the modifier applies one. */
    default Optional<RosterCounts> countDelta() {
        // Empty unless overridden; the additive modifiers in RosterModifiers return their fixed
        // delta.
        return Optional.empty();
    }
}
