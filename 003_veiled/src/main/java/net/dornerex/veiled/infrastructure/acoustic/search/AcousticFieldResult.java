/*
 * Pairs a finished distance field with the key it was requested under.
 */
package net.dornerex.veiled.infrastructure.acoustic.search;

public record AcousticFieldResult(
    AcousticFieldKey key,
    IndexedAcousticDistanceField field
) {
}
