package net.dornerex.veiled.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.dornerex.veiled.client.animation.VeiledHandAnimations;
import net.dornerex.veiled.client.discord.VeiledDiscordPresence;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.hud.PauseMenuTweaks;
import net.dornerex.veiled.client.hud.VeiledHud;
import net.dornerex.veiled.client.hud.VeiledScreenNotifications;
import net.dornerex.veiled.client.locator.ClientLocatorBarState;
import net.dornerex.veiled.client.navigation.NavigationGraphReceiver;
import net.dornerex.veiled.client.screen.ClientLetterPresentationStore;
import net.dornerex.veiled.debug.MemoryDiagnostics;
import net.dornerex.veiled.voice.ClientVoiceGainState;

public final class VeiledClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Discord presence is set up before anything else and closed when the client stops.
        VeiledDiscordPresence.initialize();
        ClientTickEvents.END_CLIENT_TICK.register(VeiledDiscordPresence::onClientTick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> VeiledDiscordPresence.close());
        VeiledClientNetworking.register();
        ClientMatchLoading.register();
        NavigationGraphReceiver.register();
        VeiledKeyMappings.register();
        VeiledScreenHooks.register();
        VeiledTitleMenu.register();
        VeiledMenuInput.register();
        PauseMenuTweaks.init();
        VeiledHud.register();
        VeiledScreenNotifications.register();
        // Both particle renderers read the navigation visibility distance once here; later config
        // changes apply only after restart.
        PositionMarkerParticles.register();
        NavigationPathRenderer.register();
        MapEditorGeometryRenderer.register();
        MapEditorHud.register();
        // First use of MapEditorTools also registers its teleport key mapping.
        MapEditorTools.register();
        MapEditorLabelRenderer.register();
        ClientTickEvents.END_CLIENT_TICK.register(ClientUiState::tick);
        ClientTickEvents.END_CLIENT_TICK.register(SpyglassZoomState::tick);
        VeiledHandAnimations.register();
        PointingNomination.register();
        // Clears the client-side state listed here on disconnect so none carries into the next
        // server; client state not listed here keeps its values.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            VeiledDiscordPresence.onDisconnect();
            ClientLobbySetupAccessState.clear();
            ClientInventoryPolicyState.clear();
            ClientUiState.clear(client);
            ClientGameState.clear();
            ClientAudienceState.clear();
            ClientVictoryOpening.clear();
            // Restores default zoom and clears the scoping flag.
            SpyglassZoomState.reset();
            ClientLetterPresentationStore.get().clear();
            ClientRosterSetupState.clear();
            ClientBookReferenceState.clear();
            ClientGameSettingsState.clear();
            ClientLocatorBarState.clear();
            ClientMatchSetupState.clear();
            ClientMapEditorState.clear();
            ClientHandState.clear();
            ClientVoiceGainState.clear();
            VeiledHandAnimations.clear();
            PointingNomination.clear();
            // Runs last, after all state above is cleared.
            MemoryDiagnostics.logJvm("client-disconnect");
        });
    }
}
