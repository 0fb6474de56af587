/*
 * Sets up the mod's client side when the game starts. A single onInitializeClient call initializes
 * or registers each client subsystem: networking receivers, key mappings, screens and menus, the
 * HUD, world renderers, map editor tools, item input, voice and hosting. It also hooks per-tick
 * updates onto the end of every client tick. Fabric calls END_CLIENT_TICK listeners in the order
 * they are registered, so the order here sets the order in which these subsystems update each
 * tick. Separate handlers reset per-connection state on disconnect and shut subsystems down when
 * the client stops.
 */
package net.dornerex.veiled.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.dornerex.veiled.client.animation.VeiledHandAnimations;
import net.dornerex.veiled.client.boundary.BoundaryRenderer;
import net.dornerex.veiled.client.boundary.ClientBoundaryNetworking;
import net.dornerex.veiled.client.cartography.ClientCartographyNetworking;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.ClientTelemetryShutdown;
import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.discord.VeiledDiscordPresence;
import net.dornerex.veiled.client.editor.MapEditorGeometryRenderer;
import net.dornerex.veiled.client.editor.MapEditorHud;
import net.dornerex.veiled.client.editor.MapEditorLabelRenderer;
import net.dornerex.veiled.client.editor.MapEditorTools;
import net.dornerex.veiled.client.hosting.ClientCatalogueWorkflows;
import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.hud.PauseMenuTweaks;
import net.dornerex.veiled.client.hud.PointingNomination;
import net.dornerex.veiled.client.hud.VeiledHud;
import net.dornerex.veiled.client.hud.VeiledScreenNotifications;
import net.dornerex.veiled.client.item.GroundItemPromptRenderer;
import net.dornerex.veiled.client.item.GroundItemTargeting;
import net.dornerex.veiled.client.item.VeiledItemInputController;
import net.dornerex.veiled.client.navigation.NavigationGraphReceiver;
import net.dornerex.veiled.client.navigation.NavigationPathRenderer;
import net.dornerex.veiled.client.network.ClientGameplayOutbox;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.network.ClientReleaseCompatibility;
import net.dornerex.veiled.client.observer.ClientChatAudience;
import net.dornerex.veiled.client.observer.ClientObserverInventory;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.panorama.ClientPanoramas;
import net.dornerex.veiled.client.panorama.RoomBorderMarkers;
import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.dornerex.veiled.client.photography.SpyglassZoomState;
import net.dornerex.veiled.client.presentation.PositionMarkerParticles;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.screen.setup.room.RoomInputRouter;
import net.dornerex.veiled.client.session.ClientFeatureLifecycles;
import net.dornerex.veiled.client.session.ClientMatchLoading;
import net.dornerex.veiled.client.session.ClientPortalInteraction;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.session.ClientShopState;
import net.dornerex.veiled.client.session.ClientVeiledInventory;
import net.dornerex.veiled.client.setup.ClientSetupRecovery;
import net.dornerex.veiled.client.voice.VeiledSpatialVoice;

/**
 * Fabric calls onInitializeClient once on the client when this class is listed as a client
 * entrypoint. The class holds no state of its own.
 */
public final class VeiledClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Discord presence is set up before anything else and closed when the client stops.
        VeiledDiscordPresence.initialize();
        // This is the first END_CLIENT_TICK listener, so Discord presence updates before every
        // other tick handler registered below.
        ClientTickEvents.END_CLIENT_TICK.register(VeiledDiscordPresence::onClientTick);
        // CLIENT_STOPPING listeners run in registration order, so Discord presence closes before
        // the voice, panorama and telemetry shutdown handler registered near the end.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> VeiledDiscordPresence.close());
        // Diagnostics starts before any other subsystem registers. Its tick-end hook is added
        // separately as the last step of this method.
        ClientDiagnostics.initialize();
        // All of these network registrations run at startup, before the client can join any
        // server.
        ClientReleaseCompatibility.register();
        ClientBoundaryNetworking.register();
        VeiledClientNetworking.register();
        ClientCartographyNetworking.register();
        ClientMatchLoading.register();
        NavigationGraphReceiver.register();
        VeiledKeyMappings.register();
        VeiledScreenHooks.register();
        VeiledMenuScreens.register();
        VeiledTitleMenu.register();
        VeiledMenuInput.register();
        RoomInputRouter.register();
        PauseMenuTweaks.init();
        VeiledHud.register();
        VeiledScreenNotifications.register();
        // Both particle renderers read the navigation visibility distance once here; later config
        // changes apply only after restart.
        PositionMarkerParticles.register();
        NavigationPathRenderer.register();
        BoundaryRenderer.register();
        MapEditorGeometryRenderer.register();
        MapEditorHud.register();
        // First use of MapEditorTools also registers its teleport key mapping.
        MapEditorTools.register();
        MapEditorLabelRenderer.register();
        // The tick handlers from here through the combined listener below run in this order after
        // Discord presence's tick, once at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(ClientUiState::tick);
        ClientTickEvents.END_CLIENT_TICK.register(SpyglassZoomState::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ClientGameplayOutbox::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ClientParticipantRequests::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ClientShopState::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ClientVeiledInventory::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ClientObserverInventory::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ClientSetupRecovery::tick);
        ClientTickEvents.END_CLIENT_TICK.register(ClientUiOpening::tick);
        // These three ticks take no client argument and share one listener, so they always run as
        // panoramas, then catalogue workflows, then the setup dashboard model.
        ClientTickEvents.END_CLIENT_TICK.register(client -> { ClientPanoramas.tick(); ClientCatalogueWorkflows.tick(); SetupDashboardModel.tick(); });
        VeiledHandAnimations.register();
        PointingNomination.register();
        CameraViewfinderState.register();
        GroundItemTargeting.register();
        GroundItemPromptRenderer.register();
        VeiledItemInputController.register();
        ClientPortalInteraction.register();
        ClientChatAudience.register();
        ClientOnboarding.register();
        RoomBorderMarkers.register();
        // Spatial voice is initialized before its tick handler is registered. It is shut down
        // first in the stopping handler below.
        VeiledSpatialVoice.initialize();
        ClientTickEvents.END_CLIENT_TICK.register(VeiledSpatialVoice::tick);
        PrivateHosting.register();
        // Clears the client-side state ClientFeatureLifecycles lists when the current connection
        // closes, so none carries into the next server; client state not listed there keeps its
        // values.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The reset runs only when ClientRoomSession.disconnected returns true for this
            // handler's connection. A false result leaves all feature state as it is.
            if (ClientRoomSession.disconnected(handler.getConnection())) ClientFeatureLifecycles.connectionClosed(client);
        });
        // Telemetry closes last, after the voice renderer and the panorama workers have stopped.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Shutdown order is voice first, then panoramas, then telemetry.
            VeiledSpatialVoice.shutdown();
            ClientPanoramas.shutdown();
            ClientTelemetryShutdown.stop();
        });
        // Registered last, so the tick time it records covers every tick handler above.
        ClientDiagnostics.registerTickEnd();
    }
}
