package net.dornerex.veiled.game.action;

import net.dornerex.veiled.game.ability.AbilityTarget;

/// A polymorphic description of the player's current night selection. Keeps "not decided",
/// "passed", and "selected target" explicit in the type system.
public sealed interface NightChoice permits NightChoice.Unresolved, NightChoice.Selected,
        NightChoice.Passed {
    /**
     * Only Selected carries data. Unresolved and Passed are markers.
     */
    record Unresolved() implements NightChoice {
    }

    record Selected(AbilityTarget target) implements NightChoice {
    }

    record Passed() implements NightChoice {
    }
}
