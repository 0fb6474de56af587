/*
 * Kinds of public action entries; PLAYER_ACTION is the only kind.
 */
package net.dornerex.veiled.network.view;

public enum PublicActionKind { PLAYER_ACTION }
