/*
 * Installs a public lobby release into the primary save during server startup, and later closes
 * the installer that did it. beforeLevelsOpen claims the save path in a process-wide map and runs
 * each slow step through a PrimaryLobbyAttempt. Before committing, it checks on the server thread
 * that the resources, host contract and content did not change while staging ran. It records a
 * Startup for each server where the policy applies, and a bootstrap only when a release was
 * installed. The bootstrap accepts health checkpoints and queues stable-marking work on the
 * attempt's world IO worker until beginClose switches it to closing and queues the installer
 * close. releaseAfter and finishShutdown wait on that close job before the server entry and the
 * save claim are dropped.
 */
package net.dornerex.veiled.server.lobby.bootstrap;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.SpatialArtifactPins;
import net.dornerex.veiled.infrastructure.world.runtime.Minecraft263PrimaryLobbyAdapter;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.infrastructure.world.worker.WorldIoExecutor;
import net.dornerex.veiled.mixin.persistence.MinecraftServerWorldAccess;
import net.dornerex.veiled.server.assembly.ServerStorageServices;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.dornerex.veiled.server.lifecycle.DrainOutcome;
import net.dornerex.veiled.server.lifecycle.ShutdownDeadline;
import net.dornerex.veiled.server.lobby.LobbyHealthCheckpoint;
import net.dornerex.veiled.server.lobby.LobbyReleaseIdentity;
import net.dornerex.veiled.server.lobby.LobbyReleaseStore;
import net.dornerex.veiled.server.lobby.PrimaryLobbyHostContract;
import net.dornerex.veiled.server.lobby.PublicLobbyConfig;
import net.dornerex.veiled.server.lobby.content.HostContentSnapshot;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

/** Owns the lobby release installed into the primary save and its shutdown. */
public final class PrimaryLobbyBootstrap {
    /**
     * Keyed by server identity rather than equals. This map and STARTUPS are both guarded by the
     * BOOTSTRAPS monitor.
     */
    private static final Map<MinecraftServer, PrimaryLobbyBootstrap> BOOTSTRAPS = new IdentityHashMap<>();
    /**
     * Filled only when the lobby policy applies; servers without an entry read Startup.DISABLED.
     */
    private static final Map<MinecraftServer, Startup> STARTUPS = new IdentityHashMap<>();

    /** Public lobby policy resolved before the primary levels open. */
    public record Startup(boolean applicable, PublicLobbyConfig config, boolean enrolled) {
        /**
         * Returned for servers with no recorded policy: not applicable, lobby disabled with an
         * empty release name, not enrolled.
         */
        private static final Startup DISABLED =
                new Startup(false, new PublicLobbyConfig(false, ""), false);

        /**
         * Defaults enrolled to false.
         */
        public Startup(boolean applicable, PublicLobbyConfig config) {
            this(applicable, config, false);
        }
    }
    /**
     * closing is set by beginShutdown and never cleared here; once set, markStableJob refuses new
     * work. worker and pins come from the attempt, so all queued work of this bootstrap shares the
     * attempt's executor.
     */
    private final WorldIoExecutor worker; private final Path primary; private final PrimaryLobbyAttempt attempt; private boolean closing;
    /**
     * Created by the first beginClose call; later calls return the same submission.
     */
    private WorldIoExecutor.Submission<Void> closeJob;
    private final PrimaryLobbyInstaller installer; private final SpatialArtifactPins pins;
    private final InstalledLobby installed;
    private final PrimaryLobbyHostContract hostContract;
    /**
     * Holds config stabilityMillis converted to nanoseconds, so 30000 ms becomes 30,000,000,000
     * ns. A checkpoint must carry exactly this value.
     */
    private final long requiredHealthyNanos;
    /**
     * May be null; lastStableReceipt then returns null.
     */
    private final StableLobbyReceipt lastStable;
    /**
     * Save paths with a live or unsettled attempt, keyed by normalized absolute path and guarded
     * by their own monitor.
     */
    private static final Map<Path, PrimaryLobbyAttempt> ATTEMPTS = new HashMap<>();
    /**
     * Both durations are handed to every PrimaryLobbyAttempt created in beforeLevelsOpen.
     */
    private static final Duration INSTALL_PHASE_TIMEOUT = Duration.ofMinutes(10L);
    private static final Duration SETTLEMENT_TIMEOUT = Duration.ofSeconds(30L);

    PrimaryLobbyBootstrap(Path primary, PrimaryLobbyAttempt attempt, PrimaryLobbyInstaller installer,
            InstalledLobby installed, PrimaryLobbyHostContract hostContract,
            long requiredHealthyNanos, StableLobbyReceipt lastStable) {
        this.hostContract = hostContract;
        this.requiredHealthyNanos = requiredHealthyNanos;
        this.lastStable = lastStable;
        this.primary = primary; this.attempt = attempt; this.worker = attempt.worker;
        this.installer = installer; this.pins = attempt.pins; this.installed = installed;
    }

