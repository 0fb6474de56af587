/*
 * Decides from a context whether an ability is available.
 */
package net.dornerex.veiled.game.mechanics.ability.availability;

@FunctionalInterface
public interface AbilityAvailabilityRule { boolean available(AbilityAvailabilityContext context); }
