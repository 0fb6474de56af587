/*
 * Drives one privately hosted room from map preparation to shutdown. start() prepares the room
 * profile, the map package lease and an optional relay reservation on the content executor, then
 * opens the integrated server through the hosting adapter on the client thread. tick() waits for
 * the voice endpoint, publishes the game to LAN and connects relay sharing, then refreshes the LAN
 * and relay advertisements on each call once the room is RUNNING. Server-side and network work
 * runs through onServer and the PrivateHosting executors, and its results are posted back with
 * Minecraft.execute before fields change. The cancelled flag and sharingGeneration let late
 * callbacks detect that close() or a newer sharing attempt has superseded them.
 */
package net.dornerex.veiled.client.hosting;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.diagnostics.WorkOutcome;
import net.dornerex.veiled.client.hosting.minecraft.Minecraft263HostingAdapter;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticSignal;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.debug.client.NavigationReason;
import net.dornerex.veiled.hosting.HostCompatibility;
import net.dornerex.veiled.hosting.HostLaunchRequest;
import net.dornerex.veiled.hosting.VeiledStoragePaths;
import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.hosting.lan.LanPublisher;
import net.dornerex.veiled.hosting.lan.RichLanPublisher;
import net.dornerex.veiled.hosting.lan.VanillaLanAdvertiser;
import net.dornerex.veiled.hosting.lan.VanillaLanAnnouncementCodec;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.AdmissionPolicy;
import net.dornerex.veiled.hosting.protocol.admission.JoinReadiness;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.relay.RelayMessages;
import net.dornerex.veiled.hosting.protocol.relay.RelayRejectedException;
import net.dornerex.veiled.hosting.protocol.session.HostedSessionId;
import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.dornerex.veiled.hosting.protocol.session.SessionDescriptor;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;
import net.dornerex.veiled.hosting.protocol.session.SharingMode;
import net.dornerex.veiled.hosting.relay.RelayControl;
import net.dornerex.veiled.hosting.relay.RelayHostAgent;
import net.dornerex.veiled.hosting.relay.RelayReservation;
import net.dornerex.veiled.hosting.transport.OwnedResources;
import net.dornerex.veiled.infrastructure.voice.hosting.HostedVoiceEndpoints;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.map.packageio.MapPackageInstaller;
import net.dornerex.veiled.network.view.setup.room.WaitingMode;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.hosting.ApprovedPlayersStore;
import net.dornerex.veiled.server.hosting.HostedAdmissions;
import net.dornerex.veiled.server.hosting.HostedBootstrapResolver;
import net.dornerex.veiled.server.hosting.HostedMapAdvertisement;
import net.dornerex.veiled.server.hosting.HostedRoomStateStore;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.dornerex.veiled.server.hosting.RelayBindings;
import net.dornerex.veiled.server.hosting.RelayEpoch;
import net.dornerex.veiled.server.hosting.RoomProfileRepository;
import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;

/**
 * Implements AutoCloseable so the holder can end hosting through close(). tick() and fail() also
 * call close() when the hosted server goes away or startup fails.
 */
public final class HostController implements AutoCloseable {
    /**
     * Lifecycle in forward order: INSTALLING during background preparation, OPENING_WORLD while
     * the adapter starts the server, PREPARING until publishing and the first sharing attempt
     * settle, then RUNNING. close() passes through STOPPING to CLOSED, and fail() then overwrites
     * CLOSED with FAILED.
     */
    public enum State {
        INSTALLING,
        OPENING_WORLD,
        PREPARING,
        RUNNING,
        STOPPING,
        CLOSED,
        FAILED
    }

    /**
     * Invite code status as chosen by the static inviteView. Only CONFIRMED carries a code.
     */
    public enum CodeState {
        PREPARING,
        LAN_ONLY,
        CONFIRMED,
        UPDATING,
        UNCONFIRMED,
        UNAVAILABLE
    }

    /**
     * Immutable snapshot for the invite UI. When built by inviteView, code is non-null only with
     * CONFIRMED, because the candidate is dropped in every other status.
     */
    public record InviteView(
            JoinCode code,
            CodeState codeState,
            boolean lanEnabled,
            boolean relayConnected,
            boolean locked,
            boolean mapListingUpdateFailed
    ) {
        /**
         * Both checks are kept because the record's public constructor does not enforce that
         * pairing itself.
         */
        public boolean copyable() {
            return codeState == CodeState.CONFIRMED && code != null;
        }
    }

    private final HostLaunchRequest launch;
    private final SharingMode sharing;
    private final AdmissionPolicy policy;
    /**
     * Set once by close() and never reset. Background callbacks check it before touching fields,
     * and the installer polls it through cancelled::get.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Collects the cleanup actions registered during start(): the installer, the profile and
     * package lease releases, and the preparation-time reservation. close() runs it as its last
     * step.
     */
    private final OwnedResources preparation = new OwnedResources();
    /**
     * Volatile because these values are written from other threads: downloaded by the installer's
     * progress callback, and release may be replaced inside the preparation task.
     */
    private volatile State state = State.INSTALLING;
    private volatile long downloaded;
    private volatile MapRelease release;
    private String error;
    private HostedServerContext context;
    private Minecraft263HostingAdapter platform;
    private IntegratedServer server;
    private LanPublisher lan;
    private RichLanPublisher richLan;
    /**
     * True while a RichLanPublisher is being opened on the network executor, so tick() does not
     * start a second one.
     */
    private boolean richLanOpening;
    /**
     * nanoTime before which tick() will not try again to open the rich LAN publisher; a failed
     * open sets it 2 seconds ahead.
     */
    private long richLanRetryAt;
    private VanillaLanAdvertiser vanillaLan;
    /**
     * Same back-off for the vanilla LAN advertiser; startVanillaLan sets it 10 seconds ahead on
     * failure.
     */
    private long vanillaLanRetryAt;
    private RelayHostAgent relay;
    /**
     * Relay reservation made during preparation. connectSharing hands it to the first relay
     * attempt, and this field is cleared once an agent is installed.
     */
    private RelayReservation reservation;
    /**
     * Port returned by the publish call. tick() closes the host if the server later reports a
     * different port or stops being published.
     */
    private int publishedPort;
    /**
     * Screen to return to if startup fails. It is cleared when the room reaches RUNNING, so later
     * failures no longer navigate back.
     */
    private Screen parent;
    /**
     * Relay sharing status. CONNECTING blocks canReconnect while an attempt is in flight.
     */
    private InternetState internetState = InternetState.LOST;
    /**
     * Incremented by every connectSharing call and by close(). Async sharing callbacks carry the
     * value they started with and give up if it has moved on.
     */
    private long sharingGeneration;

