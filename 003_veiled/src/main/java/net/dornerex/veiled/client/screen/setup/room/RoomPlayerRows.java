/*
 * Builds a player row label from RoomPlayerStatus keys, in the form name · presence · membership ·
 * readiness, and measures its wrapped height for row layout.
 */
package net.dornerex.veiled.client.screen.setup.room;

import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomStage;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;

/**
 * Builds private-room participant row labels from presence, membership and readiness.
 */
final class RoomPlayerRows {
    private RoomPlayerRows() {
    }

    static net.minecraft.network.chat.Component label(
            RoomPlayerView player,
            RoomStage stage,
            WaitingMode mode) {
        RoomPlayerStatus status = RoomPlayerStatus.from(player, stage, mode);
        // Each translation key is the prefix plus the status suffix; for example, presence
        // "online" gives screen.veiled.room.presence.online.
        return net.minecraft.network.chat.Component.literal(player.name() + " \u00b7 ")
                .append(net.minecraft.network.chat.Component.translatable(
                        "screen.veiled.room.presence." + status.presence()))
                .append(" \u00b7 ")
                .append(net.minecraft.network.chat.Component.translatable(
                        "screen.veiled.room.membership." + status.participation()))
                .append(" \u00b7 ")
                .append(net.minecraft.network.chat.Component.translatable(
                        "screen.veiled.room.readiness." + status.readiness()));
    }

    static int labelHeight(
            net.minecraft.client.gui.Font font,
            RoomPlayerView player,
            RoomStage stage,
            WaitingMode mode,
            int labelWidth) {
        // Wraps to labelWidth minus 8 (at least 1) and allows lineHeight + 2 per line plus 4, with
        // a floor of 20. With a lineHeight of 9, three lines give 3 × 11 + 4 = 37; one line gives
        // 15, which is raised to 20.
        return Math.max(
                20,
                font.split(label(player, stage, mode), Math.max(1, labelWidth - 8)).size()
                        * (font.lineHeight + 2)
                        + 4);
    }

    static int rowHeight(
            net.minecraft.client.gui.Font font,
            RoomPlayerView player,
            RoomStage stage,
            WaitingMode mode,
            int labelWidth) {
        // Adds a fixed 28 below the label for the rest of the row.
        return labelHeight(font, player, stage, mode, labelWidth) + 28;
    }
}
