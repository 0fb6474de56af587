/*
 * Groups the waiting room's collaborators into four narrow port interfaces and builds them in one
 * place. assemble checks its arguments and returns a Ports record. The Match, Setup and Delivery
 * parts are anonymous classes over the captured arguments, and the Lobby part is passed through
 * unchanged. Some accessors return references fixed at assembly. Others call into the runtime,
 * shutdown, configuration, room or hosted-map objects on every invocation, so callers see the
 * current value each time and should not cache it.
 */
package net.dornerex.veiled.server;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.config.presets.MatchPresetRepository;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.network.view.setup.room.LobbyStatusView;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.hosting.map.HostedMapService;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.lobby.LobbyAdministrationService;
import net.dornerex.veiled.server.lobby.LobbyAvailability;
import net.dornerex.veiled.server.observer.ObserverCoordinator;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.dornerex.veiled.server.runtime.MatchMapSourceAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Capability-specific ports for the waiting room.
 *
 * <p>Implementations mix fixed references with calls into the delegates that own mutable state, so
 * values such as the session, termination status or hosted map selection are read live on each call.
 */
final class WaitingRoomPorts {
    /** Live match/runtime state. */
    interface Match {
        MinecraftServer server();
        GameSession session();
        /**
         * The session to judge is passed in, so a caller can check a session it already holds.
         */
        boolean healthy(GameSession session);
        boolean waiting();
        boolean stopping();
        boolean hosted();
        boolean restricted(ServerPlayer player);
        boolean activeLevel(Level level);
        UUID owner();
        UUID referenceMatch();
        MatchStartupCoordinator.PendingMatchStart pending();
        boolean terminating();
        boolean recovering();
        MatchAudienceService observers();
        ObserverCoordinator observerLifecycle();
        WorldLocation waitingAnchor();
    }

    /** Setup services. */
    interface Setup {
        WaitingConfigurationCoordinator configuration();
        PlayerConnectionCoordinator connections();
        SetupAvailabilityService availability();
        MatchMapSourceAccess maps();
        MatchPresetRepository presets();
        HostedMapService hostedMaps();
        InstalledMapSelection hostedSelection();
    }

    /** Voice and packet delivery. */
    interface Delivery { WaitingVoiceService voice(); MatchPacketSender packets(); }

    /** Lobby state and administration. */
    interface Lobby {
        LobbyAvailability availability();
        boolean inPublicLobby(ServerPlayer player);
        boolean inRecovery(ServerPlayer player);
        boolean isFallbackWaiting(ServerPlayer player);
        boolean editor(UUID player);
        boolean preview(UUID player);
        LobbyStatusView view(ServerPlayer player, LobbyAvailability availability);
        LobbyAdministrationService administration();
    }

    /**
     * Bundle handed to the waiting room. The compact constructor rejects a null part, and that is
     * the only null check the Lobby argument of assemble receives.
     */
    record Ports(Match match, Setup setup, Delivery delivery, Lobby lobby) {
        Ports {
            Objects.requireNonNull(match);
            Objects.requireNonNull(setup);
            Objects.requireNonNull(delivery);
            Objects.requireNonNull(lobby);
        }
    }

    private WaitingRoomPorts() {
    }