    /**
     * Installs the configured lobby release into the primary save before its levels open, validating
     * that the host did not change while the release was staged.
     */
    public static void beforeLevelsOpen(MinecraftServer server) {
        // The save is identified by its Overworld dimension directory. Normalizing it makes two
        // spellings of one path claim the same entry.
        Path primary = ((MinecraftServerWorldAccess) server).veiled$storageAccess()
                .getDimensionPath(Level.OVERWORLD).toAbsolutePath().normalize();
        boolean managedPrivate = HostedServerContexts.get(server) != null;
        boolean dedicated = server.isDedicatedServer();
        // The whole installation must finish before the Overworld level exists.
        if (server.getLevel(Level.OVERWORLD) != null) {
            throw new IllegalStateException("Primary lobby installation requires an unopened Overworld");
        }
        ServerStorageServices.Paths paths = ServerStorageServices.paths(null);
        PrimaryLobbyAttempt attempt = new PrimaryLobbyAttempt(INSTALL_PHASE_TIMEOUT, SETTLEMENT_TIMEOUT);
        // The claim is taken before any IO, so a second bootstrap on the same save fails here
        // instead of racing the first. It is released only when the attempt's settlement completes
        // normally.
        claim(primary, attempt);

        try {
            PrimaryLobbyOwnership.Enrollment enrollment = attempt.await("deployment applicability",
                    cancellation -> PrimaryLobbyOwnership.enrollment(primary));
            // A hosted private room may only open a save that was never enrolled.
            if (managedPrivate && enrollment != PrimaryLobbyOwnership.Enrollment.UNENROLLED) {
                throw new IllegalStateException("A managed private room cannot open a public-lobby save");
            }
            // When the policy is not applicable, no Startup entry is recorded, so startup()
            // reports DISABLED with applicable false.
            if (DeploymentApplicability.resolve(managedPrivate, dedicated, enrollment)
                    == DeploymentApplicability.NOT_APPLICABLE) {
                forgetWhenSettled(primary, attempt, attempt.finishWithoutInstallation());
                return;
            }
            // Both stores are opened read-only. Releases are read from the lobby-releases sibling
            // of worldRoot, and the attempt's pins are shared with the installer below.
            LobbyReleaseStore releases = attempt.await("release readers", cancellation -> {
                WorldTemplateStore templates = WorldTemplateStore.readOnly(
                        paths.worldRoot().resolve("templates"));
                AcousticArtifactStore acoustics = AcousticArtifactStore.readOnly(
                        paths.worldRoot().resolve("acoustics"));
                return new LobbyReleaseStore(paths.worldRoot().resolveSibling("lobby-releases"),
                        paths.worldRoot(), templates, acoustics, attempt.pins, false);
            });
            PublicLobbyConfig config = attempt.await("release selection",
                    cancellation -> PublicLobbyConfig.load(paths.worldConfigPath(), releases));
            boolean enrolled = enrollment == PrimaryLobbyOwnership.Enrollment.ENROLLED;
            // Enrollment and config must agree in both directions. After the two checks, only two
            // cases remain: enrolled with an enabled release, which installs, and unenrolled with
            // a disabled config, which returns below.
            if (enrolled && !config.enabled()) {
                throw new IllegalStateException(
                        "The enrolled primary lobby requires an enabled release or offline decommission");
            }
            if (config.enabled() && !enrolled) {
                throw new IllegalStateException(
                        "Enroll the primary save before enabling the public lobby");
            }
            // Records the policy as applicable but disabled, with enrolled necessarily false, then
            // settles the attempt without installing.
            if (!config.enabled()) {
                synchronized (BOOTSTRAPS) {
                    STARTUPS.put(server, new Startup(true, config, enrolled));
                }
                forgetWhenSettled(primary, attempt, attempt.finishWithoutInstallation());
                return;
            }
            // The callback stores the installer's latest checkpoint on the attempt.
            PrimaryLobbyInstaller deployment = new PrimaryLobbyInstaller(primary, releases,
                    paths.worldRoot(), attempt.pins,
                    checkpoint -> attempt.checkpoint = checkpoint);
            attempt.installer = deployment;
            // The resource manager, host contract and content snapshot are captured here, before
            // staging, so they can be compared again after it.
            ResourceManager resources = server.getResourceManager();
            PrimaryLobbyHostContract contract =
                    Minecraft263PrimaryLobbyAdapter.captureHostContract(server);
            HostContentSnapshot content = HostContentSnapshot.capture(server);
            PrimaryLobbyCandidates.Resolved candidate = attempt.await("candidate assessment",
                    cancellation -> deployment.resolveCandidate(config.release(),
                            config.pinnedIdentity(), contract, content, cancellation));
            StableLobbyReceipt lastStable = attempt.await("stable receipt",
                    cancellation -> deployment.lastStable());
            PreparedPrimaryLobbyInstallation staged = attempt.await("staging",
                    cancellation -> deployment.stageResolved(candidate, cancellation));
            // This step runs on the calling thread rather than through attempt.await; the phase
            // label names it.
            attempt.phase = "server-thread validation";
            // The resource manager is compared by reference, so any reload during staging fails
            // the check. The contract and content are compared by value. A failure throws before
            // cutover runs.
            if (resources != server.getResourceManager()
                    || !contract.equals(Minecraft263PrimaryLobbyAdapter.captureHostContract(server))
                    || !content.sameCapabilitiesAs(HostContentSnapshot.capture(server))) {
                throw new IllegalStateException("Primary lobby host changed during staging");
            }
            InstalledLobby installed = attempt.await("cutover",
                    cancellation -> deployment.commit(staged, cancellation));
            attempt.phase = "server-thread initialization";
            Minecraft263PrimaryLobbyAdapter.initializeBeforeLevelsOpen(server, installed);
            // The attempt is marked installed only after server-thread initialization returned.
            attempt.state.set(PrimaryLobbyAttempt.State.INSTALLED);
            // Both maps are updated under one lock, so startup() and find() see the entries
            // together.
            synchronized (BOOTSTRAPS) {
                STARTUPS.put(server, new Startup(true, config, enrolled));
                BOOTSTRAPS.put(server, new PrimaryLobbyBootstrap(primary, attempt, deployment, installed,
                        contract, TimeUnit.MILLISECONDS.toNanos(config.stabilityMillis()),
                        lastStable));
            }
        } catch (InterruptedException | ExecutionException | TimeoutException | RuntimeException failure) {
            // Unwraps worker failures so that the original exception becomes the cause that is
            // rethrown.
            Throwable cause = failure instanceof ExecutionException
                    ? failure.getCause() : failure;
            // Starts failure settlement and schedules the claim for removal. This thread then
            // waits on the settlement before throwing the bootstrap failure.
            CompletableFuture<Void> settlement = attempt.settleFailure();
            forgetWhenSettled(primary, attempt, settlement);
            attempt.waitForSettlement(settlement, cause);
            throw new IllegalStateException("Primary lobby bootstrap failed (" + attempt.diagnostics()
                    + ")", cause);
        }
    }

