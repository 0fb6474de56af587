/*
 * Lists the kinds of presence a player can have relative to a match.
 */
package net.dornerex.veiled.network.view;

public enum PlayerPresence { LIVING, DEAD, OBSERVER, ADMIN_OBSERVER, LOBBY }
