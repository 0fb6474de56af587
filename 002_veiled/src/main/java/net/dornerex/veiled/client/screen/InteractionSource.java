/*
 * Closed set of origins for an interaction: an ability instance or prompt, each by UUID, or a
 * nomination.
 */
package net.dornerex.veiled.client.screen;

import java.util.UUID;

sealed interface InteractionSource permits InteractionSource.Ability, InteractionSource.Prompt, InteractionSource.Nomination {
    record Ability(UUID abilityInstance) implements InteractionSource {}

    record Prompt(UUID promptId) implements InteractionSource {}

    record Nomination() implements InteractionSource {}
}
