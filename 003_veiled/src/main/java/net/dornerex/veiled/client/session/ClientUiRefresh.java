/*
 * Collects refresh requests for the open LiveVeiledScreen into one set of UiDomain values and
 * delivers them in a single refreshFromView call on flush. A batch belongs to the screen open when
 * it was requested: a different screen restarts it, and flush drops it if that screen is no longer
 * showing.
 */
package net.dornerex.veiled.client.session;

import java.util.EnumSet;
import java.util.Set;

import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ClientUiRefresh {
    private static Screen pending;
    private static final EnumSet<UiDomain> changes = EnumSet.noneOf(UiDomain.class);

    private ClientUiRefresh() {
    }

    public static void request(Minecraft client) {
        request(client, EnumSet.allOf(UiDomain.class));
    }

    public static void request(Minecraft client, Set<UiDomain> incoming) {
        Screen active = client.gui.screen();
        if (!(active instanceof LiveVeiledScreen) || incoming.isEmpty()) {
            return;
        }
        // Switching screens discards the domains gathered for the previous screen.
        if (pending != active) {
            pending = active;
            changes.clear();
        }
        changes.addAll(incoming);
    }

    public static void flush(Minecraft client) {
        Screen screen = pending;
        // The batch is copied and cleared before refreshing, so requests made inside
        // refreshFromView start a new batch.
        Set<UiDomain> batch = Set.copyOf(changes);
        clear();
        if (screen == client.gui.screen() && screen instanceof LiveVeiledScreen live && !batch.isEmpty()) {
            live.refreshFromView(batch);
        }
    }

    public static void clear() {
        pending = null;
        changes.clear();
    }
}
