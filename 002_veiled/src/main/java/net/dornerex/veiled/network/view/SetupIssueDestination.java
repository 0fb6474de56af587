/*
 * Setup areas an issue can point to, with NONE for no destination.
 */
package net.dornerex.veiled.network.view;

public enum SetupIssueDestination { PARTICIPANTS, MAP_SELECTION, PRESET_SELECTION, ROLES, GAME_SETTING,
    MAP_MAINTENANCE, RUNTIME, NONE }
