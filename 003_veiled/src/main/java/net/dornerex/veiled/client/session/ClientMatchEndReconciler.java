package net.dornerex.veiled.client.session;

import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.photography.ClientCaptureOperations;
import net.dornerex.veiled.client.photography.ClientPhotographCapture;
import net.dornerex.veiled.client.recap.ClientMatchRecapStore;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;

/// Local projection reconciliation for an authoritative match end.
public final class ClientMatchEndReconciler {
    private ClientMatchEndReconciler() {}

    public static void end(java.util.UUID matchId, Minecraft client) {
        // A null id is ignored. The matchEnded check makes a repeated ending for the same match a
        // no-op.
        if (matchId == null || ClientUiState.matchEnded(matchId)) return;
        PlayerGameView current = ClientGameState.view();
        // An ending for another match is ignored; without a player view the
        // ending still applies, so observer-only sessions are cleared too.
        if (current != null && !current.matchId().equals(matchId)) return;
        ClientUiRefresh.clear();
        ClientUiState.matchEnded(matchId, client);
        // Close any open shop screen.
        ClientShopState.clear();
        if (client.gui.screen() instanceof net.dornerex.veiled.client.screen.ShopScreen) client.gui.setScreen(null);
        // Drop capture state left over from the match.
        ClientCaptureOperations.clear();
        ClientPhotographCapture.clearPending();
        net.dornerex.veiled.client.photography.CameraViewfinderState.matchEnded(matchId);
        ClientAudienceState.ended(matchId);
        net.dornerex.veiled.client.locator.ClientLocatorBarState.ended(matchId);
        net.dornerex.veiled.client.session.ClientMatchLoading.clear(matchId);
        net.dornerex.veiled.client.cartography.ClientCartographyState.ended(matchId);
        ClientPortalPolicyState.clear();
        ClientDoorKnocking.clearAvailability();
        // Runs only with a player view. The last result is kept for the recap.
        if (current != null) ClientGameState.clearLiveSession();
        net.dornerex.veiled.client.discord.VeiledDiscordPresence.onSessionEnded(matchId);
        // Marking the recap store as awaiting this match is the final step, after all match state
        // is cleared.
        ClientMatchRecapStore.awaiting(matchId);
    }
}
