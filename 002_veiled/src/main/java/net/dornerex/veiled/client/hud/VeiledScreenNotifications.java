/*
 * Hooks every screen after it is initialised, except the error screen. After each frame of that
 * screen it draws the shared notifications and, when ClientUiState holds an error, a red panel
 * with the wrapped error text and two buttons that open the error screen or dismiss the notice.
 * The buttons and the id of the notice they were built for are kept per screen by the frame hook.
 * They are rebuilt only when the shown notice changes and are repositioned each frame, so they
 * follow the screen size.
 */
package net.dornerex.veiled.client.hud;

import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.dornerex.veiled.client.screen.VeiledErrorScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Keeps HUD notifications visible above real screens without closing those screens.
 */
public final class VeiledScreenNotifications {
    private VeiledScreenNotifications() {
    }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // The error screen shows errors itself, so the panel is not stacked on it.
            if (screen instanceof VeiledErrorScreen) {
                return;
            }

            // Holds the open and dismiss buttons between frames; shown holds the id the buttons
            // were built for, with 0 meaning none.
            Button[] controls = new Button[2];
            long[] shown = {0L};
            ScreenEvents.afterExtract(screen).register((current, graphics, mouseX, mouseY, tickProgress) -> {
                // Frames of a screen that is no longer the current one are ignored.
                if (client.gui.screen() != current) {
                    return;
                }
                VeiledNotificationRenderer.render(graphics);

                ClientUiState.ErrorNotice notice = ClientUiState.lastError();
                // With no error the buttons stay in the widget list but are hidden and disabled,
                // so they take no clicks.
                if (notice == null) {
                    for (Button button : controls) {
                        if (button != null) {
                            button.visible = false;
                            button.active = false;
                        }
                    }
                    shown[0] = 0L;
                    return;
                }

                int panelWidth = Math.max(1, Math.min(460, current.width - 16));
                int left = (current.width - panelWidth) / 2;
                List<FormattedCharSequence> lines =
                        VeiledErrorRenderer.lines(client.font, notice, Math.max(1, panelWidth - 16));
                int size = lines.size();
                int availableHeight = current.height / 2 - 48;
                // Lines are limited to fit in half the screen minus 48 pixels, with at least one
                // line when there is text. Example: height 240 and line height 9 give 72 / 9 = 8
                // lines, and 8 lines give a bottom of min(232, 16 + 72 + 42) = 130.
                int titleLines = Math.min(size, Math.max(1, availableHeight / client.font.lineHeight));
                int bottom = Math.min(current.height - 8, 16 + titleLines * client.font.lineHeight + 42);

                if (shown[0] != notice.id()) {
                    // Buttons of the previous notice are removed from the screen before new ones
                    // are built for this id.
                    for (Button button : controls) {
                        if (button != null) {
                            Screens.getWidgets(current).remove(button);
                        }
                    }
                    long id = notice.id();
                    controls[0] = Button.builder(Component.translatable("hud.veiled.notification.open"),
                                    ignored -> client.gui.setScreen(new VeiledErrorScreen(current)))
                            .bounds(left + 8, bottom - 24, panelWidth / 2 - 12, 20)
                            .build();
                    // The empty callback means nothing beyond the dismissal itself runs when this
                    // button is pressed.
                    controls[1] = VeiledErrorRenderer.dismissButton(id, left + panelWidth / 2 + 4, bottom - 24,
                            Math.max(1, panelWidth / 2 - 12), () -> {});
                    shown[0] = id;
                }

                for (int index = 0; index < controls.length; index++) {
                    Button button = controls[index];
                    button.setX(left + (index == 0 ? 8 : panelWidth / 2 + 4));
                    button.setY(bottom - 24);
                    button.setWidth(Math.max(1, panelWidth / 2 - 12));
                    button.visible = true;
                    button.active = true;
                    if (!Screens.getWidgets(current).contains(button)) {
                        // Inserted at the front of the widget list so the screen routes clicks to
                        // them.
                        Screens.getWidgets(current).add(0, button);
                    }
                }

                // A new stratum draws the panel above the screen's content, and the buttons are
                // drawn again after it so they appear on top of the panel.
                graphics.nextStratum();
                graphics.fill(left, 8, left + panelWidth, bottom, 0xF0501616);
                for (int line = 0; line < titleLines; line++) {
                    graphics.text(client.font, lines.get(line), left + 8, 12 + line * client.font.lineHeight,
                            0xFFFF_FFFF, true);
                }
                graphics.text(client.font,
                        Component.translatable("hud.veiled.notification.position",
                                ClientUiState.errorCount(), ClientUiState.errorCount()),
                        left + 8, bottom - 36, 0xFFFF_AAAA, false);
                for (Button button : controls) {
                    button.extractRenderState(graphics, mouseX, mouseY, tickProgress);
                }
            });
        });
    }
}
