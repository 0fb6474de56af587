/*
 * Why a recap header was sent; encoded by ordinal on the wire.
 */
package net.dornerex.veiled.network.recap;

public enum RecapDeliveryPurpose {
    LIVE_MATCH_END, ARCHIVE_RESPONSE
}
