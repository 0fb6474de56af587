/*
 * Turns a room player, the room stage and the waiting mode into three translation-key suffixes for
 * presence, participation and readiness.
 */
package net.dornerex.veiled.client.screen.setup.room;

import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomStage;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;

/**
 * Status keys for a room player row: online presence, participation and readiness. Readiness
 * also reports offline players and room stage transitions.
 */
record RoomPlayerStatus(
        String presence,
        String participation,
        String readiness
) {
    static RoomPlayerStatus from(RoomPlayerView player, RoomStage stage, WaitingMode mode) {
        // Checks run in priority order: an offline player shows offline even during a stage
        // change, and any stage other than WAITING (preparing, returning, otherwise transition)
        // comes next. The player's presence decides readiness only in WAITING.
        String readiness = !player.online()
                ? "offline"
                : stage == RoomStage.PREPARING
                ? "preparing"
                : stage == RoomStage.RETURNING
                ? "returning"
                : stage != RoomStage.WAITING
                ? "transition"
                : switch (player.presence()) {
                    case RECOVERY -> "recovery";
                    case TRANSITIONING -> "placement_pending";
                    // Readiness is shown only in private-room waiting mode for included players;
                    // otherwise it is not_required.
                    case PRIVATE_WAITING -> mode == WaitingMode.PRIVATE_ROOM && player.included()
                            ? switch (player.readiness()) {
                                case READY -> "ready";
                                case NOT_READY -> "not_ready";
                                // An UNAVAILABLE readiness is shown the same as not being
                                // required.
                                case UNAVAILABLE -> "not_required";
                            }
                            : "not_required";
                    default -> "not_required";
                };
        return new RoomPlayerStatus(
                player.online() ? "online" : "offline",
                player.included() ? "included" : "sitting_out",
                readiness);
    }
}
