/*
 * Identifies one field by source cell, medium, mode and portal revision; record equality lets it
 * key maps.
 */
package net.dornerex.veiled.acoustic;

public record AcousticFieldKey(
        int sourceIndex,
        AcousticMedium medium,
        AcousticMode mode,
        long portalRevision
) {
}
