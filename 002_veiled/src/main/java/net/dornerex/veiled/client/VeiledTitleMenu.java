/*
 * Rebuilds the title screen after vanilla init. Buttons are identified by their label's
 * translation key, and those listed in REMOVED_BUTTONS are removed along with the friends button.
 * Options, quit and language are moved into one row, and a join button is placed above them.
 * Buttons with non-translatable labels yield an empty key and are left where they are.
 */
package net.dornerex.veiled.client;

import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.FriendsButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Reduces the title screen to a join button plus options, language and quit. */
public final class VeiledTitleMenu {
    /**
     * Matched against label translation keys, not against widget types.
     */
    private static final Set<String> REMOVED_BUTTONS = Set.of(
            "menu.singleplayer", "menu.multiplayer", "menu.online",
            "menu.playdemo", "menu.resetdemo", "options.accessibility");

    private VeiledTitleMenu() {}

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof TitleScreen)) return;
            var widgets = Screens.getWidgets(screen);
            // left centres a 200-pixel column; for example, width 320 gives left 60. The join
            // button sits at y, and the row below at y + 24.
            int left = width / 2 - 100, y = height / 4 + 48;

            // FriendsButton is matched by type rather than by label key.
            widgets.removeIf(widget -> widget instanceof FriendsButton
                    || REMOVED_BUTTONS.contains(key(widget)));

            for (var widget : widgets) switch (key(widget)) {
                case "menu.options" -> widget.setPosition(left, y + 24);
                case "menu.quit" -> widget.setPosition(left + 102, y + 24);
                // The language button is placed 24 pixels to the left of the column, beside
                // options at left and quit at left + 102.
                case "options.language" -> widget.setPosition(left - 24, y + 24);
                default -> {}
            }

            var join = Button.builder(Component.translatable("menu.veiled.join"), button -> {
                // Holding Ctrl and Shift while clicking opens the vanilla server list; a plain
                // click connects directly.
                if (client.hasControlDown() && client.hasShiftDown())
                    client.gui.setScreen(new JoinMultiplayerScreen(screen));
                else
                    VeiledServerConnection.join(screen);
            }).bounds(left, y, 200, 20).build();
            join.active = client.allowsMultiplayer();
            if (!join.active)
                join.setTooltip(Tooltip.create(Component.translatable("menu.veiled.multiplayer_unavailable")));
            // Inserted at the front of the widget list rather than appended.
            widgets.addFirst(join);
        });
    }

    private static String key(AbstractWidget widget) {
        // Gives an empty string for labels without translatable contents, and no removal key or
        // switch case matches that.
        return widget.getMessage().getContents() instanceof TranslatableContents contents
                ? contents.getKey() : "";
    }
}