    public enum InternetState {
        LOST,
        CONNECTING,
        CONNECTED
    }
    /**
     * In-flight relay connection task of the current sharing attempt. It is cancelled when a newer
     * attempt starts or the host closes.
     */
    private WorldIoExecutor.CancellableSubmission<RelayHostAgent> recovery;
    /**
     * Resources owned by the current sharing attempt, including its reservation and agent. Closing
     * them tears down that attempt.
     */
    private OwnedResources recoveryResources;
    /**
     * Set once by publish(), so tick() neither publishes twice nor applies the voice timeout
     * afterwards.
     */
    private boolean publishing;
    /**
     * nanoTime when the server came up and PREPARING began. The 30 second voice timeout is
     * measured from here.
     */
    private long preparingAt;
    /**
     * True while a code regeneration request is outstanding.
     */
    private boolean regenerating;
    /**
     * Set when a regeneration failed without a relay rejection, so the outcome is unknown. The
     * invite then shows UNCONFIRMED.
     */
    private boolean regenerationUnconfirmed;
    /**
     * nanoTime before which canRegenerate stays false; set from a relay rejection's retry delay.
     */
    private long regenerateAfter;
    /**
     * Claim on the client room session taken in start(). ownsCurrentClientSession and running()
     * check that it still belongs to this controller.
     */
    private ClientRoomSession.Token ownerToken;
    /**
     * Preparation-stage diagnostic work, nested under startupWork. startupWork spans the whole
     * start until RUNNING, failure or close.
     */
    private ClientDiagnostics.WorkToken diagnosticWork;
    private ClientDiagnostics.WorkToken startupWork;

    /**
     * Reconnect is offered only while a running internet-sharing room has no ready relay and no
     * attempt is already CONNECTING.
     */
    public boolean canReconnect() {
        return internetDisconnected() && internetState != InternetState.CONNECTING;
    }

    /**
     * Result handed from the preparation task to the client thread. warning is a message key, set
     * when relay reservation failed but LAN hosting can continue.
     */
    private record Prepared(HostedServerContext context, RelayReservation reservation, String warning) {
    }

    /**
     * Carries the user-facing message key chosen where preparation failed. The start() callbacks
     * pass key to fail() and unwrap the cause for diagnostics.
     */
    private static final class PreparationFailure extends RuntimeException {
        final String key;

        PreparationFailure(String key, Throwable cause) {
            super(key, cause);
            this.key = key;
        }
    }

    /**
     * Only records the request; nothing is prepared until start(). release starts as the launch's
     * selected release and may be replaced when resuming a saved profile.
     */
    public HostController(HostLaunchRequest launch, SharingMode sharing, AdmissionPolicy policy, Screen parent) {
        this.launch = launch;
        this.release = launch.selectedRelease();
        this.sharing = sharing;
        this.policy = policy;
        this.parent = parent;
    }

    public State state() {
        return state;
    }

    public long downloaded() {
        return downloaded;
    }

    public MapRelease release() {
        return release;
    }

    public String error() {
        return error;
    }

    public HostedServerContext context() {
        return context;
    }

    public IntegratedServer server() {
        return server;
    }

    /**
     * Returns the advertisement only when the client view, the running server and this controller
     * all agree. That means private room mode, this controller owns the session, the client's
     * integrated server and its bound context are ours, and the local player owns the context.
     */
    public HostedMapAdvertisement committedAdvertisement() {
        var client = Minecraft.getInstance();
        var room = ClientRoomState.view();
        if (room == null
                || room.mode() != WaitingMode.PRIVATE_ROOM
                || state != State.RUNNING
                || !ownsCurrentClientSession()
                || server == null
                || context == null
                || client.player == null
                || client.getSingleplayerServer() != server
                || HostedServerContexts.get(server) != context
                || !client.player.getUUID().equals(context.owner())) {
            return null;
        }
        // The advertisement must also belong to the room epoch that both the server runtime and
        // the client view use, and match the client's selection revision. For example, a view one
        // revision behind yields null.
        var manager = ServerRuntime.find(server);
        var advertisement = context.advertisement().get();
        return manager != null
                && room.roomEpoch().equals(manager.roomEpoch())
                && advertisement != null
                && room.roomEpoch().equals(advertisement.roomEpoch())
                && room.selectionRevision() == advertisement.selectionRevision()
                ? advertisement
                : null;
    }

    /**
     * LAN counts as ready only once the publisher exists and the server still reports itself
     * published.
     */
    public boolean lanReady() {
        return lan != null && server != null && server.isPublished();
    }

    /**
     * With no agent the relay reports HEALTHY, so relayControlsAvailable does not block LAN-only
     * rooms.
     */
    public RelayControl.OperationHealth relayOperationHealth() {
        var agent = relay;
        return agent == null ? RelayControl.OperationHealth.HEALTHY : agent.operationHealth();
    }

