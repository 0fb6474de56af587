/*
 * An answer to a prompt is either a chosen target or a skip; only a target makes the ability
 * execute.
 */
package net.dornerex.veiled.game.prompt;

import net.dornerex.veiled.game.ability.AbilityTarget;

public sealed interface PromptAnswer permits PromptAnswer.Target, PromptAnswer.Skipped {
    record Target(AbilityTarget value) implements PromptAnswer {
    }

    record Skipped() implements PromptAnswer {
    }
}
