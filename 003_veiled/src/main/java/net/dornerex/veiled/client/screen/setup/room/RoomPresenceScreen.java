/*
 * Sub-screen that draws room players in fixed-height pages, offers a ready toggle when the local
 * player may set one, and has previous, next and back buttons. tick rebuilds the widgets whenever
 * the room revision changes, and refreshFromView rebuilds them on request. The page index is
 * clamped at render time, because the next button raises it without a limit.
 */
package net.dornerex.veiled.client.screen.setup.room;

import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.setup.room.ReadyState;
import net.dornerex.veiled.network.view.setup.room.RoomPlayerView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Lists room players page by page and lets the local player toggle readiness.
 */
final class RoomPresenceScreen extends VeiledSubScreen {

    /**
     * Stays null when there is no room, no player, or the local player may not set readiness;
     * rendering uses it to decide whether to show the readiness onboarding topic.
     */
    private net.minecraft.client.gui.components.Button ready;
    /**
     * Zero-based page index; extractRenderState clamps it to the last page.
     */
    private int page;

    @Override
    public void refreshFromView() {
        rebuildWidgets();
    }

    /**
     * Revision the widgets were last rebuilt for; starting at -1 makes the first tick with a room
     * view rebuild.
     */
    private long seenRevision = -1L;

    @Override
    public void tick() {
        RoomView room = ClientRoomState.view();
        if (room == null || room.roomRevision() == seenRevision) return;
        seenRevision = room.roomRevision();
        rebuildWidgets();
    }

    RoomPresenceScreen(net.minecraft.client.gui.screens.Screen back) {
        super(back, Component.translatable("screen.veiled.room.presence"));
    }

    /**
     * Reserves 90 px for the header and buttons and gives 36 px per row, with at least one row.
     * For example, a height of 270 gives 180 / 36 = 5 rows, and a height of 100 gives 0, which is
     * raised to 1.
     */
    private int pageSize() {
        return Math.max(1, (height - 90) / 36);
    }

    @Override
    protected void init() {
        // Reset on every init so no stale button survives a rebuild.
        ready = null;
        RoomView room = ClientRoomState.view();
        if (room != null && minecraft.player != null) {
            // Finds the local player's row by UUID.
            var own = room.players().stream()
                    .filter(p -> p.playerId().equals(minecraft.player.getUUID()))
                    .findFirst().orElse(null);
            if (own != null && own.maySetReady()) {
                // A pending request shows a retry label; otherwise the label names the opposite of
                // the current state.
                ready = addRenderableWidget(
                        net.minecraft.client.gui.components.Button.builder(
                                        Component.translatable(ClientRoomState.readyPending()
                                                ? "screen.veiled.room.retry_ready"
                                                : own.readiness() == ReadyState.READY
                                                ? "screen.veiled.room.not_ready"
                                                : "screen.veiled.room.ready"),
                                        ignored -> {
                                            // Requests the opposite of the readiness captured when
                                            // the button was built, then rebuilds so the label
                                            // updates.
                                            ClientRoomState.setReady(
                                                    own.readiness() != ReadyState.READY);
                                            rebuildWidgets();
                                        })
                                .bounds(width / 2 - 70, 22, 140, 20).build());
            }
        }
        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal("<"), ignored -> {
                                    // The lower bound is applied here; the upper bound is applied
                                    // when rendering.
                                    page = Math.max(0, page - 1);
                                    rebuildWidgets();
                                })
                        .bounds(8, height - 26, 24, 20).build());
        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.literal(">"), ignored -> {
                                    page++;
                                    rebuildWidgets();
                                })
                        .bounds(width - 32, height - 26, 24, 20).build());
        addRenderableWidget(
                net.minecraft.client.gui.components.Button.builder(
                                Component.translatable("gui.veiled.back"), ignored -> goBack())
                        .bounds(width / 2 - 60, height - 26, 120, 20)
                        .build());
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor g,
            int x,
            int y,
            float partial) {
        super.extractRenderState(g, x, y, partial);
        RoomView room = ClientRoomState.view();
        if (room == null) return;
        // The onboarding topic is raised only while the ready button is shown.
        if (ready != null && ready.visible) {
            OnboardingExposure.roomTopic(
                    this, "room.readiness", room.readyToken());
        }
        // Clamps to the last page. With 11 players and 5 per page, the last page is 10 / 5 = 2, so
        // a page of 7 becomes 2; with no players, -1 / 5 truncates to 0.
        page = Math.min(page, Math.max(0, (room.players().size() - 1) / pageSize()));
        int y0 = 50;
        // The long cast keeps page × pageSize from overflowing int before the skip.
        for (RoomPlayerView p : room.players().stream()
                .skip((long) page * pageSize())
                .limit(pageSize())
                .toList()) {
            var lines = font.split(
                    RoomPlayerRows.label(p, room.stage(), room.mode()),
                    Math.max(1, width - 24));
            // At most three wrapped lines are drawn, so a long label stays within its fixed 36 px
            // row.
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                g.text(font, lines.get(i), 12, y0 + i * (font.lineHeight + 2), 0xFFFFFFFF, false);
            }
            y0 += 36;
        }
    }

}