    /**
     * Controls are blocked only when a ready relay reports unhealthy operations. Without a ready
     * relay they stay available.
     */
    public boolean relayControlsAvailable() {
        return !relayReady() || relayOperationHealth() == RelayControl.OperationHealth.HEALTHY;
    }

    public boolean relayReady() {
        return relay != null && relay.available();
    }

    public boolean ownsCurrentClientSession() {
        return ClientRoomSession.ownsAttempt(ownerToken, this);
    }

    /**
     * Derived through inviteView, so it is null unless the code is CONFIRMED.
     */
    public JoinCode code() {
        return inviteView().code();
    }

    public InviteView inviteView() {
        // relay is read once into a local, so the availability check and the code and
        // advertisement reads all use the same agent.
        var agent = relay;
        var connected = agent != null && agent.available();
        return inviteView(
                state, sharing, connected,
                connected ? agent.code() : null,
                regenerating, regenerationUnconfirmed,
                lanReady(), locked(),
                connected && agent.advertisementFailed()
        );
    }

    static InviteView inviteView(
            State state,
            SharingMode sharing,
            boolean connected,
            JoinCode candidate,
            boolean regenerating,
            boolean unconfirmed,
            boolean lanEnabled,
            boolean locked,
            boolean mapFailed
    ) {
        // The first matching rule wins. Any setup state gives PREPARING and other non-running
        // states give UNAVAILABLE. After that come LAN_ONLY rooms, then UNAVAILABLE for no relay,
        // UPDATING while regenerating, UNCONFIRMED after an uncertain regeneration, and PREPARING
        // for a relay with no code yet. Example: RUNNING, internet sharing, connected, not
        // regenerating and unconfirmed true gives UNCONFIRMED with no code, even when a candidate
        // exists.
        var status = state == State.INSTALLING || state == State.OPENING_WORLD || state == State.PREPARING
                ? CodeState.PREPARING
                : state != State.RUNNING
                ? CodeState.UNAVAILABLE
                : sharing == SharingMode.LAN_ONLY
                ? CodeState.LAN_ONLY
                : !connected
                ? CodeState.UNAVAILABLE
                : regenerating
                ? CodeState.UPDATING
                : unconfirmed
                ? CodeState.UNCONFIRMED
                : candidate == null
                ? CodeState.PREPARING
                : CodeState.CONFIRMED;
        // The candidate code leaves this method only with CONFIRMED, so callers never receive an
        // unverified code.
        return new InviteView(
                status == CodeState.CONFIRMED ? candidate : null,
                status,
                lanEnabled,
                connected,
                locked,
                mapFailed
        );
    }

    public boolean locked() {
        // Reads the admission lock held on the server side. Without a server it is false.
        return server != null && HostedAdmissions.locked(server);
    }

    public boolean canRegenerate() {
        // Regeneration requires a ready and healthy relay, no request in flight, and any rejection
        // back-off to have passed.
        return relayReady()
                && relayControlsAvailable()
                && !regenerating
                && System.nanoTime() >= regenerateAfter;
    }

    public boolean internetDisconnected() {
        // True for a running room meant to share over the internet that currently has no available
        // relay agent.
        return state == State.RUNNING
                && sharing != SharingMode.LAN_ONLY
                && !relayReady();
    }

