/*
 * Records one open ability choice: its owner, the asking ability instance, the triggering event,
 * allowed targets, visibility and the tick its timeout policy applies.
 */
package net.dornerex.veiled.game.prompt;

import java.util.UUID;

import net.dornerex.veiled.game.ability.PromptVisibility;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.event.GameEvent;

public record PendingAbilityPrompt(
    UUID promptId,
    UUID player,
    UUID abilityInstance,
    GameEvent trigger,
    TargetSpec targetSpec,
    PromptVisibility visibility,
    long timeoutTick
) {
}
