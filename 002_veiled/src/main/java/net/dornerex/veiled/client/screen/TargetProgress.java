/*
 * Turns a selected-of-maximum count into a translated progress label and, for small counts, a
 * matching sprite path.
 */
package net.dornerex.veiled.client.screen;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

record TargetProgress(int selected, int maximum) {
    Component description() {
        return Component.translatable("gui.veiled.selection_progress", selected, maximum);
    }

    /** Returns null when no progress sprite exists for these values. */
    Identifier sprite() {
        // Only a maximum of 1 to 3 with selected inside 0..maximum builds a path; for example 2 of
        // 3 gives ui/action_progress/2_3, while 4 of 4 falls through to null.
        if (maximum >= 1 && maximum <= 3 && selected >= 0 && selected <= maximum) {
            return Identifier.fromNamespaceAndPath("veiled",
                    "ui/action_progress/" + selected + "_" + maximum);
        }
        return null;
    }
}