    /**
     * Normalizes again because callers other than beforeLevelsOpen may pass a raw path.
     */
    static void claim(Path primary, PrimaryLobbyAttempt attempt) {
        Path normalized = primary.toAbsolutePath().normalize();
        synchronized (ATTEMPTS) {
            requireUnclaimed(normalized); ATTEMPTS.put(normalized, attempt);
        }
    }

    private static void requireUnclaimed(Path primary) {
        PrimaryLobbyAttempt previous = ATTEMPTS.get(primary);
        if (previous != null)
            throw new IllegalStateException("Primary lobby installation still owns this save ("
                    + previous.diagnostics() + ")");
    }

    /**
     * A failed settlement is only logged and leaves the claim in ATTEMPTS, so later claims on that
     * save keep throwing.
     */
    private static void forgetWhenSettled(Path primary, PrimaryLobbyAttempt attempt,
            CompletableFuture<Void> settlement) {
        settlement.whenComplete((ignored, failure) -> {
            if (failure == null) forget(primary, attempt);
            else Veiled.LOGGER.error("Primary lobby recovery required (" + attempt.diagnostics() + ")",
                    failure);
        });
    }

    /**
     * The two-argument remove deletes the entry only while it still maps to this attempt, so a
     * newer attempt's claim is left in place.
     */
    static void forget(Path primary, PrimaryLobbyAttempt attempt) {
        synchronized (ATTEMPTS) { ATTEMPTS.remove(primary.toAbsolutePath().normalize(), attempt); }
    }
    public static Startup startup(MinecraftServer server) { synchronized (BOOTSTRAPS) { return STARTUPS.getOrDefault(server, Startup.DISABLED); } }
    public static void clearStartup(MinecraftServer server) { synchronized (BOOTSTRAPS) { STARTUPS.remove(server); } }
    public static PrimaryLobbyBootstrap find(MinecraftServer server) { synchronized (BOOTSTRAPS) { return BOOTSTRAPS.get(server); } }
    /**
     * Without a bootstrap, the caller gets a copy of dependencies. Otherwise the close starts
     * after dependencies complete normally. When the close job finishes, the save claim is
     * dropped, and so is the server entry if it still maps to this bootstrap.
     */
    public static CompletableFuture<Void> releaseAfter(MinecraftServer server, CompletableFuture<Void> dependencies) {
        PrimaryLobbyBootstrap bootstrap = find(server);
        if (bootstrap == null) return dependencies.copy();
        return bootstrap.releaseWhenClosed(dependencies, () -> { synchronized (BOOTSTRAPS) { BOOTSTRAPS.remove(server, bootstrap); } });
    }
    public InstalledLobby installed() { return installed; }
    public SpatialArtifactPins pins() { return pins; }
    public PrimaryLobbyHostContract hostContract() { return hostContract; }
    public PrimaryLobbyReceipt lastStableReceipt() { return lastStable == null ? null : lastStable.installation(); }
    public Set<LobbyReleaseIdentity> retainedReleases() { return installer.retainedReleases(); }
    public boolean deploymentRetentionComplete() { return installer.retentionComplete(); }
    /**
     * Accepts a checkpoint only if it names this installation, the caller's generation, the same
     * required healthy time and an equal host contract. Any mismatch is rejected as stale.
     */
    public StableLobbyWriteIntent acceptStableCheckpoint(LobbyHealthCheckpoint checkpoint,
            long generation) {
        if (!installed.receipt().installationId().equals(checkpoint.installationId())
                || checkpoint.generation() != generation
                || checkpoint.requiredHealthyNanos() != requiredHealthyNanos
                || !hostContract.equals(checkpoint.hostValidation())) {
            throw new IllegalArgumentException("Stale primary lobby health checkpoint");
        }
        return new StableLobbyWriteIntent(installed.receipt(), lastStable, checkpoint);
    }
    /**
     * Synchronized with beginClose, so a stable job is either queued before the close job or
     * refused.
     */
    public synchronized WorldIoExecutor.Submission<PrimaryLobbyInstaller.StablePromotion>
    markStableJob(StableLobbyWriteIntent intent) {
        if (!installed.receipt().equals(intent.candidate().installation())) {
            throw new IllegalArgumentException("Primary lobby stable write belongs to another installation");
        }
        // A refused job is a submission whose workerFinished future is already complete and whose
        // completion future has failed.
        if (closing) {
            return new WorldIoExecutor.Submission<>(false, CompletableFuture.failedFuture(
                    new IllegalStateException("Primary lobby is closing")),
                    CompletableFuture.completedFuture(null));
        }
        return worker.submit(() -> installer.markStable(intent));
    }
    public synchronized void beginShutdown() { closing = true; }
    /**
     * The close job is queued before drain is called on the worker.
     */
    public synchronized WorldIoExecutor.Submission<Void> beginClose() {
        if (closeJob == null) {
            beginShutdown(); attempt.phase = "installer close";
            closeJob = worker.submit(() -> { installer.close(); return null; });
            worker.drain();
        }
        return closeJob;
    }
    public DrainOutcome finishShutdown(MinecraftServer server, ShutdownDeadline deadline,
            DrainOutcome prerequisites) {
        // The close is not started while the prerequisites are unsettled; the outcome is retained
        // under their resource.
        if (!prerequisites.isSettled())
            return DrainOutcome.retained("primary lobby installer", prerequisites.resource());
        var job = beginClose();
        // Waits within the deadline for both futures. If they are still pending after that,
        // pollClose reports retained.
        deadline.await(server, () -> job.workerFinished().isDone() && job.completion().isDone());
        return pollClose();
    }
    CompletableFuture<Void> releaseWhenClosed(Runnable forgetOwner) {
        var job = beginClose();
        return CompletableFuture.allOf(job.workerFinished(), job.completion()).thenRun(() -> {
            forgetOwner.run();
            forget(primary, attempt);
        });
    }
    /**
     * If dependencies fail, the returned future fails too and no close is begun.
     */
    CompletableFuture<Void> releaseWhenClosed(CompletableFuture<Void> dependencies, Runnable forgetOwner) {
        return dependencies.thenCompose(ignored -> releaseWhenClosed(forgetOwner));
    }
    private synchronized DrainOutcome pollClose() {
        if (closeJob == null || !closeJob.workerFinished().isDone() || !closeJob.completion().isDone())
            return DrainOutcome.retained("primary lobby installer", "The installer worker has yet to return");
        // join rethrows a failed or cancelled future as an unchecked exception, which becomes a
        // failed outcome.
        try { closeJob.workerFinished().join(); closeJob.completion().join();
            return DrainOutcome.settled("primary lobby installer");
        } catch (RuntimeException failure) { return DrainOutcome.failed("primary lobby installer", failure); }
    }
}
