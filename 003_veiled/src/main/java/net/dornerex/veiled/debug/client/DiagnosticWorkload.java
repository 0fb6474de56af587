package net.dornerex.veiled.debug.client;

/** Coarse gameplay context without item, player, room, room-code or server names. */
public enum DiagnosticWorkload {
    /**
     * Report context keeps a workload only if it matches a constant name exactly. OTHER is the
     * stall fingerprint fallback.
     */
    WORLD, PRIVATE_JOINING, PRIVATE_ROOM, ROLE_BOOK, LETTERS, MAP_CATALOGUE, MAP_PREVIEW,
    ROOM_OPTIONS, VOICE_SETTINGS, PHOTOGRAPH, ACTION, OTHER, INELIGIBLE, MATCH_SUMMARY,
    MATCH_HISTORY
}
