/*
 * Decides from a context whether an ability may be used now.
 */
package net.dornerex.veiled.game.ability;

@FunctionalInterface
public interface AbilityAvailabilityRule {
    boolean available(AbilityAvailabilityContext context);
}
