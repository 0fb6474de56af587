package net.dornerex.veiled.game.mechanics.death.life;

import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;
import net.dornerex.veiled.game.mechanics.death.rules.LethalReplacementRule;
import net.dornerex.veiled.game.participant.player.GamePlayer;

/** Rule candidate captured against exact owner and role-instance generation. */
record BoundLethalRule(
        GamePlayer owner,
        int roleGeneration,
        RoleModifierBinding<LethalReplacementRule> binding
) {}
