/*
 * An answer is either a chosen target or an explicit skip; no other variant is permitted.
 */
package net.dornerex.veiled.game.mechanics.prompt;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

public sealed interface PromptAnswer permits PromptAnswer.Target, PromptAnswer.Skipped {
    record Target(AbilityTarget value) implements PromptAnswer {}
    record Skipped() implements PromptAnswer {}
}
