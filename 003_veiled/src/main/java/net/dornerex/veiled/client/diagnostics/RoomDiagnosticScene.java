/*
 * Sorts the current client screen into a diagnostic workload category and keeps a revision counter
 * that callers can poll to notice when the room scene changed. classify runs the screen through a
 * fixed priority order of screen types and room navigation rules. stable reports whether the
 * private room view has settled on the screen routing would choose. contentChanged bumps the
 * shared revision only when the reported visible content differs from the last one recorded.
 */
package net.dornerex.veiled.client.diagnostics;

import net.dornerex.veiled.client.hosting.HostCatalogueScreen;
import net.dornerex.veiled.client.panorama.ClientPanoramaPresentation;
import net.dornerex.veiled.client.panorama.PanoramaPreviewScreen;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.client.recap.RecapVisitGate;
import net.dornerex.veiled.client.screen.PhotographScreen;
import net.dornerex.veiled.client.screen.ShopScreen;
import net.dornerex.veiled.client.screen.book.screen.BookSurface;
import net.dornerex.veiled.client.screen.book.screen.RoleInfoScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.MapViewerScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.PublishedCartographyScreen;
import net.dornerex.veiled.client.screen.cartography.workspace.MapCanvasEditorScreen;
import net.dornerex.veiled.client.screen.recap.MatchRecapScreen;
import net.dornerex.veiled.client.screen.setup.room.PrivateRoomScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.voice.SvcClientUiAdapter;
import net.dornerex.veiled.debug.client.DiagnosticWorkload;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class RoomDiagnosticScene {
    /**
     * Counter that only grows through changed(); readers compare it with a value they saw earlier
     * to detect any change since then.
     */
    private static long revision;
    /**
     * Last content passed to contentChanged; starting at INELIGIBLE means the first call with any
     * other workload bumps the revision.
     */
    private static DiagnosticWorkload visibleContent = DiagnosticWorkload.INELIGIBLE;

    private RoomDiagnosticScene() { }

    public static void changed() {
        revision++;
    }

    public static long revision() {
        return revision;
    }

    /**
     * Earlier checks win: a recap or book screen is classified before room navigation is
     * consulted, and the PRIVATE_JOINING fallback is reached only when no screen type matched; a
     * null screen means the world is showing with no GUI.
     */
    public static DiagnosticWorkload classify(Screen screen) {
        if (screen == null) return DiagnosticWorkload.WORLD;
        if (screen instanceof MatchRecapScreen recap) {
            ClientMatchRecapStore.Entry entry = ClientMatchRecapStore.get(recap.key());
            // A recap key with no stored entry falls back to MATCH_SUMMARY, not MATCH_HISTORY.
            return entry != null && entry.page == RecapVisitGate.Page.HISTORY
                    ? DiagnosticWorkload.MATCH_HISTORY : DiagnosticWorkload.MATCH_SUMMARY;
        }
        if (screen instanceof BookSurface || screen instanceof RoleInfoScreen) return DiagnosticWorkload.ROLE_BOOK;
        // OTHER from RoomNavigation means it had no opinion, so classification continues with the
        // remaining type checks.
        DiagnosticWorkload child = RoomNavigation.childWorkload(screen);
        if (child != DiagnosticWorkload.OTHER) return child;
        if (screen instanceof PhotographScreen) return DiagnosticWorkload.PHOTOGRAPH;
        if (screen instanceof ShopScreen) return DiagnosticWorkload.ACTION;
        if (screen instanceof MapViewerScreen || screen instanceof MapCanvasEditorScreen) return DiagnosticWorkload.MAP_PREVIEW;
        if (screen instanceof PanoramaPreviewScreen) return DiagnosticWorkload.MAP_PREVIEW;
        // Delegated to the screen itself, so the same screen class can report different workloads.
        if (screen instanceof PrivateRoomScreen room) return room.workload();
        if (screen instanceof HostCatalogueScreen || screen instanceof PublishedCartographyScreen) return DiagnosticWorkload.MAP_CATALOGUE;
        if (SvcClientUiAdapter.permitted(screen)) return DiagnosticWorkload.VOICE_SETTINGS;
        if (RoomNavigation.isSetupScreen(screen)) return DiagnosticWorkload.PRIVATE_ROOM;
        // For an otherwise unmatched screen, a missing room view combined with a session that
        // requires presentation is treated as still joining.
        if (ClientRoomState.view() == null && ClientRoomSession.requiresPresentation()) return DiagnosticWorkload.PRIVATE_JOINING;
        return DiagnosticWorkload.OTHER;
    }

    /**
     * True once the client is in the private room phase, no panorama is being
     * replaced, and the current screen is already the one routing would show.
     */
    public static boolean stable(Minecraft client) {
        RoomView room = ClientRoomState.view();
        // The final clause compares by identity: route returning the very same screen instance
        // means navigation would not switch away.
        return room != null && ClientRoomSession.phase() == ClientRoomSession.Phase.PRIVATE_ROOM
                && !ClientPanoramaPresentation.replacing()
                && room.surface() == PlayerSurface.PRIVATE_ROOM
                && RoomNavigation.route(client.gui.screen()) == client.gui.screen();
    }

    /** Bumps the revision only when the visible content actually changes. */
    public static void contentChanged(DiagnosticWorkload content) {
        // Reporting the same content again is a no-op, so repeated calls do not inflate the
        // revision.
        if (visibleContent == content) return;
        visibleContent = content;
        changed();
    }
}
