/*
 * The stages of match preparation, including the end states. PreparationTimeouts gives every stage
 * a time limit except READY, FAILED and CANCELLED.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

public enum MatchPreparationStage {
    CREATING_RUNTIME,
    LOADING_CHUNKS,
    LOADING_ACOUSTICS,
    SCANNING_ACOUSTICS,
    BUILDING_ROOMS,
    VALIDATING_ACOUSTICS,
    REMOVING_ROOM_BORDERS,
    VALIDATING_PORTALS,
    PREPARING_SESSION,
    INITIALIZING_PARTICIPANTS,
    WAITING_FOR_CLIENTS,
    READY,
    FAILED,
    CANCELLED,
    HANDING_OFF_VOICE
}
