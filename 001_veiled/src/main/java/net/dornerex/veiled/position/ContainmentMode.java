/*
 * NONE never holds the player, AFTER_ARRIVAL holds once reached, and IMMEDIATE holds from the
 * start.
 */
package net.dornerex.veiled.position;

public enum ContainmentMode {
    NONE,
    AFTER_ARRIVAL,
    IMMEDIATE
}
