/*
 * Groups an ability's prompt and targeting settings into one immutable record: when it may be
 * used, how targets are ruled, specified and resolved, whether a choice is required, and how
 * prompt timeouts and automatic passes behave.
 */
package net.dornerex.veiled.game.mechanics.ability.definition;

import java.util.Objects;

import net.dornerex.veiled.game.mechanics.ability.policy.ActionWindow;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetRule;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecResolver;
import net.dornerex.veiled.game.mechanics.prompt.PromptTimeoutPolicy;

/**
 * Prompt and targeting contract.
 */
public record AbilityInputSpec(
    ActionWindow actionWindow,
    TargetRule targetRule,
    TargetSpec targetSpec,
    TargetSpecResolver targetSpecResolver,
    ChoiceRequirement choiceRequirement,
    PromptTimeoutPolicy promptTimeoutPolicy,
    AutomaticPassPolicy automaticPassPolicy
) {
    public AbilityInputSpec {
        // The automatic pass policy is the only component rejected when null, with a
        // NullPointerException at construction; the other six components are stored as given, null
        // included.
        Objects.requireNonNull(automaticPassPolicy);
    }
}
