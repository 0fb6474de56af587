/*
 * Fills the drawing-tool inspector with paint controls through DrawingInspectorContext: colour
 * slots, swap, paint source, eyedropper, palette, grid and polygon confirmation. Any click that
 * changes what the panel should show calls ui.rebuild, so the panel is regenerated from current
 * state rather than patched. The palette section appears only while paletteVisible is set, and it
 * edits the map's named palette through a form draft tied to the cartography revision.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.HashMap;
import java.util.Map;

import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.map.authoring.MapEditorAction;
import net.dornerex.veiled.map.cartography.editing.CartographyPaintSource;
import net.minecraft.network.chat.Component;

final class CartographyDrawingInspector {
    private final DrawingInspectorContext ui;

    CartographyDrawingInspector(DrawingInspectorContext ui) {
        this.ui = ui;
    }

    void build(UiRect bounds) {
        var paint = ui.paint();
        ui.caption(Component.translatable("screen.veiled.cartography." + ui.toolName()).getString());
        ui.colorSlot(CartographyPaintSettings.Slot.PRIMARY, paint.primary());
        ui.colorSlot(CartographyPaintSettings.Slot.SECONDARY, paint.secondary());
        // Rebuild after swapping so both colour slots redraw with their exchanged values.
        ui.action("screen.veiled.cartography.swap_colors", () -> { paint.swap(); ui.rebuild(); });
        boolean surface = paint.source() == CartographyPaintSource.SURFACE;
        String sourceKey = surface ? "screen.veiled.cartography.paint_source_surface"
                : "screen.veiled.cartography.paint_source_manual";
        // The label names the current source, and clicking switches to the other one: SURFACE
        // becomes MANUAL and MANUAL becomes SURFACE.
        ui.actionLiteral(Component.translatable(sourceKey).getString(), () -> {
            ui.setPaintSource(surface ? CartographyPaintSource.MANUAL : CartographyPaintSource.SURFACE);
            ui.rebuild();
        });
        if (surface) {
            ui.caption(Component.translatable(
                    "screen.veiled.cartography.surface_color_hint").getString());
        }
        ui.action("screen.veiled.cartography.eyedropper", ui::setEyedropper);
        ui.action("screen.veiled.cartography.map_palette", () -> {
            ui.setPaletteVisible(!ui.paletteVisible());
            ui.rebuild();
        });
        if (ui.paletteVisible()) buildPalette(bounds);
        ui.action(ui.gridVisible() ? "screen.veiled.cartography.grid_visible"
                : "screen.veiled.cartography.grid_hidden", ui::toggleGrid);
        ui.addGridOpacity();
        // Confirm and cancel are offered only while a polygon is being drawn.
        if (ui.polygonPending()) {
            ui.action("screen.veiled.cartography.confirm_polygon", ui::finishPolygon);
            ui.action("screen.veiled.cartography.cancel_polygon", ui::cancelPolygon);
        }
    }

    private void buildPalette(UiRect bounds) {
        // The key carries only the section, so a single draft covers the whole palette; binding
        // with the current palette and revision lets the form detect server changes made
        // meanwhile.
        var form = ui.fields().bind(new CartographyEditorForms.FormKey(null, "PALETTE", null),
                ui.palette(), ui.cartographyRevision());
        form.field("screen.veiled.cartography.palette_name", "", 80, value -> true);
        // A copy is taken once per build and shared by both handlers, so a remove after a save
        // without a rebuild starts from the map that already contains the saved entry.
        var replacement = new HashMap<>(ui.palette());
        ui.action("screen.veiled.cartography.palette_save", () -> ui.checked(() -> {
            String name = form.value("screen.veiled.cartography.palette_name");
            // A blank or missing name aborts the save with a translated message thrown inside
            // ui.checked.
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException(Component.translatable(
                        "screen.veiled.cartography.required").getString());
            }
            // Stores the current paint colour under the name, overwriting any entry with the same
            // name.
            replacement.put(name, ui.paint().color());
            form.apply(new MapEditorAction.SetMapPalette(replacement), () -> {});
        }));
        ui.action("screen.veiled.cartography.palette_remove", () -> {
            replacement.remove(form.value("screen.veiled.cartography.palette_name"));
            form.apply(new MapEditorAction.SetMapPalette(replacement), () -> {});
        });
        // Entries are listed by name; the label shows the low 24 bits as six hex digits, so
        // 0xFF336699 reads "#336699", and clicking loads that colour into the primary slot.
        ui.palette().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry ->
                ui.actionLiteral(entry.getKey() + " #%06X".formatted(entry.getValue() & 0xFFFFFF),
                        () -> ui.assignPalette(entry.getKey(), entry.getValue(), CartographyPaintSettings.Slot.PRIMARY)));
    }
}
