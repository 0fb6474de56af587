/*
 * Draws the match overlay each frame from client-side state, as a HUD element placed before
 * vanilla chat. For players with a game view it shows a centred phase label with a countdown at
 * the top and, during night selection, the number of open decisions below it. For observers it
 * shows the observer mode, phase and time, plus a hint naming the key that opens the book and
 * letter. Popups and splashes are drawn here only while no screen is open, since
 * VeiledScreenNotifications draws them over screens.
 */
package net.dornerex.veiled.client.hud;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.ClientAudienceState;
import net.dornerex.veiled.client.ClientGameState;
import net.dornerex.veiled.client.ClientNightInput;
import net.dornerex.veiled.client.ClientObserverView;
import net.dornerex.veiled.client.MatchPhaseText;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.screen.ObserverScreen;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.meeting.MeetingState;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.server.audience.ObserverMode;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * In-match overlay: phase and remaining time centred at the top of the screen, and the remaining
 * decisions during night selection just beneath it.
 */
public final class VeiledHud {
    /**
     * Used by formatTicks to turn tick counts into whole seconds.
     */
    private static final long TICKS_PER_SECOND = 20L;

    private VeiledHud() {
    }

    /**
     * Registers the HUD element.
     */
    public static void register() {
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Veiled.id("game_hud"), VeiledHud::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        PlayerGameView view = ClientGameState.view();
        if (view != null) {
            renderTimer(graphics, view);
        }
        if (view != null && view.phase() == MatchPhase.NIGHT_SELECTION) {
            // The total from ClientNightInput is the number of choices still open; at zero the
            // line is hidden.
            long remaining = ClientNightInput.from(view).total();
            if (remaining > 0) {
                MutableComponent label = Component.translatable(
                        "hud.veiled.decisions_remaining", remaining);
                Font font = Minecraft.getInstance().font;
                // Centred horizontally at y 26, just below the timer box that starts at y 8.
                graphics.text(font, label, (graphics.guiWidth() - font.width(label)) / 2,
                        26, 0xFFFF_FFAA, true);
            }
        }
        ClientObserverView observer = ClientAudienceState.view();
        if (observer != null) {
            MutableComponent label = Component.translatable(observer.mode() == ObserverMode.ADMIN
                            ? "hud.veiled.observe.admin" : "hud.veiled.observe.title")
                    .append(" · ")
                    .append(Component.translatable("hud.veiled.phase."
                            + ObserverScreen.phaseKey(observer.match())));
            long remaining = ClientAudienceState.remainingTicks();
            // A negative remaining time from ClientAudienceState means no countdown, so only mode
            // and phase are shown.
            if (remaining >= 0) {
                label.append("  " + formatTicks(remaining));
            }
            renderText(graphics, label);
            graphics.text(Minecraft.getInstance().font,
                    Component.translatable("hud.veiled.observe.open",
                            VeiledKeyMappings.OPEN_BOOK_AND_LETTER.getTranslatedKeyMessage()),
                    8, 26, 0xFFBF_C3CA, true);
        }
        // Skipped while a screen is open because the screen hook draws notifications there, so
        // they are not drawn twice.
        if (Minecraft.getInstance().gui.screen() == null) {
            VeiledNotificationRenderer.render(graphics);
        }
    }

    private static void renderTimer(GuiGraphicsExtractor graphics, PlayerGameView view) {
        // During voting the label alone is shown, with no countdown.
        if (view.phase() == MatchPhase.MEETING
                && view.meeting().state() == MeetingState.VOTING) {
            renderLabel(graphics, Component.translatable("hud.veiled.phase.voting"));
            return;
        }
        long ticks = ClientUiState.remainingTicks();
        // A negative ticksRemaining in the view means the phase has no countdown, so only the
        // phase label is drawn; otherwise the displayed time comes from
        // ClientUiState.remainingTicks.
        if (view.ticksRemaining() < 0) {
            renderLabel(graphics, timerLabel(view));
            return;
        }
        Component text = Component.empty()
                .append(timerLabel(view))
                .append(Component.literal("  " + formatTicks(ticks)));
        renderText(graphics, text);
    }

    private static void renderLabel(GuiGraphicsExtractor graphics, Component label) {
        renderText(graphics, label);
    }

    private static void renderText(GuiGraphicsExtractor graphics, Component text) {
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int width = font.width(text);
        int x = (graphics.guiWidth() - width) / 2;
        int y = 8;
        // The dark translucent box pads the text by 4 pixels at the sides and 3 above and below.
        graphics.fill(x - 4, y - 3, x + width + 4, y + font.lineHeight + 3, 0xA0000000);
        graphics.text(font, text, x, y, 0xFFFF_FFFF, true);
    }

    private static Component timerLabel(PlayerGameView view) {
        return MatchPhaseText.text(view.phase(), view.meeting().state());
    }

    /**
     * Formats a remaining duration in ticks as {@code M:SS}, rounding up partial seconds.
     */
    private static String formatTicks(long ticks) {
        // Adding 19 before dividing rounds up: 61 ticks give 80 / 20 = 4 seconds, shown as 0:04,
        // and 1200 ticks give 60 seconds, shown as 1:00.
        long seconds = (ticks + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
        return "%d:%02d".formatted(seconds / 60, seconds % 60);
    }
}
