/*
 * Turns the set of talking players into per-speaker spatial voice parameters on each client tick
 * and publishes them to the shared spatial state. Each tick drains queued block and chunk changes
 * and runs bounded line-of-sight checks. A speaker with a clear line gets a direct result;
 * otherwise a cached path result is reused while its endpoints have moved little. At most one
 * scene capture and one background path solve run at once: the speaker waiting longest is picked,
 * captured over several ticks, then solved on a single worker thread. Generation, revision and
 * per-speaker lease counters let finished results be discarded once a reset or geometry change has
 * made them stale.
 */
package net.dornerex.veiled.client.voice;

import de.maxhenkel.voicechat.voice.client.ClientManager;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.performance.ClientPerformancePolicy;
import net.dornerex.veiled.client.performance.WorkSlice;
import net.dornerex.veiled.client.voice.geometry.AcousticVisibility;
import net.dornerex.veiled.client.voice.geometry.VoiceGeometryCache;
import net.dornerex.veiled.client.voice.geometry.VoiceGeometryChanges;
import net.dornerex.veiled.client.voice.geometry.VoiceGeometrySnapshot;
import net.dornerex.veiled.client.voice.geometry.VoicePath;
import net.dornerex.veiled.client.voice.geometry.VoicePathCache;
import net.dornerex.veiled.client.voice.geometry.VoicePathSolver;
import net.dornerex.veiled.client.voice.geometry.VoiceSceneCapture;
import net.dornerex.veiled.client.voice.geometry.VoiceVisibilityChecks;
import net.dornerex.veiled.debug.client.DiagnosticFailurePoint;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceListeningState;
import net.dornerex.veiled.infrastructure.voice.VoiceTelemetry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class VoiceRenderCoordinator implements AutoCloseable {
    private static final ClientPerformancePolicy POLICY = ClientPerformancePolicy.DEFAULT;
    private final VoiceSpatialState state;
    private final VoiceSpatialSettings settings;
    /**
     * Snapshot of the last solve or cache decision for one speaker, kept only when debug is on;
     * the alignments are 0 for freshly accepted solves and the cache field reads "hit", "miss" or
     * "pending: " plus a reason.
     */
    public record Diagnostic(VoicePathSolver.Status status, VoicePath path, long revision, int expandedNodes,
                             long solveNanos, double speakerAlignment, double listenerAlignment, String cache) {}
    /**
     * Immutable copy of everything a solve needs, taken on the tick thread so the worker reads no
     * coordinator fields; its generation, lease and profile are compared again when the result
     * comes back.
     */
    private record Request(UUID speaker,
                           long generation,
                           long lease,
                           long revision,
                           Vec3 source,
                           Vec3 listener,
                           VoiceGeometrySnapshot geometry,
                           VoicePath previous,
                           AcousticListeningProfile profile,
                           long endpointsObservedNanos,
                           long geometryCapturedNanos) {}
    private record Completed(Request request, VoicePathSolver.Result result, long finishedNanos) {}
    private final VoicePathCache cache = new VoicePathCache();
    /**
     * Block geometry shared by all captures; drained changes are applied to it and reset empties
     * it.
     */
    private final VoiceGeometryCache sharedGeometry = new VoiceGeometryCache(256 * 1024);
    private final ExecutorService worker;
    private final Map<UUID, Diagnostic> diagnostics = new HashMap<>();
    /**
     * Speakers whose cached result must be recomputed, with a reason; fence stores "geometry", and
     * while a reason other than "movement" is present the cached result is not published.
     */
    private final Map<UUID, String> invalidation = new HashMap<>();
    /**
     * System.nanoTime of each speaker's last capture or solve, used to pick the speaker waiting
     * longest.
     */
    private final Map<UUID, Long> lastScheduled = new HashMap<>();
    /**
     * Capture padding grown after a solve reached the edge of its scene; removed once a solve
     * stays inside.
     */
    private final Map<UUID, Integer> paddingBySpeaker = new HashMap<>();
    private Set<UUID> currentSpeakers = Set.of();
    /**
     * Parameters published on the last tick, trimmed by fence so a geometry change withdraws
     * affected speakers at once.
     */
    private final Map<UUID, VoiceRenderParameters> acceptedPresentation = new HashMap<>();
    private final VoiceVisibilityChecks visibility = new VoiceVisibilityChecks();
    private final VoiceGeometryChanges dirtyGeometry = new VoiceGeometryChanges(
        POLICY.voiceDirtyCells(), POLICY.voiceDirtyChunks());
    /**
     * Speakers already fenced since dirty geometry was last fully drained; each gets only one new
     * lease per such window.
     */
    private final Set<UUID> fenced = new HashSet<>();
    /**
     * Per-speaker lease drawn from nextLease; a result whose lease no longer matches is not
     * accepted.
     */
    private final Map<UUID, Long> leases = new HashMap<>();
    private long nextLease;
    private ClientLevel level;
    private AcousticListeningProfile profile = AcousticListeningProfile.PARTICIPANT;
    /**
     * generation advances only on reset and tags requests and cache entries; revision advances on
     * every fence or reset and stamps finished scenes.
     */
    private long generation; private long revision;
    private VoiceSceneCapture capture; private UUID capturingSpeaker;
    private Vec3 capturedSource; private Vec3 capturedListener; private long captureStartedNanos;
    private Future<Completed> pending; private Request pendingRequest;
    private long captureNanos; private long cacheHits; private long cacheMisses;
    private long lastSolverFailureLog;
    /**
     * Builds the coordinator with its own single-thread executor on virtual threads, named with
     * the "veiled-voice-acoustics-" prefix and a counter starting at 0.
     */
    public VoiceRenderCoordinator(VoiceSpatialState state, VoiceSpatialSettings settings) {
        this(state, settings, Executors.newSingleThreadExecutor(Thread.ofVirtual()
            .name("veiled-voice-acoustics-", 0).factory()));
    }

    /**
     * Accepts any executor; every solve is submitted to it and close shuts it down.
     */
    VoiceRenderCoordinator(VoiceSpatialState state, VoiceSpatialSettings settings, ExecutorService worker) {
        this.state = state; this.settings = settings;
        this.worker = worker;
    }
    /**
     * Called once per client tick; listener position and facing come from the voice chat camera
     * state, not the player entity.
     */
    public void tick(Minecraft client, Set<UUID> speakers, boolean enabled) {
        var requestedProfile = ClientVoiceListeningState.profile();
        var currentProfile = requestedProfile == null ? AcousticListeningProfile.PARTICIPANT : requestedProfile;
        // A changed listening profile or level invalidates every cached path, so both trigger a
        // full reset before anything else runs.
        if (profile != currentProfile) { reset(); profile = currentProfile; }
        if (level != client.level) { reset(); level = client.level; }
        // With no world, no local player or voice disabled, a reset happens only if something is
        // still held, and the published state is cleared.
        if (level == null || client.player == null || !enabled) {
            if (pending != null || capture != null || !diagnostics.isEmpty() || !acceptedPresentation.isEmpty()
                    || !currentSpeakers.isEmpty()) reset();
            state.clear(); return;
        }
        var active = new HashMap<UUID, Player>();
        // Speakers not loaded in this level, and the local player, are dropped before
        // reconciliation.
        for (var id : speakers) {
            var player = level.getPlayerByUUID(id);
            if (player != null && player != client.player) active.put(id, player);
        }
        reconcileSpeakers(active.keySet());
        // geometryReady is true only when every queued change was applied within this tick's
        // budget; visibility checks, captures and new solves wait until then.
        var geometryReady = dirtyGeometry.drain(new WorkSlice(POLICY.voiceInvalidationUnits(),
            POLICY.voiceInvalidationNanos(), System::nanoTime), sharedGeometry);
        if (geometryReady) fenced.clear();
        acceptCompleted();
        var camera = ClientManager.getCameraState();
        var listener = camera.position();
        var rightForward = camera.forward();
        // The camera's forward vector is copied into a Minecraft Vec3 for the directionality
        // helpers.
        var cameraForward = new Vec3(rightForward.x(), rightForward.y(), rightForward.z());
        var endpointsObserved = System.nanoTime();
        var published = new HashMap<UUID, VoiceRenderParameters>();
        var needingWork = new HashMap<UUID, Vec3>();
        // Sorted UUID order keeps observation and publishing order the same from tick to tick.
        var ordered = currentSpeakers.stream().sorted().toList();
        var sources = new HashMap<UUID, Vec3>();
        for (var id : ordered) {
            var player = active.get(id);
            var source = player.getEyePosition();
            sources.put(id, source);
            // Portal-panel profiles skip the direct line-of-sight test and always go through the
            // path cache or solver.
            if (geometryReady && !profile.transmitsThroughPortalPanels()) {
                visibility.observe(id, source, listener, endpointsObserved, leases.get(id));
            }
        }
        if (geometryReady) {
            visibility.advance(new WorkSlice(POLICY.voiceVisibilityCells(),
                POLICY.voiceVisibilityNanos(), System::nanoTime), this::clearSegment);
        }
        for (var id : ordered) {
            var player = active.get(id);
            var source = sources.get(id);
            // A CLEAR line publishes full gain at the real eye position with route 0 and bypasses
            // the path cache; the observation time fills both timestamp fields.
            if (visibility.current(id, source, listener, leases.get(id))
                    == VoiceVisibilityChecks.Visibility.CLEAR) {
                var distance = source.distanceTo(listener);
                var directionalGain = VoiceDirectionality.combinedGain(
                    source, player.getLookAngle(), listener, cameraForward,
                    listener, source, settings.direction());
                var coordinatedNanos = visibility.observedNanos(id);
                published.put(id, new VoiceRenderParameters(source, distance, 1.0d,
                    directionalGain, leases.get(id), 0L, "direct", coordinatedNanos, coordinatedNanos));
                continue;
            }
            var cached = cache.get(id);
            var requestedPadding = paddingBySpeaker.getOrDefault(id, settings.capturePadding());
            // A cached result that hit the scene boundary counts as a miss while padding can still
            // grow, so a wider capture gets scheduled.
            var boundaryExpanded = cached != null && cached.result().boundaryReached()
                && requestedPadding < Math.max(settings.capturePadding(), settings.maximumSpan() / 2);
            // A hit needs the same generation, endpoints within the movement threshold, no pending
            // invalidation or boundary growth, and the cached route's end legs still clear from
            // the new endpoints.
            var matches = cached != null && cached.matches(generation, source, listener, settings.movementThreshold())
                && !invalidation.containsKey(id) && !boundaryExpanded
                && endpointsClear(cached, source, listener, profile);
            if (!matches) needingWork.put(id, source); else cacheHits++;
            // && binds tighter than ||: portal profiles publish only on a hit; otherwise a
            // same-generation cached result is still published while it recomputes, unless it was
            // invalidated for a reason other than movement.
            if (!matches && profile.transmitsThroughPortalPanels()
                    || cached == null || cached.worldGeneration() != generation
                    || invalidation.containsKey(id) && !invalidation.get(id).equals("movement")) continue;
            var result = cached.result(); var path = result.path();
            // An incomplete solve with no path is left out of this tick's published map.
            if (path == null && result.status() == VoicePathSolver.Status.INCOMPLETE) continue;
            var apparent = path == null || path.direct() ? source : path.apparentSource();
            var projection = path == null || path.direct() ? listener : path.firstWaypoint();
            // Only the two end legs are re-measured: a cached pathLength of 20 with old legs 5 and
            // 4 and new legs 6 and 3 gives 20 - 5 - 4 + 6 + 3 = 20, keeping the middle of the
            // route as cached.
            var distance = path == null || path.direct() ? source.distanceTo(listener)
                : path.pathLength() - cached.speaker().distanceTo(projection)
                    - cached.listener().distanceTo(path.points().get(path.points().size() - 2))
                    + source.distanceTo(projection)
                    + listener.distanceTo(path.points().get(path.points().size() - 2));
            var directionalGain = VoiceDirectionality.combinedGain(
                source, player.getLookAngle(), listener, cameraForward,
                projection, apparent, settings.direction());
            // A missing path uses the obstructed gain and route id -1, and the final flag is set
            // when there is no path or the route crosses panels.
            published.put(id, new VoiceRenderParameters(apparent, Math.max(0d, distance),
                path == null ? settings.obstructedGain() : path.transmissionGain(), directionalGain,
                cached.geometryRevision(), path == null ? -1 : path.routeId(),
                path == null ? "incomplete" : path.routeKey(), cached.endpointsObservedNanos(),
                cached.geometryCapturedNanos(), path == null || !path.crossedPanels().isEmpty()));
            if (settings.debug()) diagnostics.put(id, new Diagnostic(result.status(), path,
                cached.geometryRevision(), result.expandedNodes(), result.solveNanos(),
                VoiceDirectionality.alignment(player.getLookAngle(), projection.subtract(source)),
                VoiceDirectionality.alignment(cameraForward, apparent.subtract(listener)),
                matches ? "hit" : "pending: " + invalidation.getOrDefault(id, "movement")));
        }
        // Presentation is replaced wholesale, so speakers not published this tick drop out.
        acceptedPresentation.clear();
        acceptedPresentation.putAll(published);
        state.publish(published);
        // One speaker at most is scheduled per tick, and only while no capture or solve is in
        // flight.
        var next = leastRecentlyScheduled(needingWork.keySet(), lastScheduled);
        var nextSource = next == null ? null : needingWork.get(next);
        if (geometryReady && capture == null && pending == null && next != null) {
            var cached = cache.get(next);
            // A cached scene is solved again without recapture when it was not boundary-limited,
            // not invalidated, and both endpoints sit at least 2 blocks inside it; otherwise a
            // fresh capture starts with the speaker's current padding.
            if (cached != null && !cached.result().boundaryReached() && !invalidation.containsKey(next)
                    && interior(cached.scene(), nextSource) && interior(cached.scene(), listener)) {
                submit(next, nextSource, listener, cached.scene(), cached.result().path(),
                    endpointsObserved, cached.geometryCapturedNanos());
            } else {
                capture = new VoiceSceneCapture(nextSource, listener,
                    paddingBySpeaker.getOrDefault(next, settings.capturePadding()),
                    settings.maximumSpan(), sharedGeometry);
                capturingSpeaker = next; capturedSource = nextSource; capturedListener = listener; captureStartedNanos = endpointsObserved;
            }
            // Both reuse and fresh capture count as a cache miss and mark the speaker as just
            // scheduled.
            lastScheduled.put(next, System.nanoTime()); cacheMisses++;
        }
        // The capture advances only on ticks where every queued change was applied.
        if (geometryReady && capture != null) advanceCapture();
    }
    /**
     * Brings every per-speaker map in line with the present speakers; new ones get a fresh lease
     * from the shared counter, and a capture for a departed speaker is dropped.
     */
    void reconcileSpeakers(Set<UUID> speakers) {
        currentSpeakers = Set.copyOf(speakers);
        leases.keySet().retainAll(speakers);
        for (var id : speakers) leases.computeIfAbsent(id, ignored -> ++nextLease);
        if (capture != null && !speakers.contains(capturingSpeaker)) discardCapture();
        cache.retain(speakers);
        diagnostics.keySet().retainAll(speakers); invalidation.keySet().retainAll(speakers);
        lastScheduled.keySet().retainAll(speakers); paddingBySpeaker.keySet().retainAll(speakers);
        acceptedPresentation.keySet().retainAll(speakers);
        visibility.retain(speakers);
    }
    /**
     * Picks the oldest schedule time; never-scheduled speakers count as Long.MIN_VALUE and come
     * first, and ties break on the UUID string so the choice is repeatable. An empty set yields
     * null.
     */
    static UUID leastRecentlyScheduled(Set<UUID> candidates, Map<UUID, Long> scheduled) {
        return candidates.stream().min(Comparator
            .comparingLong((UUID id) -> scheduled.getOrDefault(id, Long.MIN_VALUE))
            .thenComparing(UUID::toString)).orElse(null);
    }
    /**
     * Both endpoints must be inside build height and in loaded chunks (x >> 4 and z >> 4 give
     * chunk coordinates), and a block-collider ray that ignores fluids must miss.
     */
    private boolean clearSegment(Vec3 from, Vec3 to) {
        var first = BlockPos.containing(from); var last = BlockPos.containing(to);
        return !level.isOutsideBuildHeight(first) && !level.isOutsideBuildHeight(last)
            && level.hasChunk(first.getX() >> 4, first.getZ() >> 4)
            && level.hasChunk(last.getX() >> 4, last.getZ() >> 4)
            && level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, CollisionContext.empty())).getType() == HitResult.Type.MISS;
    }
    /**
     * Tests only opposite corners of the 5x5x5 block cube around the position, requiring a 2-block
     * margin inside the scene.
     */
    private static boolean interior(VoiceGeometrySnapshot scene, Vec3 position) {
        var center = BlockPos.containing(position);
        return scene.contains(center.offset(-2, -2, -2)) && scene.contains(center.offset(2, 2, 2));
    }
    /**
     * Identical endpoints always pass and portal profiles otherwise fail; a null path passes, a
     * direct path needs a clear line between the new endpoints, and an indirect one needs clear
     * first and last legs, the last using the point just before the listener.
     */
    private static boolean endpointsClear(VoicePathCache.Entry entry, Vec3 speaker, Vec3 listener,
                                          AcousticListeningProfile profile) {
        if (entry.speaker().equals(speaker) && entry.listener().equals(listener)) return true;
        if (profile.transmitsThroughPortalPanels()) return false;
        var path = entry.result().path();
        if (path == null) return true;
        if (path.direct()) return AcousticVisibility.test(entry.scene(), speaker, listener)
            == AcousticVisibility.Visibility.CLEAR;
        return AcousticVisibility.test(entry.scene(), speaker, path.firstWaypoint())
            == AcousticVisibility.Visibility.CLEAR
            && AcousticVisibility.test(entry.scene(), path.points().get(path.points().size() - 2), listener)
            == AcousticVisibility.Visibility.CLEAR;
    }
    /**
     * Runs one budgeted slice of the current capture; diagnostics are recorded in finally so a
     * throwing capture still reports its cell count.
     */
    private void advanceCapture() {
        var started = System.nanoTime(); var beforeCaptured = capture.capturedCells();
        var diagnosticStart = ClientDiagnostics.start();
        boolean complete;
        try {
            complete = capture.capture(level, new WorkSlice(settings.captureCellsPerTick(),
                ClientPerformancePolicy.DEFAULT.voiceCaptureNanos(), System::nanoTime));
            captureNanos = System.nanoTime() - started;
        } finally {
            ClientDiagnostics.finish(DiagnosticStage.VOICE_CAPTURE,
                diagnosticStart, capture.capturedCells() - beforeCaptured);
        }
        // An unfinished capture resumes next tick; the previous path is read so it can seed route
        // hysteresis in the solver.
        if (!complete) return; var previous = cache.get(capturingSpeaker);
        var finalizeStart = ClientDiagnostics.start();
        VoiceGeometrySnapshot scene;
        // The finished snapshot is stamped with the current revision.
        try { scene = capture.finish(revision); }
        finally { ClientDiagnostics.finish(DiagnosticStage.VOICE_FINALIZE,
            finalizeStart, capture.capturedCells()); }
        captureNanos = System.nanoTime() - started;
        // Both timestamps are the capture start, when the endpoints were taken; the capture is
        // discarded after submission so the next speaker can be captured.
        submit(capturingSpeaker, capturedSource, capturedListener, scene,
            previous == null ? null : previous.result().path(),
            captureStartedNanos, captureStartedNanos); discardCapture();
    }
    /**
     * Stores the request as pending and queues one solve, replacing any earlier future, so callers
     * submit only while none is pending. Settings are read into locals on the calling thread, and
     * the worker records queue wait and execution time.
     */
    Future<?> submit(UUID speaker, Vec3 source, Vec3 listener, VoiceGeometrySnapshot geometry,
                     VoicePath previous, long endpointsObservedNanos, long geometryCapturedNanos) {
        var request = new Request(speaker, generation, leases.get(speaker), revision, source, listener,
            geometry, previous, profile, endpointsObservedNanos, geometryCapturedNanos); pendingRequest = request;
        var scheduledNanos = System.nanoTime();
        var maximumExpandedNodes = settings.maximumExpandedNodes();
        var hysteresis = settings.routeHysteresis();
        pending = worker.submit(() -> {
            var solveStarted = System.nanoTime();
            VoiceTelemetry.record(VoiceTelemetry.Interval.SOLVE_QUEUE, solveStarted - scheduledNanos);
            try {
                var result = new VoicePathSolver().solve(request.geometry(), request.source(), request.listener(),
                    maximumExpandedNodes, request.previous(), hysteresis, request.profile());
                return new Completed(request, result, System.nanoTime());
            } finally {
                VoiceTelemetry.record(VoiceTelemetry.Interval.SOLVE_EXECUTION, System.nanoTime() - solveStarted);
            }
        }); return pending;
    }
    /**
     * Applies a finished solve without blocking; called from tick and from reset.
     */
    void acceptCompleted() {
        if (pending == null || !pending.isDone()) return;
        try {
            var completed = pending.get(); var request = completed.request();
            VoiceTelemetry.record(VoiceTelemetry.Interval.SOLVE_APPLY,
                System.nanoTime() - completed.finishedNanos());
            // A result is cached only if no reset, profile change or fence has happened since
            // submission; the entry keeps the request's endpoints and scene for later reuse.
            if (request.generation() == generation && request.profile() == profile && owns(request)) {
                cache.put(request.speaker(), new VoicePathCache.Entry(generation, request.revision(),
                    request.source(), request.listener(), request.geometry(), completed.result(),
                    request.geometryCapturedNanos(), request.endpointsObservedNanos()));
                VoiceTelemetry.count(VoiceTelemetry.Decision.SOLVE_ACCEPTED, false);
                // Boundary hits grow padding by max(2, capturePadding) up to max(capturePadding,
                // maximumSpan / 2): with padding 8 and span 64 it goes 8, 16, 24, 32 and stays
                // there.
                if (completed.result().boundaryReached()) {
                    var padding = paddingBySpeaker.getOrDefault(request.speaker(), settings.capturePadding());
                    var maximum = Math.max(settings.capturePadding(), settings.maximumSpan() / 2);
                    paddingBySpeaker.put(request.speaker(), Math.min(maximum,
                        padding + Math.max(2, settings.capturePadding())));
                } else paddingBySpeaker.remove(request.speaker());
                invalidation.remove(request.speaker());
                if (settings.debug()) diagnostics.put(request.speaker(),
                    new Diagnostic(completed.result().status(), completed.result().path(), request.revision(),
                        completed.result().expandedNodes(), completed.result().solveNanos(), 0, 0, "miss"));
            } else if (request.generation() != generation || currentSpeakers.contains(request.speaker())) {
                // A speaker still present whose lease no longer matches was fenced by a geometry
                // change, so it counts as stale geometry; a departed speaker counts as absent.
                VoiceTelemetry.count(request.generation() != generation
                    ? VoiceTelemetry.Decision.SOLVE_STALE_GENERATION
                    : VoiceTelemetry.Decision.SOLVE_STALE_GEOMETRY, false);
            } else {
                VoiceTelemetry.count(VoiceTelemetry.Decision.SOLVE_ABSENT_SPEAKER, false);
            }
        } catch (InterruptedException exception) { Thread.currentThread().interrupt();
        } catch (ExecutionException exception) {
            VoiceTelemetry.count(VoiceTelemetry.Decision.SOLVE_FAILED, false);
            ClientDiagnostics.error(DiagnosticFailurePoint.VOICE_SOLVER, exception.getCause());
            // Clears the speaker's cache, invalidation and diagnostics only while the request
            // still owns the speaker, so a later tick treats it as a miss and schedules it again.
            if (pendingRequest != null && pendingRequest.generation() == generation
                    && owns(pendingRequest)) {
                cache.remove(pendingRequest.speaker());
                invalidation.remove(pendingRequest.speaker());
                diagnostics.remove(pendingRequest.speaker());
            }
            var now = System.nanoTime();
            // Warnings are limited to one per 30 seconds, measured with nanoTime.
            if (now - lastSolverFailureLog > 30_000_000_000L) {
                System.getLogger(VoiceRenderCoordinator.class.getName()).log(
                    System.Logger.Level.WARNING,
                    "Spatial voice calculation failed; using ordinary voice playback",
                    exception.getCause());
                lastSolverFailureLog = now;
            }
        }
        catch (CancellationException ignored) { VoiceTelemetry.count(VoiceTelemetry.Decision.SOLVE_CANCELLED, false); }
        // pending is cleared in every outcome, interruption included, so the next tick can
        // schedule again.
        pending = null; pendingRequest = null;
    }
    /**
     * Objects.equals lets a speaker whose lease was removed compare as not owned instead of
     * failing on null.
     */
    private boolean owns(Request request) {
        return Objects.equals(leases.get(request.speaker()), request.lease());
    }
    /**
     * Changes from any level other than the current one are ignored.
     */
    public void geometryChanged(ClientLevel world, BlockPos position) {
        if (world == level) geometryChanged(position);
    }
    /**
     * The callback fences only speakers whose capture, in-flight scene, cached scene or visibility
     * check touches the modified cells; when blockChanged returns true, every current speaker is
     * fenced.
     */
    void geometryChanged(BlockPos position) {
        if (dirtyGeometry.blockChanged(generation, position, modified -> fenceAffected(
            scene -> modified.stream().anyMatch(scene::contains),
            other -> modified.stream().anyMatch(other::contains),
            id -> modified.stream().anyMatch(cell -> visibility.contains(id, cell))))) {
            fence(currentSpeakers);
        }
    }
    /**
     * Same as block changes but per chunk, matching by chunk overlap.
     */
    public void chunksChanged(ClientLevel world, int chunkX, int chunkZ) {
        if (world != level) return;
        if (dirtyGeometry.chunkChanged(generation, chunkX, chunkZ,
            () -> fenceAffected(scene -> scene.overlapsChunk(chunkX, chunkZ),
                other -> other.overlapsChunk(chunkX, chunkZ),
                id -> visibility.overlapsChunk(id, chunkX, chunkZ)))) {
            fence(currentSpeakers);
        }
    }
    /**
     * The cached-scene and visibility tests are ORed, so either marks a speaker; the in-flight
     * request counts only while its lease is still current.
     */
    private void fenceAffected(Predicate<VoiceGeometrySnapshot> affectsScene,
                               Predicate<VoiceSceneCapture> affectsCapture,
                               Predicate<UUID> affectsVisibility) {
        var affected = new HashSet<UUID>();
        if (capture != null && affectsCapture.test(capture)) affected.add(capturingSpeaker);
        if (pendingRequest != null && owns(pendingRequest)
                && affectsScene.test(pendingRequest.geometry())) affected.add(pendingRequest.speaker());
        for (var id : currentSpeakers) {
            var cached = cache.get(id);
            if (cached != null && affectsScene.test(cached.scene()) || affectsVisibility.test(id)) {
                affected.add(id);
            }
        }
        fence(affected);
    }
    /**
     * Bumps revision once per call, then withdraws each speaker's published parameters, cache,
     * diagnostics and visibility state and marks it "geometry", so no old route is republished
     * until a new solve is accepted; the reduced presentation is published at once.
     */
    private void fence(Set<UUID> speakers) {
        if (speakers.isEmpty()) return;
        revision++;
        for (var id : speakers) {
            // A new lease makes any in-flight solve for this speaker stale.
            if (fenced.add(id)) leases.computeIfPresent(id, (ignored, lease) -> ++nextLease);
            acceptedPresentation.remove(id); diagnostics.remove(id); cache.remove(id);
            visibility.invalidate(id); invalidation.put(id, "geometry");
        }
        if (capture != null && speakers.contains(capturingSpeaker)) discardCapture();
        state.publish(acceptedPresentation);
    }
    /**
     * Clears only the capture and its speaker; the captured endpoints and start time are
     * overwritten when the next capture starts.
     */
    private void discardCapture() { capture = null; capturingSpeaker = null; }
    /**
     * Returns an immutable copy, so callers don't see later updates.
     */
    public Map<UUID, Diagnostic> diagnostics() { return Map.copyOf(diagnostics); }
    public long captureNanos() { return captureNanos; }
    public long cacheHits() { return cacheHits; }
    public long cacheMisses() { return cacheMisses; }
    /**
     * Generation advances first, so a result accepted here is counted as stale and discarded;
     * cancel(true) may interrupt the worker. Level is set to null so the next tick binds the
     * current one again.
     */
    public void reset() {
        generation++; revision++;
        if (pending != null) {
            if (pending.cancel(true)) VoiceTelemetry.count(VoiceTelemetry.Decision.SOLVE_CANCELLED, false);
            else acceptCompleted();
        }
        pending = null; pendingRequest = null; discardCapture();
        cache.clear(); sharedGeometry.clear(); diagnostics.clear(); invalidation.clear(); lastScheduled.clear();
        paddingBySpeaker.clear(); acceptedPresentation.clear();
        visibility.clear(); dirtyGeometry.reset(generation); leases.clear(); fenced.clear();
        state.clear(); level = null; currentSpeakers = Set.of();
    }
    /**
     * Resets all state before shutdownNow interrupts the worker thread.
     */
    @Override public void close() { reset(); worker.shutdownNow(); }
}
