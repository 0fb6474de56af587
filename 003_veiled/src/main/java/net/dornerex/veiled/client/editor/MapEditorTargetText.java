/*
 * Turns an editor target into its translatable display label. Houses, seats and execution
 * positions show the zero-based index plus one, so index 0 appears as 1. The day spawn and the
 * meeting area carry no number.
 */
package net.dornerex.veiled.client.editor;

import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.minecraft.network.chat.Component;

public final class MapEditorTargetText {

    private MapEditorTargetText() {
    }

    public static Component label(EditorTarget target) {
        return switch (target.kind()) {
            case HOUSE -> Component.translatable("screen.veiled.map_editor.house", target.index() + 1);
            case SEAT -> Component.translatable("screen.veiled.map_editor.seat", target.index() + 1);
            case EXECUTION -> Component.translatable("screen.veiled.map_editor.execution", target.index() + 1);
            case DAY_SPAWN -> Component.translatable("screen.veiled.map_editor.day_spawn");
            case MEETING_AREA -> Component.translatable("screen.veiled.map_editor.meeting_area");
        };
    }
}
