/*
 * Drives the shared room panorama once per frame, using static state. advanceFrame closes the
 * presentation when the room epoch changes, then advances it with the current room reference, the
 * panorama speed option and window visibility. If a preview screen is open, advanceFrame also
 * advances it with the same stamp. room() and replacing() read snapshots, and reload and
 * disconnect reset the state.
 */
package net.dornerex.veiled.client.panorama;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ClientPanoramaPresentation {
    private static final PanoramaPresentation room = new PanoramaPresentation();
    private static UUID epoch;

    private ClientPanoramaPresentation() {}

    public static void advanceFrame(Minecraft client, PanoramaFrameClock.Stamp stamp) {
        RoomView view = ClientRoomState.view();
        // A null view keeps the current state, while a new epoch closes the presentation so the
        // next room starts from its own initial heading.
        if (view != null && !view.roomEpoch().equals(epoch)) {
            room.close();
            epoch = view.roomEpoch();
        }
        Screen screen = client.gui.screen();
        boolean visible = client.getWindow().isFocused()
                && !client.getWindow().isIconified()
                && client.gui.overlay() == null;
        room.advance(stamp, ClientPanoramas.roomReference(),
                client.options.panoramaSpeed().get(),
                visible && RoomNavigation.required() && !(screen instanceof PanoramaPreviewScreen));
        if (screen instanceof PanoramaPreviewScreen preview) {
            preview.advance(stamp, visible);
        }
    }

    public static PanoramaPresentation.Snapshot room() {
        return room.snapshot(0F, 0F);
    }

    public static boolean replacing() {
        PanoramaPresentation.Snapshot snapshot = room.snapshot(0F, 0F);
        // Reports true while any veil is drawn or while the displayed reference still differs from
        // the room's current reference.
        return snapshot.veilAlpha() > 0
                || !Objects.equals(snapshot.reference(), ClientPanoramas.roomReference());
    }

    public static void reload() {
        room.reload();
        if (Minecraft.getInstance().gui.screen() instanceof PanoramaPreviewScreen preview) {
            preview.reload();
        }
    }

    public static void disconnect() {
        room.close();
        epoch = null;
    }
}