    public void start() {
        // Claims the client room session and opens the startup and preparation diagnostic work
        // before submitting preparation. The owner id and name are read here and captured for the
        // task.
        ownerToken = ClientRoomSession.begin(this);
        startupWork = ClientDiagnostics.beginWork();
        diagnosticWork = ClientDiagnostics.beginWork(startupWork);
        var owner = Minecraft.getInstance().getUser().getProfileId();
        var ownerName = Minecraft.getInstance().getUser().getName();
        PrivateHosting.content().supply(() -> {
                        // failureKey tracks the current phase, and any ordinary exception is
                        // wrapped with the key current at that moment. For example, a failure in
                        // ApprovedPlayersStore.load is reported as approval_store_unreadable.
                        var failureKey = "hosting.veiled.install_failed";
                        try {
                            var root = PrivateHosting.storageRoot();
                            // Profiles are stored per owner in a directory named by the owner id,
                            // and the launch's profile id selects the entry.
                            var profiles = new RoomProfileRepository(root.resolve("profiles").resolve(owner.toString()));
                            var profileEntry = profiles.list().stream().filter(p -> p.id().equals(launch.profileId())).findFirst().orElse(null);
                            // A missing profile is fatal only when resuming. A new launch creates
                            // it, named after the release.
                            if (profileEntry == null) {
                                if (launch.mode() == HostLaunchRequest.LaunchMode.RESUME_PROFILE) {
                                    throw new IllegalStateException("Saved room profile is missing");
                                }
                                profileEntry = profiles.create(launch.profileId(), release.displayName());
                            }
                            var profile = profiles.path(profileEntry);
                            var profileLease = profiles.acquire(profileEntry);
                            // On cleanup, the profile lease is released unless the context has
                            // been bound to a server. The check reads the context field at cleanup
                            // time, not the value it has now.
                            preparation.own(() -> {
                                if (context == null || !HostedServerContexts.bound(context)) {
                                    profileLease.close();
                                }
                            });
                            var roomStore = new HostedRoomStateStore(profile.resolve("room.json"));
                            // When room.json is absent, saved stays null and the context starts
                            // with no commit id.
                            var saved = roomStore.exists() ? roomStore.load() : null;
                            // Resuming must reuse the exact installed release the room was saved
                            // with, matching both selection and release id. Nothing is downloaded
                            // for it.
                            if (launch.mode() == HostLaunchRequest.LaunchMode.RESUME_PROFILE) {
                                if (saved == null || saved.selection() == null) {
                                    throw new IllegalStateException("Saved room has no selected release");
                                }
                                release = PrivateHosting.packages().installed().stream()
                                        .filter(value -> value.selection().equals(saved.selection())
                                                && value.releaseId().equals(saved.releaseId()))
                                        .findFirst()
                                        .orElseThrow(() -> new IllegalStateException("Exact saved release is unavailable"));
                            }
                            // Checks compatibility against the current host for the stems the
                            // release requires. This throws PreparationFailure directly, so the
                            // outer handler keeps its incompatible key.
                            var expected = HostCompatibility.current(release.compatibility().requiredStemIds());
                            if (!release.compatibility().canLoadOn(expected)) {
                                throw new PreparationFailure("hosting.veiled.incompatible", new IllegalStateException("Incompatible map release"));
                            }
                            // Installs only when no installed package has this selection. Progress
                            // flows into downloaded, and the installer is given cancelled::get to
                            // observe close().
                            if (PrivateHosting.packages().installed().stream()
                                    .noneMatch(value -> value.selection().equals(release.selection()))) {
                                if (PrivateHosting.configuration().catalogueBaseUri() == null) {
                                    throw new IllegalStateException("Catalogue is not configured");
                                }
                                try (var installer = new MapPackageInstaller(
                                        PrivateHosting.configuration().catalogueBaseUri(),
                                        PrivateHosting.packageRoot(),
                                        PrivateHosting.packages()
                                )) {
                                    // Registering the installer lets close() reach a running
                                    // download. try-with-resources also closes it here on normal
                                    // exit.
                                    preparation.own(installer);
                                    installer.install(release, expected, cancelled::get, value -> downloaded = value);
                                }
                            }
                            // The package lease pins the installed package. If close() ran
                            // meanwhile, the lease is released at once and preparation stops.
                            var lease = PrivateHosting.packages().acquire(release.selection(), expected);
                            if (cancelled.get()) {
                                lease.close();
                                throw new CancellationException();
                            }
                            RelayReservation reserved = null;
                            String warning = null;
                            // From here on, failures are reported as relay failures until the
                            // reservation step is done.
                            failureKey = "hosting.veiled.relay_failed";
                            // LAN_ONLY skips the relay. INTERNET_ONLY treats a failed reservation
                            // as fatal and releases the package lease first. Any other mode
                            // continues on LAN and keeps a warning key for the UI.
                            if (sharing != SharingMode.LAN_ONLY) {
                                try {
                                    reserved = new RelayReservation(
                                            PrivateHosting.configuration(),
                                            ownerName,
                                            release.displayName(),
                                            release.selection().archiveSha256(),
                                            preparation
                                    );
                                } catch (Exception failure) {
                                    if (sharing == SharingMode.INTERNET_ONLY) {
                                        lease.close();
                                        throw failure;
                                    }
                                    warning = "hosting.veiled.relay_lan_running";
                                }
                            }
                            // Without a reservation, the room gets a local session key made from a
                            // random id and 0L. Otherwise it uses the relay's session.
                            var session = reserved == null
                                    ? new SessionKey(new HostedSessionId(UUID.randomUUID()), 0L)
                                    : reserved.session();
                            // Room data lives under the profile. Editable maps and worlds are
                            // shared under the storage root, and runtime files are separated per
                            // owner.
                            var paths = new VeiledStoragePaths(
                                    profile,
                                    root.resolve("editable/maps"),
                                    root.resolve("editable/worlds"),
                                    PrivateHosting.packageRoot(),
                                    root.resolve("runtime").resolve(owner.toString()),
                                    profile.resolve("transactions"),
                                    profile.resolve("logs")
                            );
                            failureKey = "hosting.veiled.approval_store_unreadable";
                            // Neither the lease nor the reservation is yet registered through the
                            // own calls below, so this block releases both itself on any failure.
                            try {
                                // Re-checks cancellation before building the context, so a start
                                // cancelled during the relay step creates none.
                                if (cancelled.get()) {
                                    throw new CancellationException();
                                }
                                var preparedContext = new HostedServerContext(
                                        session,
                                        owner,
                                        paths,
                                        sharing,
                                        policy,
                                        lease,
                                        ApprovedPlayersStore.load(profile),
                                        launch,
                                        saved == null ? null : saved.commitId(),
                                        profileLease,
                                        new AtomicReference<>()
                                );
                                // After success, cleanup releases the package lease only if the
                                // context never got bound to a server.
                                preparation.own(() -> {
                                    if (!HostedServerContexts.bound(preparedContext)) {
                                        lease.close();
                                    }
                                });
                                if (reserved != null) {
                                    preparation.own(reserved);
                                }
                                return new Prepared(preparedContext, reserved, warning);
                            } catch (Exception failure) {
                                lease.close();
                                if (reserved != null) {
                                    reserved.close();
                                }
                                throw failure;
                            }
                        } catch (PreparationFailure failure) {
                            throw failure;
                        } catch (Exception failure) {
                            throw new PreparationFailure(failureKey, failure);
                        }
                    })
                    .whenComplete((prepared, failure) -> {
                        // Diagnostics get the underlying exception: a PreparationFailure is peeled
                        // once more, so the recorded cause is the original rather than the key
                        // wrapper.
                        var terminalCause = WorkOutcome.unwrap(failure);
                        if (terminalCause instanceof PreparationFailure
                                && terminalCause.getCause() != null) {
                            terminalCause = WorkOutcome.unwrap(terminalCause.getCause());
                        }
                        ClientDiagnostics.completeWork(
                                DiagnosticStage.HOST_PREPARATION,
                                diagnosticWork,
                                downloaded,
                                WorkOutcome.of(terminalCause),
                                DiagnosticFailurePoint.HOST_PREPARATION,
                                terminalCause
                        );
                        // Result handling moves to the client thread, where the controller's
                        // fields are changed.
                        Minecraft.getInstance().execute(() -> {
                            // A close() during preparation found no context or reservation in the
                            // fields, so a late successful result is disposed of here instead.
                            if (cancelled.get()) {
                                if (prepared != null) {
                                    prepared.context().source().close();
                                    if (prepared.reservation() != null) {
                                        prepared.reservation().close();
                                    }
                                }
                                return;
                            }
                            if (failure != null) {
                                // Unwraps CompletionException layers to reach a
                                // PreparationFailure's key. Other causes fall back to
                                // start_failed, and the full failure is still passed on for
                                // logging.
                                var cause = failure;
                                while (cause instanceof CompletionException && cause.getCause() != null) {
                                    cause = cause.getCause();
                                }
                                fail(
                                        cause instanceof PreparationFailure problem
                                                ? problem.key
                                                : "hosting.veiled.start_failed",
                                        failure
                                );
                                return;
                            }
                            context = prepared.context();
                            reservation = prepared.reservation();
                            // The preparation warning, if any, becomes the displayed error while
                            // the room keeps starting.
                            error = prepared.warning();
                            platform = new Minecraft263HostingAdapter(context);
                            state = State.OPENING_WORLD;
                            // The adapter is captured in a local, so the callback reaches the same
                            // platform even after close() clears the field.
                            var launchPlatform = platform;
                            try {
                                launchPlatform.start(parent)
                                        .whenComplete((running, startFailure) -> Minecraft.getInstance().execute(() -> {
                                            // Once closed, the start result is discarded and the
                                            // platform is cancelled instead of storing the server.
                                            if (cancelled.get()) {
                                                launchPlatform.cancel();
                                                return;
                                            }
                                            if (startFailure != null) {
                                                fail("hosting.veiled.start_failed", startFailure);
                                                return;
                                            }
                                            // With the server running, the controller waits in
                                            // PREPARING for the voice endpoint. preparingAt starts
                                            // the 30 second limit checked in tick().
                                            server = running;
                                            state = State.PREPARING;
                                            preparingAt = System.nanoTime();
                                        }));
                            } catch (RuntimeException startFailure) {
                                fail("hosting.veiled.start_failed", startFailure);
                            }
                        });
                    });
    }

