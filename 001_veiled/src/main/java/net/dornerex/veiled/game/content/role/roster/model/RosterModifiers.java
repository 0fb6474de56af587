/*
 * Shared RosterModifier instances. NONE returns the counts unchanged and reports that it changes
 * nothing. The additive ones shift villagers and burdeners by a fixed delta that countDelta also
 * exposes.
 */
package net.dornerex.veiled.game.content.role.roster.model;

import java.util.Optional;

public final class RosterModifiers {
    public static final int GODFATHER_BURDENER_DELTA = 1;

    private RosterModifiers() {
    }

    public static final RosterModifier NONE = new RosterModifier() {
        @Override
        public RosterCounts modify(RosterCounts current) {
            return current;
        }

        @Override
        public boolean changesRoster() {
            return false;
        }
    };

    public static final RosterModifier EXTRA_VILLAGER = additive(1, -1, 0, 0);
    /**
     * Example: BARON turns (5, 1, 1, 1, 0) into (3, 3, 1, 1, 0); each delta here sums to zero, so
     * the total never changes.
     */
    public static final RosterModifier BARON = additive(-2, 2, 0, 0);
    public static final RosterModifier EXTRA_BURDENER = additive(-1, 1, 0, 0);
    /**
     * Same instance as EXTRA_BURDENER, whose burdener delta equals GODFATHER_BURDENER_DELTA.
     */
    public static final RosterModifier GODFATHER = EXTRA_BURDENER;

    private static RosterModifier additive(int villagers, int burdeners, int accomplices, int instigators) {
        RosterCounts delta = new RosterCounts(villagers, burdeners, accomplices, instigators);
        java.util.Optional<RosterCounts> knownDelta = java.util.Optional.of(delta);
        return new RosterModifier() {
            @Override
            public RosterCounts modify(RosterCounts counts) {
                // The result is not clamped, so BARON applied to one villager yields -1 villagers;
                // neutrals pass through untouched.
                return new RosterCounts(
                        counts.villagers() + villagers,
                        counts.burdeners() + burdeners,
                        counts.accomplices() + accomplices,
                        counts.instigators() + instigators,
                        counts.neutrals()
                );
            }

            @Override
            public java.util.Optional<RosterCounts> countDelta() {
                return knownDelta;
            }
        };
    }
}
