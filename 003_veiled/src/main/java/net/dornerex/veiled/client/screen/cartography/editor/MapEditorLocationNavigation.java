/*
 * Adds the location tab's navigation buttons in rows 26 pixels apart, starting at y, and returns
 * the y below the last row so the caller can continue its layout. It holds no state; the callbacks
 * run only when their buttons are clicked.
 */
package net.dornerex.veiled.client.screen.cartography.editor;

import java.util.function.Consumer;

import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class MapEditorLocationNavigation {
    static int build(
            MapEditorView view,
            MapEditorScreen.Choice selected,
            int x,
            int y,
            Consumer<AbstractWidget> add,
            Runnable spatial,
            Runnable marker,
            Runnable overview,
            Consumer<EditorTarget> cartography
    ) {
        add.accept(Button.builder(Component.translatable("screen.veiled.spatial.editor"),
                ignored -> spatial.run()).bounds(x, y, 300, 20).build());
        y += 26;
        add.accept(Button.builder(Component.translatable("screen.veiled.map_editor.select_marker"),
                ignored -> marker.run()).bounds(x, y, 145, 20).build());
        add.accept(Button.builder(Component.translatable("screen.veiled.map_editor.overview"),
                ignored -> overview.run()).bounds(x + 155, y, 145, 20).build());
        y += 26;
        // The cartography button and its row appear only when cartography is configured and the
        // selected target has a region; otherwise the returned y is 52 below the starting y.
        if (view.cartography().configured() && selected.region() != null) {
            add.accept(Button.builder(Component.translatable("screen.veiled.map_editor.show_in_cartography"),
                    ignored -> cartography.accept(selected.target())).bounds(x, y, 300, 20).build());
            y += 26;
        }
        return y;
    }
}