    public void tick() {
        // The adapter is ticked before the cancelled check. All later steps stop once the host is
        // closed.
        if (platform != null) {
            platform.tick();
        }
        if (cancelled.get()) {
            return;
        }
        var client = Minecraft.getInstance();
        // If the client switched to another integrated server, or the server's bound context is no
        // longer ours, the host closes.
        if (server != null
                && (client.getSingleplayerServer() != server
                || HostedServerContexts.get(server) != context)) {
            close();
            return;
        }
        // The session's voice endpoint appearing is the cue to publish. publish() sets publishing,
        // so this fires at most once.
        if (state == State.PREPARING
                && !publishing
                && HostedVoiceEndpoints.get(context.session()) != null) {
            publish();
        }
        // If there is still no voice endpoint 30 seconds after PREPARING began, startup fails.
        if (state == State.PREPARING
                && !publishing
                && System.nanoTime() - preparingAt > Duration.ofSeconds(30).toNanos()) {
            fail("hosting.veiled.voice_unavailable", new IllegalStateException(
                    "The managed voice endpoint did not become ready"));
            return;
        }
        // A running room closes itself if LAN publishing stopped or moved to another port, because
        // both the LAN advertisers and the relay agent were given publishedPort.
        if (state == State.RUNNING
                && server != null
                && (!server.isPublished() || server.getPort() != publishedPort)) {
            close();
        }
        // LAN advertising runs only when publish() created a LanPublisher, which it does in every
        // mode except INTERNET_ONLY.
        if (lan != null) {
            var manager = ServerRuntime.find(server);
            var listing = manager == null ? null : manager.lanListing();
            if (richLan != null) {
                richLan.snapshot(listing);
            }
            // The rich publisher opens on the network executor only once a listing exists, only
            // one attempt at a time, and not before richLanRetryAt.
            if (listing != null
                    && richLan == null
                    && !richLanOpening
                    && System.nanoTime() - richLanRetryAt >= 0) {
                richLanOpening = true;
                // Server and port are captured, so a publisher that arrives after a server change
                // or close is closed instead of installed.
                var expectedServer = server;
                var port = publishedPort;
                PrivateHosting.network().supply(() -> new RichLanPublisher(listing, port))
                        .whenComplete((opened, failure) -> {
                            try {
                                Minecraft.getInstance().execute(() -> {
                                    richLanOpening = false;
                                    if (cancelled.get()
                                            || server != expectedServer
                                            || lan == null) {
                                        if (opened != null) {
                                            opened.close();
                                        }
                                        return;
                                    } else if (failure != null) {
                                        // A failed open is retried after 2 seconds.
                                        richLanRetryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
                                    } else {
                                        richLan = opened;
                                    }
                                });
                            } catch (RejectedExecutionException stopped) {
                                if (opened != null) {
                                    opened.close();
                                }
                            }
                        });
            }
            // One descriptor feeds both advertisers. snapshot() throws if no advertisement has
            // been committed yet.
            var descriptor = snapshot();
            lan.snapshot(descriptor);
            if (vanillaLan == null && System.nanoTime() >= vanillaLanRetryAt) {
                startVanillaLan();
            }
            if (vanillaLan != null) {
                // Vanilla announcements mark the room joinable only when it accepts players and
                // its readiness allows direct LAN joins.
                vanillaLan.update(
                        VanillaLanAnnouncementCodec.Kind.MANAGED_ROOM,
                        descriptor.hostDisplayName(),
                        publishedPort,
                        descriptor.acceptingPlayers() && descriptor.readiness().readyFor(JoinRoute.DIRECT_LAN)
                );
            }
        }
        // The relay agent is given the latest committed advertisement on every tick.
        if (relay != null && context.advertisement().get() != null) {
            relay.advertise(context.advertisement().get());
        }
    }

