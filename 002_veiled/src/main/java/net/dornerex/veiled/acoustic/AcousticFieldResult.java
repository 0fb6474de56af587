/*
 * Pairs a computed indexed distance field with the key it was requested under.
 */
package net.dornerex.veiled.acoustic;

public record AcousticFieldResult(
        AcousticFieldKey key,
        IndexedAcousticDistanceField field
) {
}
