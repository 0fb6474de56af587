/*
 * Defers opening a setup screen until an accepted setup snapshot reaches the revision requested
 * for that screen. open records one pending destination and revision, replacing any earlier
 * request, and asks ClientSetupRecovery to retry when the current snapshot is not yet new enough.
 * Each snapshot passed to snapshot re-checks the pending request. When no screen opens and the
 * snapshot was newly installed, the setup screen already showing is refreshed instead.
 */
package net.dornerex.veiled.client.setup;

import java.util.Set;

import net.dornerex.veiled.client.screen.LiveVeiledScreen;
import net.dornerex.veiled.client.screen.setup.dashboard.MatchSetupViewConsumer;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardScreen;
import net.dornerex.veiled.client.screen.setup.roster.RosterSetupScreen;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingsViewConsumer;
import net.dornerex.veiled.client.screen.setup.settings.SetupGameSettingsScreen;
import net.dornerex.veiled.client.session.ClientUiRefresh;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Opens a setup screen only once an accepted snapshot reaches the requested revision.
 */
public final class ClientSetupDelivery {

    public enum Destination { DASHBOARD, ROSTER, SETTINGS }

    private record Open(Destination destination, long revision) {}

    private ClientSetupDelivery() {}

    public static void snapshot(Minecraft client, SetupSnapshotPayload payload) {
        ClientSetupSnapshotState.Acceptance acceptance = ClientSetupSnapshotState.accept(payload);
        // A rejected snapshot ends processing here, and only INSTALLED counts as changed, so other
        // acceptances can still open a pending screen without refreshing the current one.
        if (acceptance == ClientSetupSnapshotState.Acceptance.REJECTED) return;
        boolean changed = acceptance == ClientSetupSnapshotState.Acceptance.INSTALLED;
        if (changed) SetupDashboardModel.observe(payload);
        boolean opened = openReady(client);
        // Recovery is told about every snapshot that was not rejected, after the open attempt.
        ClientSetupRecovery.accepted(payload);
        if (!opened && changed) {
            Screen screen = client.gui.screen();
            // LiveVeiledScreen is checked first, so such a screen gets the refresh request even if
            // it also implements one of the consumer interfaces.
            if (screen instanceof LiveVeiledScreen) {
                ClientUiRefresh.request(client, Set.of(UiDomain.SETUP));
            } else if (screen instanceof MatchSetupViewConsumer consumer) {
                consumer.refreshFromMatchSetup();
            } else if (screen instanceof GameSettingsViewConsumer consumer) {
                consumer.refreshFromGameSettings();
            }
        }
    }

    public static void open(Minecraft client, Destination destination, long revision) {
        RoomView room = ClientRoomState.view();
        // Without edit capability nothing is recorded, but a missing room view still records the
        // request.
        if (room != null && !room.capabilities().editSetup()) return;
        pending = new Open(destination, revision);
        if (!openReady(client)) ClientSetupRecovery.retry();
    }

    /**
     * True while an open request is still waiting for a sufficient snapshot.
     */
    static boolean awaitingContent() { return pending != null; }

    private static boolean openReady(Minecraft client) {
        if (pending == null) return false;
        SetupSnapshotPayload snapshot = ClientSetupSnapshotState.available();
        if (snapshot == null) return false;
        Destination destination = pending.destination();
        long revision = switch (destination) {
            case DASHBOARD -> snapshot.matchSetup().revision();
            case ROSTER -> snapshot.rosterSetup().revision();
            // Missing game settings give -1, which stays below any non-negative requested
            // revision. For example, with revision 3 requested, a snapshot at 2 keeps the request
            // pending, while 3 or higher opens the screen.
            case SETTINGS -> snapshot.gameSettings() == null ? -1L : snapshot.gameSettings().revision();
        };
        if (revision < pending.revision()) return false;
        // Pending is cleared before the screen is set, so one request opens at most one screen.
        pending = null;
        client.gui.setScreen(switch (destination) {
            case DASHBOARD -> new SetupDashboardScreen();
            case ROSTER -> new RosterSetupScreen();
            case SETTINGS -> new SetupGameSettingsScreen(null);
        });
        return true;
    }

    public static void clear() { pending = null; }

    private static Open pending;
}
