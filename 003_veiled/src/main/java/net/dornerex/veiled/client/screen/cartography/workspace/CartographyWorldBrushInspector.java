/*
 * Builds the inspector controls for the world brush from the shared paint settings plus two local
 * toggles, outline and restrictY. Each control changes state and then calls ui.rebuild, which runs
 * build again so the labels reflect the new state. The start button validates the diameter field,
 * stores it in the paint settings, and hands a StartWorldBrush action to the context.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyPaintSource;
import net.minecraft.network.chat.Component;

/**
 * Builds the inspector controls for configuring and starting the world brush.
 */
final class CartographyWorldBrushInspector {
    private final WorldBrushInspectorContext ui;
    /**
     * These toggles live in this object rather than in paint settings, so they survive rebuilds
     * but are not shared with other inspectors.
     */
    private boolean outline;
    private boolean restrictY;

    CartographyWorldBrushInspector(WorldBrushInspectorContext ui) {
        this.ui = ui;
    }

    void build() {
        CartographyPaintSettings paint = ui.paintSettings();
        ui.actionLiteral("Paint source: " + paint.source().name(), () -> {
            // Each click cycles MANUAL to SURFACE to BELOW_PLAYER and back to MANUAL.
            paint.setSource(switch (paint.source()) {
                case MANUAL -> CartographyPaintSource.SURFACE;
                case SURFACE -> CartographyPaintSource.BELOW_PLAYER;
                case BELOW_PLAYER -> CartographyPaintSource.MANUAL;
            });
            ui.rebuild();
        });
        if (paint.source() == CartographyPaintSource.MANUAL) {
            // The mask drops the alpha byte, so the label shows six hex digits.
            ui.actionLiteral("Primary #%06X".formatted(paint.primary() & 0xFFFFFF),
                    () -> ui.openBrushColor(CartographyPaintSettings.Slot.PRIMARY));
            ui.actionLiteral("Secondary #%06X".formatted(paint.secondary() & 0xFFFFFF),
                    () -> ui.openBrushColor(CartographyPaintSettings.Slot.SECONDARY));
            ui.action("screen.veiled.cartography.swap_colors", () -> {
                paint.swap();
                ui.rebuild();
            });
        } else {
            // Sources read from the world have no colours to pick, so a hint replaces the colour
            // controls.
            ui.caption(Component.translatable(paint.source() == CartographyPaintSource.SURFACE
                    ? "screen.veiled.cartography.paint_surface_hint"
                    : "screen.veiled.cartography.paint_below_hint").getString());
        }
        // While a brush is running, the source and colour controls stay, but the toggles and the
        // start button are hidden behind a caption.
        if (ui.worldBrushActive()) {
            ui.caption(Component.translatable("screen.veiled.cartography.brush_auto_accept").getString());
            return;
        }
        ui.action(outline ? "screen.veiled.cartography.brush_outline" : "screen.veiled.cartography.brush_freehand",
                () -> { outline = !outline; ui.rebuild(); });
        ui.action(restrictY ? "screen.veiled.cartography.brush_floor_on" : "screen.veiled.cartography.brush_floor_off",
                () -> { restrictY = !restrictY; ui.rebuild(); });
        if (restrictY) {
            int y = ui.playerBlockY();
            // The defaults bracket the player's block Y by 2, so Y 64 gives 62 and 66. Both fields
            // are limited to 11 characters and checked as integers.
            ui.localField("screen.veiled.cartography.min_y", Integer.toString(y - 2), 11, InspectorWidgets::integer);
            ui.localField("screen.veiled.cartography.max_y", Integer.toString(y + 2), 11, InspectorWidgets::integer);
        }
        // Runs inside ui.checked. A diameter that is not an integer between 1 and 16 throws with a
        // translated message before any setting changes.
        ui.action("screen.veiled.cartography.brush_start", () -> ui.checked(() -> {
            String diameter = ui.brushDiameter();
            if (!InspectorWidgets.integer(diameter) || Integer.parseInt(diameter) < 1
                    || Integer.parseInt(diameter) > 16) {
                throw new IllegalArgumentException(Component.translatable(
                        "screen.veiled.cartography.brush_diameter_invalid").getString());
            }
            paint.setDiameter(Integer.parseInt(diameter));
            // Without the floor restriction, the full int range is sent as the Y bounds; with it,
            // the min_y and max_y fields are read.
            ui.startWorldBrush(new MapEditorAction.StartWorldBrush(ui.page().id(), paint.color(),
                    paint.diameter(), outline, restrictY,
                    restrictY ? ui.number("min_y") : Integer.MIN_VALUE,
                    restrictY ? ui.number("max_y") : Integer.MAX_VALUE, paint.source()));
        }));
    }
}
