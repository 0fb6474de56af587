/*
 * Identifies what a diagram interaction answers: an ability instance, a prompt by id, or a
 * nomination, which carries no id.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.UUID;

sealed interface InteractionSource
        permits InteractionSource.Ability, InteractionSource.Prompt, InteractionSource.Nomination {
    record Ability(UUID abilityInstance) implements InteractionSource {
    }

    record Prompt(UUID promptId) implements InteractionSource {
    }

    record Nomination() implements InteractionSource {
    }
}
