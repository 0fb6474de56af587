/*
 * Stock roster modifiers. NONE leaves the counts as they are and reports that it changes nothing.
 * The others add a fixed delta to each archetype count and expose that delta through countDelta.
 * GODFATHER is the same instance as EXTRA_BURDENER.
 */
package net.dornerex.veiled.game.role;

import java.util.Optional;

public final class RosterModifiers {
    /**
     * Equals the Burdener change that GODFATHER applies through EXTRA_BURDENER.
     */
    public static final int GODFATHER_BURDENER_DELTA = 1;

    private RosterModifiers() {
    }

    public static final RosterModifier NONE = new RosterModifier() {
        @Override
        public RosterCounts modify(RosterCounts counts) {
            return counts;
        }

        @Override
        public boolean changesRoster() {
            return false;
        }
    };
    /**
     * Moves one slot from Burdener to Villager: (5, 2, 1, 1) becomes (6, 1, 1, 1).
     */
    public static final RosterModifier EXTRA_VILLAGER =
            additive(1, -1, 0, 0);
    /**
     * Moves two slots from Villager to Burdener: (5, 1, 1, 1) becomes (3, 3, 1, 1).
     */
    public static final RosterModifier BARON =
            additive(-2, 2, 0, 0);

    /** Swaps one Villager for one Burdener. */
    public static final RosterModifier EXTRA_BURDENER =
            additive(-1, 1, 0, 0);

    public static final RosterModifier GODFATHER = EXTRA_BURDENER;

    /**
     * The delta Optional is built once and returned by every countDelta call; the modifier keeps
     * the interface default changesRoster of true.
     */
    private static RosterModifier additive(
            int villagers,
            int burdeners,
            int accomplices,
            int instigators
    ) {
        var delta = new RosterCounts(villagers, burdeners, accomplices, instigators);
        var knownDelta = Optional.of(delta);
        return new RosterModifier() {
            @Override
            public RosterCounts modify(RosterCounts counts) {
                return new RosterCounts(
                        counts.villagers() + villagers,
                        counts.burdeners() + burdeners,
                        counts.accomplices() + accomplices,
                        counts.instigators() + instigators
                );
            }

            @Override
            public Optional<RosterCounts> countDelta() {
                return knownDelta;
            }
        };
    }
}
