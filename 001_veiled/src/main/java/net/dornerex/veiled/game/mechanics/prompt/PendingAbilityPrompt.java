/*
 * Immutable description of one open ability prompt that PromptService keeps until it is answered,
 * recovered or found stale; the owner's role generation and the route decide whether it is still
 * current.
 */
package net.dornerex.veiled.game.mechanics.prompt;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.policy.PromptVisibility;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.event.GameEvent;

public record PendingAbilityPrompt(
        UUID promptId,
        UUID player,
        UUID abilityInstance,
        GameEvent trigger,
        TargetSpec targetSpec,
        PromptVisibility visibility,
        long timeoutTick,
        int ownerRoleGeneration,
        PromptRoute route
) {
    public PendingAbilityPrompt(
            UUID promptId,
            UUID player,
            UUID abilityInstance,
            GameEvent trigger,
            TargetSpec targetSpec,
            PromptVisibility visibility,
            long timeoutTick
    ) {
        // Defaults to role generation 0 and TRIGGER_NOW, so a prompt built this way stays current
        // only while its owner's role generation is 0.
        this(promptId, player, abilityInstance, trigger, targetSpec, visibility, timeoutTick, 0, PromptRoute.TRIGGER_NOW);
    }
}