    /**
     * Builds the session descriptor from the committed advertisement. acceptingPlayers is the
     * inverse of locked(), and the expiry is 6 seconds from now; tick() rebuilds the descriptor on
     * each call.
     */
    private SessionDescriptor snapshot() {
        var committed = Objects.requireNonNull(
                context.advertisement().get(),
                "No committed map to advertise"
        );
        return new SessionDescriptor(
                context.session(),
                Minecraft.getInstance().getUser().getName(),
                HostingProtocol.compatibility(SharedConstants.getCurrentVersion().name()),
                new JoinReadiness(true, true, true, true, true, relayReady(), relayReady()),
                committed.displayName(),
                committed.selection().archiveSha256(),
                !locked(),
                Instant.now().plusSeconds(6)
        );
    }

    /**
     * Failure is not fatal: the advertiser is retried 10 seconds later, and LAN discovery
     * continues through the Veiled publisher.
     */
    private void startVanillaLan() {
        try {
            vanillaLan = new VanillaLanAdvertiser(null);
        } catch (IOException | RuntimeException failure) {
            vanillaLanRetryAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            Veiled.LOGGER.warn(
                    "Minecraft LAN announcements are unavailable; Veiled discovery remains active",
                    failure
            );
        }
    }

    /**
     * Runs once from tick() when the voice endpoint appears. LAN publishing is skipped for
     * INTERNET_ONLY. Relay sharing starts only when internet sharing is wanted and a reservation
     * survived preparation; otherwise the room goes straight to RUNNING. Any exception ends
     * startup through fail().
     */
    private void publish() {
        publishing = true;
        try {
            var game = Minecraft263HostingAdapter.publish(server);
            publishedPort = game.getPort();
            if (sharing != SharingMode.INTERNET_ONLY) {
                lan = new LanPublisher(snapshot(), game.getPort());
                startVanillaLan();
            }
            if (sharing != SharingMode.LAN_ONLY && reservation != null) {
                connectSharing(reservation, true);
            } else {
                running();
            }
        } catch (Exception failure) {
            fail("hosting.veiled.publish_failed", failure);
        }
    }

    public void reconnectInternetSharing() {
        // A reconnect passes no reservation, so connectSharing makes a fresh one. The attempt
        // expects the room to be RUNNING.
        if (canReconnect()) {
            connectSharing(null, false);
        }
    }

    /**
     * A sharing callback may act only if nothing has superseded it. That requires the same
     * generation, context and server, the expected state (PREPARING for the first attempt, RUNNING
     * for reconnects), a still-owned session, and the client still on that server.
     */
    private boolean currentSharing(
            long generation,
            HostedServerContext expectedContext,
            IntegratedServer expectedServer,
            boolean initial
    ) {
        return !cancelled.get()
                && sharingGeneration == generation
                && context == expectedContext
                && server == expectedServer
                && state == (initial ? State.PREPARING : State.RUNNING)
                && ownsCurrentClientSession()
                && Minecraft.getInstance().getSingleplayerServer() == expectedServer
                && HostedServerContexts.get(expectedServer) == expectedContext;
    }

