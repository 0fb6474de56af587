/*
 * Rewrites a death request; order is an overridable key, zero by default.
 */
package net.dornerex.veiled.game.death;

@FunctionalInterface
public interface LethalReplacementRule {
    LethalReplacement resolve(LethalReplacementContext context, DeathRequest request);

    default int order() {
        return 0;
    }
}