    /**
     * Wires the ports from collaborators that are already built. hostedMaps and owner are required
     * only when hosted is true. On a non-hosted server they may be null, and owner() then returns
     * null.
     */
    static Ports assemble(
        MinecraftServer server,
        WaitingConfigurationCoordinator configuration,
        PlayerConnectionCoordinator connections,
        SetupAvailabilityService availability,
        MatchMapSourceAccess maps,
        MatchPresetRepository presets,
        MatchAudienceService observers,
        ObserverCoordinator observerLifecycle,
        Supplier<WorldLocation> waitingAnchor,
        WaitingVoiceService voice,
        MatchPacketSender packets,
        MatchRuntimeOwner runtime,
        MatchRuntimeOwner.Access matchAccess,
        WaitingRoomCoordinator room,
        MatchShutdownCoordinator shutdown,
        HostedMapService hostedMaps,
        boolean hosted,
        UUID owner,
        BooleanSupplier stopping,
        Lobby lobby) {
        // These checks run before any port is built, so a missing dependency fails here with a
        // NullPointerException rather than on first use.
        Objects.requireNonNull(server);
        Objects.requireNonNull(configuration);
        Objects.requireNonNull(connections);
        Objects.requireNonNull(availability);
        Objects.requireNonNull(maps);
        Objects.requireNonNull(presets);
        Objects.requireNonNull(observers);
        Objects.requireNonNull(observerLifecycle);
        Objects.requireNonNull(waitingAnchor);
        Objects.requireNonNull(voice);
        Objects.requireNonNull(packets);
        Objects.requireNonNull(runtime);
        Objects.requireNonNull(matchAccess);
        Objects.requireNonNull(room);
        Objects.requireNonNull(shutdown);
        Objects.requireNonNull(stopping);
        if (hosted) {
            Objects.requireNonNull(hostedMaps);
            Objects.requireNonNull(owner);
        }
        return new Ports(new Match() {
            @Override
            public MinecraftServer server() {
                return server;
            }

            @Override
            public GameSession session() {
                // Read through matchAccess on each call, so a session replaced after assembly is
                // visible here.
                return matchAccess.session();
            }

            @Override
            public boolean healthy(GameSession session) {
                return matchAccess.healthy(session);
            }

            @Override
            public boolean waiting() {
                return matchAccess.waiting();
            }

            @Override
            public boolean stopping() {
                // Evaluates the supplier on each call, so the result follows the server as it
                // begins stopping.
                return stopping.getAsBoolean();
            }

            @Override
            public boolean hosted() {
                return hosted;
            }

            @Override
            public boolean restricted(ServerPlayer player) {
                // Only hosted servers restrict players. There, a player is restricted unless the
                // room reports them active. On a non-hosted server every player gets false.
                // Example: hosted true and room.active false gives true.
                return hosted && !room.active(player.getUUID());
            }

            @Override
            public boolean activeLevel(Level level) {
                return matchAccess.activeLevel(level);
            }

            @Override
            public UUID owner() {
                return owner;
            }

            @Override
            public UUID referenceMatch() {
                // Read from the configuration coordinator at call time rather than captured at
                // assembly.
                return configuration.lastReferenceMatchId();
            }

            @Override
            public MatchStartupCoordinator.PendingMatchStart pending() {
                // Returns whatever start the runtime owner has pending at the moment, so
                // successive calls may differ.
                return runtime.pending();
            }

            @Override
            public boolean terminating() {
                // Terminating means the shutdown coordinator currently holds a termination status.
                // An empty Optional means no termination is under way.
                return shutdown.terminationStatus().isPresent();
            }

            @Override
            public boolean recovering() {
                // Reads the shutdown coordinator's field directly. Recovery lasts as long as a
                // failed-start cleanup is recorded there.
                return shutdown.pendingFailedStartCleanup != null;
            }

            @Override
            public MatchAudienceService observers() {
                return observers;
            }

            @Override
            public ObserverCoordinator observerLifecycle() {
                return observerLifecycle;
            }

            @Override
            public WorldLocation waitingAnchor() {
                // The supplier is asked on every call, so the anchor can change after assembly.
                return waitingAnchor.get();
            }
        }, new Setup() {
            @Override
            public WaitingConfigurationCoordinator configuration() {
                return configuration;
            }

            @Override
            public PlayerConnectionCoordinator connections() {
                return connections;
            }

            @Override
            public SetupAvailabilityService availability() {
                return availability;
            }

            @Override
            public MatchMapSourceAccess maps() {
                return maps;
            }

            @Override
            public MatchPresetRepository presets() {
                return presets;
            }

            @Override
            public HostedMapService hostedMaps() {
                return hostedMaps;
            }

            @Override
            public InstalledMapSelection hostedSelection() {
                // Takes a fresh snapshot of the hosted map service on each call and returns its
                // selection, so a newly chosen map shows up on the next call.
                return hostedMaps.snapshot().selection();
            }
        }, new Delivery() {
            @Override
            public WaitingVoiceService voice() {
                return voice;
            }

            @Override
            public MatchPacketSender packets() {
                return packets;
            }
        }, lobby);
    }
}
