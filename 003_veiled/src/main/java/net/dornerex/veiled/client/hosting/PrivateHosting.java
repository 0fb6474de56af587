/*
 * Runs the client side of private hosting. register() installs Fabric lifecycle, screen, tick and
 * configuration-phase hooks once, and they all read one static host controller and one static
 * guest attempt. startHost and join do nothing while stopping, while busy() reports a live attempt
 * or controller, or when multiplayer is disallowed. Join work runs on its own executor, then
 * returns to the client thread before the attempt's endpoint goes to the connection flow.
 * quiesce() closes both sides and terminates all four executors, and its first call latches
 * stopping so later starts are ignored.
 */
package net.dornerex.veiled.client.hosting;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.VeiledServerConnection;
import net.dornerex.veiled.client.hosting.admission.HostAdmissionPresenter;
import net.dornerex.veiled.client.hosting.minecraft.Minecraft263HostingAdapter;
import net.dornerex.veiled.client.screen.setup.room.PrivateRoomScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.HostLaunchRequest;
import net.dornerex.veiled.hosting.HostingConfiguration;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.AdmissionPolicy;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;
import net.dornerex.veiled.hosting.protocol.session.SharingMode;
import net.dornerex.veiled.hosting.transport.OwnedResources;
import net.dornerex.veiled.infrastructure.voice.hosting.ClientHostedVoiceBridge;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.network.payload.hosting.HostingChallengePayload;
import net.dornerex.veiled.network.payload.hosting.HostingResponsePayload;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.WorldOptionsScreen;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class PrivateHosting {
    /**
     * CONTENT and NETWORK are handed out through accessors, while LOOKUPS is used only by lookup
     * and JOINS only by join.
     */
    private static final WorldIoExecutor CONTENT = new WorldIoExecutor("Veiled-Content", 4);
    private static final WorldIoExecutor LOOKUPS = new WorldIoExecutor("Veiled-Directory-Lookups", 4);
    private static final WorldIoExecutor JOINS = new WorldIoExecutor("Veiled-Guest-Joins", 4);
    private static final WorldIoExecutor NETWORK = new WorldIoExecutor("Veiled-Private-Network", 16);
    /**
     * Made absolute and normalized so packageRoot(), the package registry and profile storage all
     * resolve under one stable directory.
     */
    private static final Path STORAGE = FabricLoader.getInstance().getGameDir()
            .resolve("veiled-hosting").toAbsolutePath().normalize();
    private static final InstalledPackageRegistry PACKAGES =
            new InstalledPackageRegistry(STORAGE.resolve("packages"));
    /**
     * Loaded in register(), or lazily by configuration() if something asks before registration.
     */
    private static HostingConfiguration configuration;
    /**
     * Volatile because callbacks read it, and each copies it into a local first so a concurrent
     * replacement cannot change which attempt is checked and then closed.
     */
    private static volatile GuestAttempt guest;
    private static HostController host;
    /**
     * Memoizes the quiesce() result so repeated calls share one shutdown.
     */
    private static CompletableFuture<Void> shutdown;
    /**
     * Set by quiesce() and never reset here, so hosting and joining stay refused for the rest of
     * the session.
     */
    private static boolean stopping;

    private PrivateHosting() {
    }

    public static void register() {
        configuration = HostingConfiguration.load();
        ClientLifecycleEvents.CLIENT_STARTED.register(client ->
                Minecraft263HostingAdapter.recoverSaves());
        HostCompatibility.current(java.util.List.of("minecraft:overworld"));
        ServerLifecycleEvents.SERVER_STOPPED.register(Minecraft263HostingAdapter::stopped);
        // Acts only while the host is RUNNING and the integrated server is the host's own server.
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            var active = host;
            if (active == null || active.state() != HostController.State.RUNNING
                    || client.getSingleplayerServer() != active.server()) return;
            // A world options screen is replaced by the hosting controls, with a fresh pause
            // screen as parent.
            if (screen instanceof WorldOptionsScreen) {
                openControls(new PauseScreen(true));
            } else if (screen instanceof PauseScreen) {
                var widgets = Screens.getWidgets(screen);
                var replace = widgets.stream()
                        .filter(widget -> widget.getMessage().getContents() instanceof TranslatableContents text
                        && text.getKey().equals("options.worldOptions.button"))
                        .findFirst().orElse(null);
                // If no button carries the world-options key, the pause screen is left unchanged.
                if (replace != null) {
                    widgets.remove(replace);
                    widgets.add(Button.builder(Component.translatable("hosting.veiled.controls"),
                            ignored -> openControls(screen))
                            .bounds(replace.getX(), replace.getY(), replace.getWidth(), replace.getHeight()).build());
                }
            }
        });
        // The challenge carries a session key, a UUID that is read and discarded, and a
        // compatibility value. The exact challenge bytes are echoed back only while the attempt is
        // open, its expected session key matches, and the local game version accepts the peer for
        // the attempt's route. Any mismatch or parse failure disconnects with the incompatible
        // message and closes the attempt.
        ClientConfigurationNetworking.registerGlobalReceiver(HostingChallengePayload.TYPE,
                (HostingChallengePayload payload, ClientConfigurationNetworking.Context context) -> {
                    var attempt = guest;
                    try (var input = new DataInputStream(new ByteArrayInputStream(payload.data()))) {
                        var incomingSession = HostingProtocol.session(input);
                        HostingProtocol.uuid(input);
                        var compatibility = HostingProtocol.compatibility(input);
                        HostingProtocol.end(input);
                        if (attempt == null
                                || attempt.closed()
                                || !attempt.expected().key().equals(incomingSession)
                                || !HostingProtocol.compatibility(SharedConstants.getCurrentVersion().name())
                                        .accepts(compatibility, attempt.route())) {
                            throw new IOException("Private host identity changed");
                        }
                        context.responseSender().sendPacket(new HostingResponsePayload(payload.data()));
                    } catch (IOException | RuntimeException ignored) {
                        context.responseSender().disconnect(Component.translatable("hosting.veiled.incompatible"));
                        if (attempt != null) attempt.close();
                    }
                });
        // Voice initialization events go to whichever guest attempt is current and are dropped
        // when there is none.
        ClientHostedVoiceBridge.install(event -> {
            var attempt = guest;
            if (attempt != null) attempt.initializing(event);
        });
        // A handed-off attempt that never bound a connection is closed once no connect screen is
        // shown and no player exists, meaning the connection ended before binding.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (host != null) host.tick();
            HostAdmissionPresenter.tick();
            var attempt = guest;
            if (attempt != null && attempt.handedOff() && !attempt.bound()
                    && !(client.gui.screen() instanceof ConnectScreen)
                    && client.player == null) attempt.close();
        });
    }

    public static CompletableFuture<Void> quiesce() {
        if (shutdown != null) return shutdown;
        var result = new CompletableFuture<Void>();
        shutdown = result;
        stopping = true;
        var cleanup = new ArrayList<CompletableFuture<Void>>();
        // Each owner runs in its own try, so one failure cannot skip the rest; failures are kept
        // as failed futures. The third entry installs a no-op voice listener, detaching any guest.
        for (var owner : List.<Runnable>of(
                () -> { if (host != null) host.close(); },
                () -> { if (guest != null) guest.close(); },
                () -> ClientHostedVoiceBridge.install(ignored -> {
                }))) {
            try {
                owner.run();
            } catch (RuntimeException | LinkageError failure) {
                cleanup.add(CompletableFuture.failedFuture(failure));
            }
        }
        // Executors are terminated even when closing an owner failed.
        for (var executor : List.of(CONTENT, LOOKUPS, JOINS, NETWORK)) {
            try {
                cleanup.add(executor.terminate());
            } catch (RuntimeException | LinkageError failure) {
                cleanup.add(CompletableFuture.failedFuture(failure));
            }
        }
        // allOf waits for every future, so the result completes only after all cleanup, and
        // exceptionally if any part failed.
        CompletableFuture.allOf(cleanup.toArray(CompletableFuture[]::new)).whenComplete((ignored, failure) -> {
            if (failure == null) result.complete(null);
            else result.completeExceptionally(failure);
        });
        return result;
    }

    public static HostingConfiguration configuration() {
        if (configuration == null) configuration = HostingConfiguration.load();
        return configuration;
    }

    public static Path storageRoot() {
        return STORAGE;
    }

    public static Path packageRoot() {
        return STORAGE.resolve("packages");
    }

    public static InstalledPackageRegistry packages() {
        return PACKAGES;
    }

    public static WorldIoExecutor content() {
        return CONTENT;
    }

    public static WorldIoExecutor network() {
        return NETWORK;
    }

    public static HostController host() {
        return host;
    }

    /**
     * Does nothing unless the host is running, owns the current client session, serves the
     * integrated server, and the room grants sharing management.
     */
    public static void openControls(Screen requestedParent) {
        var client = Minecraft.getInstance();
        var active = host;
        var room = ClientRoomState.view();
        if (active != null
                && active.state() == HostController.State.RUNNING
                && active.ownsCurrentClientSession()
                && client.getSingleplayerServer() == active.server()
                && room != null && room.capabilities().manageSharing()) {
            Screen parent = requestedParent;
            // When room navigation is required, a parent that is neither the room root nor
            // permitted is replaced by the root.
            if (RoomNavigation.required()) {
                PrivateRoomScreen roomRoot = RoomNavigation.root();
                if (parent != roomRoot && !RoomNavigation.permitted(parent)) parent = roomRoot;
            }
            client.gui.setScreen(RoomNavigation.child(parent, new HostControlsScreen(parent, active)));
        }
    }

    public static boolean busy() {
        // && binds tighter than ||: busy means an open guest attempt, or a host that is neither
        // CLOSED nor FAILED.
        return guest != null && !guest.closed() || host != null && host.state() != HostController.State.CLOSED
                && host.state() != HostController.State.FAILED;
    }

    public static void startHost(MapRelease release, SharingMode sharing, AdmissionPolicy admission, Screen parent) {
        // Wraps the release in a host-selected launch with a random id and the PRESERVE override
        // policy.
        startHost(new HostLaunchRequest(UUID.randomUUID(), HostLaunchRequest.LaunchMode.HOST_SELECTED,
                release, HostLaunchRequest.OverridePolicy.PRESERVE), sharing, admission, parent);
    }

    public static void startHost(HostLaunchRequest launch, SharingMode sharing, AdmissionPolicy admission, Screen parent) {
        if (stopping || busy() || !Minecraft.getInstance().allowsMultiplayer()) return;
        // Because busy() was false, any previous controller here is already CLOSED or FAILED.
        host = new HostController(launch, sharing, admission, parent);
        host.start();
    }

    /**
     * The owner is closed when the task's try block exits, by the cancel callback, or at once if
     * the executor does not admit the work, so relay resources are released on every path.
     */
    public static WorldIoExecutor.CancellableSubmission<Optional<SessionDescriptor>> lookup(JoinCode code) {
        var owner = new OwnedResources();
        var config = configuration();
        var work = LOOKUPS.submitCancellable(() -> {
            try (owner) {
                return RelayDirectoryClient.lookup(config, code, owner);
            }
        }, owner::close);
        if (!work.admitted()) owner.close();
        return work;
    }

    public static void join(Screen parent, JoinCode code, SessionDescriptor expected,
            InetSocketAddress direct, BooleanSupplier currentLookup) {
        // Uses a no-op handoff callback.
        join(parent, code, expected, direct, currentLookup, () -> {
        });
    }

    public static void join(Screen parent, JoinCode code, SessionDescriptor expected,
            InetSocketAddress direct, BooleanSupplier currentLookup, Runnable onHandoff) {
        if (stopping || busy() || !Minecraft.getInstance().allowsMultiplayer()) return;
        // A null direct address selects the relay route, and any address selects direct LAN.
        var attempt = new GuestAttempt(expected, direct == null ? JoinRoute.RELAY : JoinRoute.DIRECT_LAN);
        guest = attempt;
        // The returned owner is checked at completion so a superseded room session cannot take
        // over this attempt.
        var owner = ClientRoomSession.begin(attempt);
        JOINS.run(() -> {
            if (direct == null) attempt.openRelay(configuration(), code);
            else attempt.direct(direct);
        }).whenComplete((ignored, failure) -> Minecraft.getInstance().execute(() -> {
            // Hands off only if the open succeeded, the lookup is still current, the attempt is
            // open, it is still the current guest, and the room session owns it. Otherwise the
            // attempt is closed, and the failure screen appears only for a real failure on a
            // still-current lookup, so superseded lookups stay silent.
            if (failure == null && currentLookup.getAsBoolean() && !attempt.closed()
                    && guest == attempt && ClientRoomSession.ownsAttempt(owner, attempt)) {
                attempt.handOff();
                // A failing handoff callback is only logged, so the connection still proceeds.
                try {
                    onHandoff.run();
                } catch (RuntimeException notificationFailure) {
                    Veiled.LOGGER.warn("LAN handoff notification failed", notificationFailure);
                }
                VeiledServerConnection.joinEndpoint(parent, expected.hostDisplayName(), attempt.endpoint());
            } else {
                attempt.close();
                if (failure != null && currentLookup.getAsBoolean()) {
                    Minecraft.getInstance().gui.setScreen(new DisconnectedScreen(
                            parent, Component.translatable("connect.failed"),
                            Component.translatable("hosting.veiled.join_failed")));
                }
            }
        }));
    }

    public static void bind(Connection connection) {
        // The room session is bound before the guest attempt.
        ClientRoomSession.bind(connection);
        var attempt = guest;
        if (attempt != null) attempt.bind(connection);
    }

    public static void disconnected(Connection connection) {
        var attempt = guest;
        // Connections that the current attempt does not own are ignored.
        if (attempt != null && attempt.owns(connection)) attempt.disconnected(connection);
    }

}