    /**
     * Runs operation on the server's executor and exposes its outcome as a future. Catching
     * Throwable means the future completes on any error, so chained stages do not wait forever.
     */
    private static CompletableFuture<Void> onServer(
            IntegratedServer server,
            Runnable operation
    ) {
        var result = new CompletableFuture<Void>();
        server.execute(() -> {
            try {
                operation.run();
                result.complete(null);
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    /**
     * Starts a new relay sharing attempt that moves between threads. The old binding and agent are
     * torn down on the server thread, and the reservation and lock handshake run on the network
     * executor. The new binding is installed on the server thread, the agent is activated on the
     * network executor, and the result is applied on the client thread.
     */
    private void connectSharing(RelayReservation existing, boolean initial) {
        // Bumping the generation first makes the callbacks of any earlier attempt stale before its
        // resources are closed.
        var generation = ++sharingGeneration;
        if (recovery != null) {
            recovery.cancel();
        }
        if (recoveryResources != null) {
            recoveryResources.close();
        }
        var resources = new OwnedResources();
        recoveryResources = resources;
        internetState = InternetState.CONNECTING;
        regenerating = false;
        regenerationUnconfirmed = false;
        var expectedContext = context;
        var expectedServer = server;
        var oldAgent = relay;
        // relay is cleared at once, so inviteView and lock() stop using the old agent while the
        // new one connects.
        relay = null;
        // The voice endpoint and loopback game address are captured now. Later steps fail the
        // attempt if either has changed.
        var voice = HostedVoiceEndpoints.get(expectedContext.session());
        var game = new InetSocketAddress(InetAddress.getLoopbackAddress(), publishedPort);
        var ownerName = Minecraft.getInstance().getUser().getName();
        var config = PrivateHosting.configuration();
        onServer(expectedServer, () -> {
            // The previous binding is revoked by its epoch and the old agent closed before any new
            // reservation is made.
            var old = RelayBindings.get(expectedServer);
            if (old != null) {
                RelayBindings.revoke(expectedServer, expectedContext, old.epoch());
            }
            if (oldAgent != null) {
                oldAgent.close();
            }
        }).whenComplete((ignored, revocationFailure) -> Minecraft.getInstance().execute(() -> {
            // If superseded while revoking, this attempt closes its resources and does nothing
            // else.
            if (!currentSharing(generation, expectedContext, expectedServer, initial)) {
                resources.close();
                return;
            }
            if (revocationFailure != null) {
                sharingFailed(generation, initial, resources, revocationFailure);
                return;
            }
            // Cancelling the task closes the attempt's resources. A reconnect makes a new
            // reservation from the current advertisement, while the first attempt reuses the one
            // from preparation, now owned by resources.
            recovery = PrivateHosting.network().submitCancellable(() -> {
                var advertisement = Objects.requireNonNull(expectedContext.advertisement().get());
                var reserved = resources.own(existing == null
                        ? new RelayReservation(
                                config,
                                ownerName,
                                advertisement.displayName(),
                                advertisement.selection().archiveSha256(),
                                resources
                        )
                        : existing);
                // The candidate must report that it is not yet accepting players.
                var response = reserved.control().request(
                        RelayMessages.LOCK,
                        RelayMessages.LOCKED,
                        out -> {
                            HostingProtocol.session(out, reserved.session());
                            out.writeBoolean(false);
                        });
                try (var in = response.input()) {
                    // A true reply fails the attempt with IOException before any agent is built.
                    if (in.readBoolean()) {
                        throw new IOException("Candidate relay is accepting players");
                    }
                    HostingProtocol.end(in);
                }
                // The agent's epoch pairs this generation with the reservation session, and the
                // same epoch is installed as the server binding below.
                return resources.own(new RelayHostAgent(
                        expectedContext,
                        expectedServer,
                        config,
                        game,
                        voice,
                        reserved,
                        new RelayEpoch(generation, reserved.session())
                ));
            }, resources::close);
            recovery.completion()
                    .thenCompose(agent -> onServer(expectedServer, () -> {
                        // Before installing the binding, the server thread confirms that the
                        // attempt is still open and that the context, published port and voice
                        // endpoint are unchanged. A null voice endpoint also fails here.
                        if (resources.closed()
                                || HostedServerContexts.get(expectedServer) != expectedContext
                                || !expectedServer.isPublished()
                                || expectedServer.getPort() != publishedPort
                                || voice == null
                                || HostedVoiceEndpoints.get(expectedContext.session()) != voice) {
                            throw new IllegalStateException("Hosting endpoints changed");
                        }
                        RelayBindings.install(expectedServer, expectedContext, agent.epoch());
                    }).thenCompose(nothing -> PrivateHosting.network().supply(() -> {
                        if (resources.closed()
                                || HostedVoiceEndpoints.get(expectedContext.session()) != voice) {
                            throw new IllegalStateException("Hosting voice endpoint changed");
                        }
                        agent.activate(Objects.requireNonNull(expectedContext.advertisement().get()));
                        agent.accepting(!HostedAdmissions.locked(expectedServer));
                        return agent;
                    })))
                    .whenComplete((agent, failure) -> Minecraft.getInstance().execute(() -> {
                // Stale results are discarded by closing their resources.
                if (!currentSharing(generation, expectedContext, expectedServer, initial)) {
                    resources.close();
                    return;
                }
                // A success is still rejected if the agent went unavailable or the port or voice
                // endpoint changed while the result hopped back.
                if (failure != null
                        || agent == null
                        || !agent.available()
                        || !expectedServer.isPublished()
                        || expectedServer.getPort() != publishedPort
                        || HostedVoiceEndpoints.get(expectedContext.session()) != voice) {
                    sharingFailed(
                            generation,
                            initial,
                            resources,
                            failure == null
                                    ? new IllegalStateException("Relay readiness lost")
                                    : failure
                    );
                    return;
                }
                // The reservation now belongs to the attempt's resources. Clearing the field keeps
                // close() from closing it a second time.
                relay = agent;
                reservation = null;
                recovery = null;
                internetState = InternetState.CONNECTED;
                error = null;
                // Only the first attempt moves the room to RUNNING; a reconnect leaves the state
                // as it is.
                if (initial) {
                    running();
                }
            }));
        }));
    }

    /**
     * Always closes the attempt's resources, and a stale or cancelled attempt stops there.
     * Otherwise the room is marked LOST with the relay_lan_running message. A first attempt fails
     * the whole host in INTERNET_ONLY mode and otherwise continues as RUNNING on LAN. A failed
     * reconnect leaves the room running and reconnectable.
     */
    private void sharingFailed(
            long generation,
            boolean initial,
            OwnedResources resources,
            Throwable failure
    ) {
        resources.close();
        if (sharingGeneration != generation || cancelled.get()) {
            return;
        }
        recovery = null;
        internetState = InternetState.LOST;
        error = "hosting.veiled.relay_lan_running";
        if (initial && sharing == SharingMode.INTERNET_ONLY) {
            fail("hosting.veiled.relay_failed", failure);
        } else if (initial) {
            running();
        }
        Veiled.LOGGER.warn("Internet sharing unavailable; hosted world retained", failure);
    }

    /**
     * Completes startup only if the host is not closed and the session is still ours. parent is
     * dropped so that later failures no longer return to the setup screen, and navigation is
     * reconciled for the completed start.
     */
    private void running() {
        if (cancelled.get()
                || !ClientRoomSession.ownsAttempt(ownerToken, this)) {
            return;
        }
        state = State.RUNNING;
        ClientDiagnostics.completeWork(
                DiagnosticStage.HOST_START,
                startupWork,
                1,
                WorkOutcome.COMPLETED,
                null,
                null
        );
        parent = null;
        RoomNavigation.reconcile(NavigationReason.HOST_START_COMPLETED);
    }

    /**
     * Sets the admission lock on the server thread, then tells an available relay agent whether to
     * accept, using the value read back from the server. A failure is shown only while the same
     * agent is current. Nothing happens without a server or while relay controls are unhealthy.
     */
    public void lock(boolean locked) {
        if (server == null || !relayControlsAvailable()) {
            return;
        }
        var expectedServer = server;
        var agent = relay;
        onServer(expectedServer, () -> HostedAdmissions.locked(expectedServer, locked))
                .thenCompose(ignored -> agent != null && agent.available()
                        ? PrivateHosting.network().run(() -> agent.accepting(!HostedAdmissions.locked(expectedServer)))
                        : CompletableFuture.completedFuture(null))
                .whenComplete((ignored, failure) -> Minecraft.getInstance().execute(() -> {
                    if (!cancelled.get() && relay == agent && failure != null) {
                        error = "hosting.veiled.relay_failed";
                    }
                }));
    }

    public void regenerate() {
        if (!canRegenerate()) {
            return;
        }
        var agent = relay;
        // wasUnconfirmed is captured, so a later failure keeps any earlier uncertainty about the
        // code.
        var wasUnconfirmed = regenerationUnconfirmed;
        regenerating = true;
        var submission = PrivateHosting.network().submit(agent::regenerate);
        // If the network executor refuses the task, the request is undone and a busy message is
        // shown.
        if (!submission.admitted()) {
            regenerating = false;
            error = "hosting.veiled.busy";
            return;
        }
        submission.completion().whenComplete((next, failure) ->
                        Minecraft.getInstance().execute(() -> {
                            // Results from an agent that has since been replaced are dropped;
                            // connectSharing already reset regenerating for the new attempt.
                            if (relay == agent) {
                                finishRegeneration(wasUnconfirmed, failure);
                            }
                        }));
    }

    /**
     * A success confirms the code and clears the error. A relay rejection keeps the earlier
     * unconfirmed flag and sets the back-off and a message key from the rejection code; for
     * example, retryAfterMillis 1500 blocks canRegenerate for 1.5 seconds. Any other failure
     * leaves the outcome unknown, so the code is marked unconfirmed.
     */
    void finishRegeneration(boolean wasUnconfirmed, Throwable failure) {
        regenerating = false;
        if (cancelled.get()) {
            return;
        }
        if (failure == null) {
            regenerationUnconfirmed = false;
            error = null;
            return;
        }
        var cause = failure;
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        regenerationUnconfirmed = wasUnconfirmed || !(cause instanceof RelayRejectedException);
        if (cause instanceof RelayRejectedException rejected) {
            regenerateAfter = System.nanoTime()
                    + Duration.ofMillis(rejected.retryAfterMillis()).toNanos();
            error = "hosting.veiled.relay." + rejected.code();
        } else {
            error = "hosting.veiled.relay_outcome_unknown";
        }
    }

    /**
     * Records the startup failure, attaching the exception except while still INSTALLING. It flags
     * a map intent mismatch found anywhere in the cause chain, then closes the host.
     */
    private void fail(String key, Throwable failure) {
        ClientDiagnostics.completeWork(
                DiagnosticStage.HOST_START,
                startupWork,
                1,
                WorkOutcome.of(failure),
                DiagnosticFailurePoint.HOST_PREPARATION,
                state == State.INSTALLING ? null : failure
        );
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof HostedBootstrapResolver.IntentMismatchException) {
                ClientDiagnostics.signal(DiagnosticSignal.MAP_INTENT_MISMATCH, diagnosticWork);
                break;
            }
        }
        // parent is read before close() clears it. error is set before close() because close()
        // leaves error untouched.
        var returnTo = parent;
        error = key;
        Veiled.LOGGER.error("Private hosting failed", failure);
        close();
        // FAILED replaces the CLOSED state that close() just set, so callers can tell a failure
        // from a normal stop.
        state = State.FAILED;
        // The setup screen is restored only when this is still the active host and no player is in
        // a world.
        if (returnTo != null
                && PrivateHosting.host() == this
                && Minecraft.getInstance().player == null) {
            Minecraft.getInstance().gui.setScreen(returnTo);
        }
    }

    @Override
    public void close() {
        if (!cancelled.compareAndSet(false, true)) {
            return;
        }
        ClientDiagnostics.completeWork(
                DiagnosticStage.HOST_START,
                startupWork,
                1,
                WorkOutcome.CANCELLED,
                null,
                null
        );
        if (ClientRoomSession.ownsAttempt(ownerToken, this)) {
            ClientRoomSession.beginClosing(ownerToken);
        }
        // Advancing the generation makes every pending sharing callback stale, so each closes its
        // own resources when it arrives.
        sharingGeneration++;
        if (recovery != null) {
            recovery.cancel();
        }
        if (recoveryResources != null) {
            recoveryResources.close();
        }
        state = State.STOPPING;
        RuntimeException aggregate = null;
        // Each step runs even if an earlier one throws. Failures are gathered as suppressed
        // exceptions and logged, not thrown. Admissions stop first, then the advertisers, relay,
        // reservation and platform. Without a platform, the context source is closed directly, and
        // preparation cleanups run last.
        for (var step : List.<Runnable>of(() -> {
            if (server != null) {
                HostedAdmissions.stop(server);
            }
        }, () -> {
            if (lan != null) {
                lan.close();
            }
        }, () -> {
            if (richLan != null) {
                richLan.close();
            }
        }, () -> {
            if (vanillaLan != null) {
                vanillaLan.close();
            }
        }, () -> {
            if (relay != null) {
                relay.close();
            }
        }, () -> {
            if (reservation != null) {
                reservation.close();
            }
        }, () -> {
            if (platform != null) {
                platform.cancel();
            } else if (context != null) {
                context.source().close();
            }
        }, preparation::close)) {
            try {
                step.run();
            } catch (RuntimeException failure) {
                if (aggregate == null) {
                    aggregate = new IllegalStateException("Private host cleanup failed");
                }
                aggregate.addSuppressed(failure);
            }
        }
        // Fields are cleared only after all steps, because the preparation cleanups read context
        // to decide whether a lease was handed to the server.
        lan = null;
        richLan = null;
        vanillaLan = null;
        relay = null;
        reservation = null;
        server = null;
        context = null;
        platform = null;
        parent = null;
        state = State.CLOSED;
        if (aggregate != null) {
            Veiled.LOGGER.error("Private host cleanup failed", aggregate);
        }
    }
}
