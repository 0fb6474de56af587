/*
 * Adds notifications and an error panel on top of every screen except the error screen itself.
 * After each screen initialises, a post-render hook draws notifications and, while ClientUiState
 * holds a last error, a dark red panel at the top with wrapped error lines, a count line and two
 * buttons. The buttons live in a per-screen array captured by the lambdas; they are rebuilt when
 * the error id changes and repositioned every frame. Book, letter and map viewer screens also get
 * a click hook that offers clicks to these buttons first.
 */
package net.dornerex.veiled.client.hud;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.dornerex.veiled.client.screen.VeiledErrorScreen;
import net.dornerex.veiled.client.screen.book.workspace.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.book.workspace.LocalBookAndLetterScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.MapViewerScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class VeiledScreenNotifications {
    private VeiledScreenNotifications() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof VeiledErrorScreen) return;
            // Per-screen mutable state shared by both lambdas: the two panel buttons, and the id
            // of the notice they were built for, where 0 means none.
            Button[] controls = new Button[2];
            long[] shown = {0L};
            if (screen instanceof LocalBookAndLetterScreen
                    || screen instanceof BookAndLetterScreen || screen instanceof MapViewerScreen) {
                ScreenMouseEvents.allowMouseClick(screen).register((current, event) -> {
                    // Returning false stops the screen's own click handling when a panel button
                    // consumed the click.
                    for (Button button : controls) if (button != null && button.mouseClicked(event, false)) return false;
                    return true;
                });
            }
            ScreenEvents.afterExtract(screen).register((current, graphics, mouseX, mouseY, tickProgress) -> {
                // Draws nothing when this screen is no longer the one shown.
                if (client.gui.screen() != current) return;
                VeiledNotificationRenderer.render(graphics);
                var notice = ClientUiState.lastError();
                if (notice == null) {
                    // Buttons are hidden and disabled rather than removed, so they stay inert
                    // until an error appears again.
                    for (Button button : controls) if (button != null) button.visible = button.active = false;
                    shown[0] = 0L;
                    return;
                }
                // At most 460 wide with 8 pixels of margin per side, and never below 1; a 300-wide
                // screen gives 284.
                int panelWidth = Math.max(1, Math.min(460, current.width - 16));
                int left = (current.width - panelWidth) / 2;
                var lines = VeiledErrorRenderer.lines(client.font, notice, Math.max(1, panelWidth - 16));
                // Lines are capped to fit about half the screen height, at least one; height 240
                // with 9-pixel lines gives (120 - 48) / 9 = 8 lines.
                int visible = Math.min(lines.size(), Math.max(1, (current.height / 2 - 48) / client.font.lineHeight));
                int bottom = Math.min(current.height - 8,
                        16 + visible * client.font.lineHeight + 42);
                // A new error id replaces both buttons, taking the old ones out of the screen's
                // widget list first.
                if (shown[0] != notice.id()) {
                    for (Button button : controls) if (button != null) Screens.getWidgets(current).remove(button);
                    long id = notice.id();
                    controls[0] = Button.builder(Component.translatable("hud.veiled.notification.open"),
                            ignored -> client.gui.setScreen(new VeiledErrorScreen(current)))
                            .bounds(left + 8, bottom - 24, panelWidth / 2 - 12, 20).build();
                    controls[1] = VeiledErrorRenderer.dismissButton(id,
                            left + panelWidth / 2 + 4, bottom - 24, Math.max(1, panelWidth / 2 - 12), () -> {});
                    shown[0] = id;
                }
                for (int index = 0; index < controls.length; index++) {
                    Button button = controls[index];
                    // Recomputed every frame so the buttons follow the panel when the screen size
                    // changes.
                    button.setX(left + (index == 0 ? 8 : panelWidth / 2 + 4));
                    button.setY(bottom - 24);
                    button.setWidth(Math.max(1, panelWidth / 2 - 12));
                    button.visible = button.active = true;
                    // Re-added at the front of the widget list whenever it is missing.
                    if (!Screens.getWidgets(current).contains(button)) Screens.getWidgets(current).add(0, button);
                }
                // Moves to a new layer so the panel is drawn over the screen's own contents.
                graphics.nextStratum();
                graphics.fill(left, 8, left + panelWidth, bottom, 0xF0501616);
                for (int index = 0; index < visible; index++) {
                    graphics.text(client.font, lines.get(index), left + 8, 12 + index * client.font.lineHeight,
                            0xFFFFFFFF, true);
                }
                graphics.text(client.font, Component.translatable("hud.veiled.notification.position",
                        ClientUiState.errorCount(), ClientUiState.errorCount()),
                        left + 8, bottom - 36, 0xFFFFAAAA, false);
                // Buttons are drawn after the panel fill so they appear on top of it.
                for (Button button : controls) button.extractRenderState(graphics, mouseX, mouseY, tickProgress);
            });
        });
    }
}
