/*
 * Changes the pause screen right after it is built: buttons whose label is the statistics or
 * advancements translation key are removed, and their combined span may be reused for one
 * replacement button. The map editor button is chosen when a player exists and an editor view is
 * present; otherwise, when a player exists and the inventory is restricted, a button that opens
 * the Veiled inventory is chosen.
 */
package net.dornerex.veiled.client.hud;

import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.session.ClientInventoryPolicyState;
import net.dornerex.veiled.client.session.ClientVeiledInventory;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/// Removes the statistics and advancements buttons from the pause menu after initialisation.
///
/// Every remaining button keeps its position; the freed space may hold a single replacement button
/// for the map editor or the Veiled inventory.
public final class PauseMenuTweaks {
    /**
     * Labels are matched by translation key, so the match does not depend on the client's
     * language.
     */
    private static final Set<String> REMOVED_BUTTONS = Set.of(
            "gui.stats",
            "gui.advancements"
    );

    private PauseMenuTweaks() {
    }

    public static void init() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof PauseScreen)) {
                return;
            }
            // Collected into a list first so the widget list is not modified while it is being
            // streamed.
            List<AbstractWidget> removed = Screens.getWidgets(screen).stream()
                    .filter(button -> button.getMessage().getContents() instanceof TranslatableContents contents
                            && REMOVED_BUTTONS.contains(contents.getKey()))
                    .toList();
            // If neither button is present the screen is left unchanged and no replacement is
            // added.
            if (removed.isEmpty()) {
                return;
            }
            Screens.getWidgets(screen).removeAll(removed);

            // The replacement spans from the leftmost removed button's left edge to the rightmost
            // one's right edge, at the y of the first removed widget and a fixed height of 20.
            int left = removed.stream().mapToInt(AbstractWidget::getX).min().orElseThrow();
            int right = removed.stream()
                    .mapToInt(button -> button.getX() + button.getWidth())
                    .max()
                    .orElseThrow();
            int top = removed.getFirst().getY();
            if (client.player != null && ClientMapEditorState.view() != null) {
                Screens.getWidgets(screen).add(Button.builder(
                                Component.translatable("screen.veiled.map_editor.title"),
                                ignored -> client.gui.setScreen(ClientMapEditorState.panel())
                        )
                        .bounds(left, top, right - left, 20)
                        .build());
            } else if (client.player != null && ClientInventoryPolicyState.restricted()) {
                Screens.getWidgets(screen).add(Button.builder(
                                Component.translatable("screen.veiled.main"),
                                ignored -> {
                                    // The pause screen is closed before the inventory is
                                    // requested.
                                    client.gui.setScreen(null);
                                    ClientVeiledInventory.request(client);
                                }
                        )
                        .bounds(left, top, right - left, 20)
                        .build());
            }
        });
    }
}
