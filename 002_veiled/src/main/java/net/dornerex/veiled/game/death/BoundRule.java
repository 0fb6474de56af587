/*
 * Ties a lethal replacement binding to its owner and the role generation recorded when it was
 * bound.
 */
package net.dornerex.veiled.game.death;

import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleModifierBinding;

record BoundRule(
        GamePlayer owner,
        int roleGeneration,
        RoleModifierBinding<LethalReplacementRule> binding) {
}
