/*
 * One status applied to a player. It holds its definition, the effect provenance it came from, the
 * round it was applied, a lifetime rule and a round counter. Definition, source and lifetime must
 * be non-null, and only the counter changes after construction.
 */
package net.dornerex.veiled.game.status;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.action.EffectProvenance;

public final class StatusInstance {
  private final StatusDefinition definition;
  private final EffectProvenance source;
  private final int appliedRound;
  private final StatusLifetime lifetime;
  /**
   * decrementRound counts this down and never takes it below zero. StatusService.advanceRound
   * removes the status once it is zero or less.
   */
  private int remainingRounds;

  public StatusInstance(
      StatusDefinition definition, EffectProvenance source, int appliedRound, int remainingRounds) {
    // DefinitionDefault leaves expiry to the definition's StatusExpiry.
    this(definition, source, appliedRound, remainingRounds, new StatusLifetime.DefinitionDefault());
  }

  public StatusInstance(
      StatusDefinition definition,
      EffectProvenance source,
      int appliedRound,
      int remainingRounds,
      StatusLifetime lifetime) {
    this.definition = Objects.requireNonNull(definition);
    this.source = Objects.requireNonNull(source);
    this.appliedRound = appliedRound;
    this.lifetime = Objects.requireNonNull(lifetime);
    this.remainingRounds = remainingRounds;
  }

  public StatusDefinition definition() {
    return definition;
  }

  public EffectProvenance source() {
    return source;
  }

  public UUID sourceActor() {
    return source.actor();
  }

  public int appliedRound() {
    return appliedRound;
  }

  public StatusLifetime lifetime() {
    return lifetime;
  }

  public int remainingRounds() {
    return remainingRounds;
  }

  public void decrementRound() {
    if (remainingRounds > 0) {
      remainingRounds--;
    }
  }
}
