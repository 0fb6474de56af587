/*
 * Per-instance expiry. DefinitionDefault defers to the definition, and the others end at a round's
 * day, after a night step, or on the source's death.
 */
package net.dornerex.veiled.game.status;

import net.dornerex.veiled.game.ability.ResolutionStep;

public sealed interface StatusLifetime {
  record DefinitionDefault() implements StatusLifetime {}

  record EndOfDay(int round) implements StatusLifetime {}

  record AfterNightStep(int round, ResolutionStep step) implements StatusLifetime {}

  record SourceDeath() implements StatusLifetime {}
}
