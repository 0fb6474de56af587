/*
 * One chronological evidence line: fact id, round, phase label, text.
 */
package net.dornerex.veiled.journal;

public record NarrativeFact(long factId, int round, String phase, String description) {}
