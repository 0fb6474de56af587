/*
 * Draws the mod's in-game HUD layer, registered just before vanilla chat. Each frame it draws the
 * match-end overlay, then a centered top bar showing either the returning-to-lobby label or the
 * phase timer. It then adds the night decision count, an observer banner, a compact lobby status
 * when there is neither a game nor an observer view, and notifications when no screen is open.
 * Last comes the item throw charge bar. The top bar, observer banner and lobby status all go
 * through renderText at the same top position.
 */
package net.dornerex.veiled.client.hud;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.client.item.VeiledItemInputController;
import net.dornerex.veiled.client.observer.ObserverDisplayPolicy;
import net.dornerex.veiled.client.observer.ObserverPhaseText;
import net.dornerex.veiled.client.presentation.MatchPhaseText;
import net.dornerex.veiled.client.recap.ending.ClientMatchEndState;
import net.dornerex.veiled.client.screen.setup.room.LobbyStatusPresenter;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientMatchLifecycleState;
import net.dornerex.veiled.client.session.ClientNightInput;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.item.ItemThrowTuning;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class VeiledHud {
    /**
     * Used only to turn ticks into whole seconds in formatTicks.
     */
    private static final long TICKS_PER_SECOND = 20;

    private VeiledHud() {
    }

    public static void register() {
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CHAT, Veiled.id("game_hud"), VeiledHud::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        ClientMatchEndState.render(graphics);
        var view = ClientGameState.view();
        // The returning-to-lobby label replaces the timer even while a game view still exists.
        if (ClientMatchLifecycleState.returningToLobby()) {
            renderLabel(graphics, Component.translatable("hud.veiled.returning_to_lobby"));
        } else if (view != null) {
            renderTimer(graphics, view);
        }
        if (view != null && view.phase() == MatchPhase.NIGHT_SELECTION) {
            // Shown only during night selection, and only while at least one decision is
            // outstanding.
            long total = ClientNightInput.from(view).total();
            if (total > 0) {
                var text = Component.translatable("hud.veiled.decisions_remaining", total);
                var font = Minecraft.getInstance().font;
                // y 26 sits below the top bar, which starts at y 8.
                graphics.text(font, text, (graphics.guiWidth() - font.width(text)) / 2, 26, 0xFFFFFFAA, true);
            }
        }
        var observer = ClientAudienceState.view();
        if (observer != null) {
            var text = Component.translatable(observer.mode() == ObserverMode.ADMIN
                    ? "hud.veiled.observe.admin" : "hud.veiled.observe.title")
                    .append(" · ").append(ObserverPhaseText.label(observer.match()));
            long countdown = ClientAudienceState.remainingTicks();
            // A negative countdown means none is known; the phase policy can also hide it.
            if (countdown >= 0 && ObserverDisplayPolicy.showPhaseCountdown(observer.match())) {
                text.append("  " + formatTicks(countdown));
            }
            renderText(graphics, text);
        }
        var client = Minecraft.getInstance();
        // The lobby status appears only outside a match, without an observer view, with no screen
        // open, and not while returning to the lobby.
        if (observer == null && view == null && client.player != null && client.gui.screen() == null
                && !ClientMatchLifecycleState.returningToLobby()) {
            var room = ClientRoomState.view();
            var local = client.player.getUUID();
            if (LobbyStatusPresenter.available(room, local)) {
                renderText(graphics, LobbyStatusPresenter.compact(room, local));
            }
        }
        // With a screen open, VeiledScreenNotifications draws notifications on top of the screen
        // instead.
        if (Minecraft.getInstance().gui.screen() == null) {
            VeiledNotificationRenderer.render(graphics);
        }
        renderThrowCharge(graphics);
    }

    private static void renderThrowCharge(GuiGraphicsExtractor graphics) {
        if (!VeiledItemInputController.charging()) return;
        var client = Minecraft.getInstance();
        if (client.gui.screen() != null) return;
        // Assumes six stages: filled = width * stage / 6, so stage 3 fills 50 of 100 pixels and
        // the label reads "3/6".
        int stage = ItemThrowTuning.stageForTicks(VeiledItemInputController.chargeTicks());
        int width = 100;
        int height = 6;
        int x = (graphics.guiWidth() - width) / 2;
        // Placed 65 pixels above the bottom edge, with the label 12 pixels above the bar.
        int y = graphics.guiHeight() - 65;
        int filled = width * stage / 6;
        graphics.fill(x, y, x + width, y + height, 0x99000000);
        graphics.fill(x, y, x + filled, y + height, 0xFFE0E0E0);
        var label = Component.translatable("hud.veiled.item.charge", stage + "/6");
        graphics.text(client.font, label,
                (graphics.guiWidth() - client.font.width(label)) / 2, y - 12, 0xFFFFFFFF, true);
    }

    private static void renderTimer(GuiGraphicsExtractor graphics, PlayerGameView view) {
        // Failed or still-processing resolution replaces the timer with a status label.
        switch (view.progress().state()) {
            case FAILED -> {
                renderLabel(graphics, Component.translatable("hud.veiled.resolution.failed",
                        view.progress().incidentId().toString()));
                return;
            }
            case PROCESSING -> {
                // Shows the waiting-for-you label when any pending prompt is one the local player
                // can answer.
                boolean waitingForYou = view.prompts().stream().anyMatch(PendingPromptView::canAnswer);
                renderLabel(graphics, Component.translatable(waitingForYou
                        ? "hud.veiled.resolution.waiting_for_you" : "hud.veiled.resolution.processing"));
                return;
            }
            default -> {
            }
        }
        // Voting shows its label with no time.
        if (view.phase() == MatchPhase.MEETING && view.meeting().state() == MeetingState.VOTING) {
            renderLabel(graphics, Component.translatable("hud.veiled.phase.voting"));
            return;
        }
        // The displayed time comes from ClientUiState, while the view's own ticksRemaining only
        // decides whether any time is shown; a negative value means no timer.
        long ticks = ClientUiState.remainingTicks();
        if (view.ticksRemaining() < 0) {
            renderLabel(graphics, timerLabel(view));
            return;
        }
        Component text = Component.empty().append(timerLabel(view))
                .append(Component.literal("  " + formatTicks(ticks)));
        renderText(graphics, text);
    }

    private static void renderLabel(GuiGraphicsExtractor graphics, Component label) {
        renderText(graphics, label);
    }

    private static void renderText(GuiGraphicsExtractor graphics, Component text) {
        var minecraft = Minecraft.getInstance();
        int textWidth = minecraft.font.width(text);
        int x = (graphics.guiWidth() - textWidth) / 2;
        int y = 8;
        // Dark background padded 4 pixels left and right and 3 above and below the text.
        graphics.fill(x - 4, y - 3, x + textWidth + 4, y + minecraft.font.lineHeight + 3, 0xA0000000);
        graphics.text(minecraft.font, text, x, y, 0xFFFFFFFF, true);
    }

    private static Component timerLabel(PlayerGameView view) {
        return MatchPhaseText.text(view.phase(), view.meeting().state());
    }

    private static String formatTicks(long ticks) {
        // Rounds up to whole seconds: 61 ticks gives (61 + 19) / 20 = 4, shown as "0:04"; 1200
        // ticks gives "1:00"; 0 gives "0:00".
        long seconds = (ticks + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
        return "%d:%02d".formatted(seconds / 60, seconds % 60);
    }
}
