/*
 * Edits the pause screen after it is built: the statistics and advancements buttons, found by
 * their translation keys, are removed, and their space can be taken by one replacement button.
 * When a player exists and a map editor view is open, that button opens the map editor panel;
 * otherwise, if inventory restrictions apply, it opens the main Veiled screen; otherwise the gap
 * stays empty.
 */
package net.dornerex.veiled.client.hud;

import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.dornerex.veiled.client.ClientInventoryPolicyState;
import net.dornerex.veiled.client.ClientMapEditorState;
import net.dornerex.veiled.client.screen.VeiledScreen;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class PauseMenuTweaks {
    private static final Set<String> REMOVED_BUTTONS = Set.of("gui.stats", "gui.advancements");

    private PauseMenuTweaks() {
    }

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof PauseScreen)) {
                return;
            }
            var removed = Screens.getWidgets(screen).stream().filter(button -> {
                // Only widgets with translatable labels can match; all others keep their place.
                if (button.getMessage().getContents() instanceof TranslatableContents contents) {
                    return REMOVED_BUTTONS.contains(contents.getKey());
                }
                return false;
            }).toList();
            // If neither button is present, the screen is left unchanged.
            if (removed.isEmpty()) {
                return;
            }
            Screens.getWidgets(screen).removeAll(removed);
            // The replacement spans from the leftmost removed left edge to the rightmost removed
            // right edge, at the first removed widget's top and 20 pixels high; orElseThrow never
            // fires because removed is non-empty here.
            int left = removed.stream().mapToInt(AbstractWidget::getX).min().orElseThrow();
            int right = removed.stream().mapToInt(button -> button.getX() + button.getWidth())
                    .max().orElseThrow();
            int top = removed.getFirst().getY();
            if (client.player != null && ClientMapEditorState.view() != null) {
                Screens.getWidgets(screen).add(
                        Button.builder(
                                        Component.translatable("screen.veiled.map_editor.title"),
                                        ignored -> client.gui.setScreen(ClientMapEditorState.panel()))
                                .bounds(left, top, right - left, 20).build());
            } else if (client.player != null && ClientInventoryPolicyState.restricted()) {
                Screens.getWidgets(screen).add(
                        Button.builder(
                                        Component.translatable("screen.veiled.main"),
                                        ignored -> client.gui.setScreen(
                                                new VeiledScreen(client.player)))
                                .bounds(left, top, right - left, 20).build());
            }
        });
    }
}
