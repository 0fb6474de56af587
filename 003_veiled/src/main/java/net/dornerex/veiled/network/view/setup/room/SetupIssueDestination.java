/*
 * Lists the setup areas an issue can point to, with NONE as a value for no area.
 */
package net.dornerex.veiled.network.view.setup.room;

public enum SetupIssueDestination {
    PARTICIPANTS,
    MAP_SELECTION,
    PRESET_SELECTION,
    ROLES,
    GAME_SETTING,
    MAP_MAINTENANCE,
    RUNTIME,
    NONE
}
