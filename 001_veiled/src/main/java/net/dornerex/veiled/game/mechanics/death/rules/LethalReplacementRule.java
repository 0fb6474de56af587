/*
 * Functional rule turning a death request into a replacement result, with an order value that
 * defaults to zero.
 */
package net.dornerex.veiled.game.mechanics.death.rules;

import net.dornerex.veiled.game.mechanics.death.model.DeathRequest;

@FunctionalInterface
public interface LethalReplacementRule {
    LethalReplacement resolve(LethalReplacementContext context, DeathRequest request);
    default int order() { return 0; }
}
