/*
 * Pairs an observer with a registration snapshot tied to them.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record ObserverRegistrationSnapshot(UUID observer,
                                           RegistrationSnapshot registration) { }
