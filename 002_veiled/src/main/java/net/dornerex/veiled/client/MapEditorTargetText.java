/*
 * Turns a map editor target into a translated label, choosing the key by the target's kind.
 */
package net.dornerex.veiled.client;

import net.dornerex.veiled.map.EditorTarget;
import net.minecraft.network.chat.Component;

public final class MapEditorTargetText {
    private MapEditorTargetText() {
    }

    public static Component label(EditorTarget target) {
        return switch (target.kind()) {
            case DAY_SPAWN -> Component.translatable("screen.veiled.map_editor.day_spawn");
            case MEETING_AREA -> Component.translatable("screen.veiled.map_editor.meeting_area");
            // Indexed kinds pass index + 1, so a house with index 0 shows as 1. Day spawn and
            // meeting area take no argument.
            case HOUSE -> Component.translatable("screen.veiled.map_editor.house", target.index() + 1);
            case SEAT -> Component.translatable("screen.veiled.map_editor.seat", target.index() + 1);
            case EXECUTION -> Component.translatable("screen.veiled.map_editor.execution", target.index() + 1);
        };
    }
}
