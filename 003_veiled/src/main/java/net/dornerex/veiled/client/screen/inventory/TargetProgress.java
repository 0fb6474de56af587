/*
 * Selection progress as "selected of maximum" text. A sprite ui/action_progress/selected_maximum
 * exists only for maximum 1 to 3 with selected in range; otherwise sprite returns null.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.Veiled;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

record TargetProgress(int selected, int maximum) {
    Component description() {
        return Component.translatable("gui.veiled.selection_progress", selected, maximum);
    }

    Identifier sprite() {
        return maximum >= 1 && maximum <= 3 && selected >= 0 && selected <= maximum
                ? Veiled.id("ui/action_progress/" + selected + "_" + maximum)
                : null;
    }
}
