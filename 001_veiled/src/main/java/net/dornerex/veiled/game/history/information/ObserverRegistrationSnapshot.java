/*
 * Pairs an observer with a registration snapshot of role, team and archetype.
 */
package net.dornerex.veiled.game.history.information;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record ObserverRegistrationSnapshot(UUID observer, RegistrationSnapshot registration)
    implements HistoryFact {}
