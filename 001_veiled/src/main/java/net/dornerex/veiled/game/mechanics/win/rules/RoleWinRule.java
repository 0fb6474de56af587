/*
 * Win rule carried by a role definition. It is checked for each player whose functional role holds
 * it, the recipient is resolved against that player, and the dud policy decides whether
 * DUD_ABILITIES silences it.
 */
package net.dornerex.veiled.game.mechanics.win.rules;

import net.dornerex.veiled.game.content.role.definition.RoleEffectDudPolicy;
import net.dornerex.veiled.game.mechanics.win.model.WinPriority;
import net.dornerex.veiled.game.mechanics.win.model.WinRecipient;

public record RoleWinRule(
        String id,
        String descriptionTranslationKey,
        WinPriority priority,
        WinRecipient recipient,
        WinRulePredicate predicate,
        RoleEffectDudPolicy dudPolicy
) {
    /**
     * Rules built this way stop firing while their owner carries the DUD_ABILITIES flag.
     */
    public RoleWinRule(
            String id,
            String descriptionTranslationKey,
            WinPriority priority,
            WinRecipient recipient,
            WinRulePredicate predicate
    ) {
        this(id, descriptionTranslationKey, priority, recipient, predicate, RoleEffectDudPolicy.AFFECTED_BY_DUD);
    }
}
