/*
 * Wraps one ledger value with its sequential id and timing context.
 */
package net.dornerex.veiled.game.history;

public record RecordedFact<T> (long id,FactContext context,T value) { }
