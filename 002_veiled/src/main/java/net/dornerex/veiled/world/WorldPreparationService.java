/*
 * Requests chunk loads for maps on the server thread, attaching one shared preparation ticket to
 * each chunk. Ticket holders are reference-counted per level, so overlapping preparations remove a
 * ticket only when its last holder releases it. Every public entry point reaches the four-argument
 * loadChunks, which feeds an ordered list of packed chunk keys to a ChunkLoadQueue limited to
 * maxOutstanding requests. It returns a ChunkPreparationHandle whose future yields a
 * PreparedChunkLease, or fails after releasing the tickets taken so far. planMatchChunks splits a
 * map's chunks into initial, phase and background sets, so prepareMatchStaged can report readiness
 * in stages. initialize registers the ticket type used by every load.
 */
package net.dornerex.veiled.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.LongConsumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.map.CircularPlayArea;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.PlayerSlot;
import net.dornerex.veiled.map.PositionRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Loads the chunks used by a map and holds preparation tickets on them.
 */
public final class WorldPreparationService {
    /**
     * Used both when adding and when removing tickets, so each removal matches the ticket that was
     * added.
     */
    private static final int PREPARATION_TICKET_RADIUS = 0;
    /**
     * Registered once by initialize and shared by all instances.
     */
    private static TicketType preparationTicket;

    /**
     * Maps each level to a table of packed chunk key against the number of leases holding the
     * preparation ticket on that chunk. Levels are keyed by identity. Plain HashMaps are used, and
     * loadChunks requires the server thread before adding to them.
     */
    private final Map<ServerLevel, Map<Long, Integer>> ticketOwners =
            new IdentityHashMap<>();
    private final int maxOutstanding;

    public WorldPreparationService() {
        this(8);
    }

    public WorldPreparationService(int maxOutstandingRequests) {
        // Limits how many chunk requests are in flight at once. Values from 1 to 1024 are
        // accepted; the default is 8.
        if (maxOutstandingRequests <= 0 || maxOutstandingRequests > 1024) {
            throw new IllegalArgumentException("Invalid outstanding chunk limit");
        }
        this.maxOutstanding = maxOutstandingRequests;
    }

    /** Registers the one permanent preparation ticket; repeated initialization is safe. */
    public static void initialize() {
        // The null check makes every call after the first return without registering again.
        if (preparationTicket != null) {
            return;
        }
        preparationTicket = Registry.register(
                BuiltInRegistries.TICKET_TYPE,
                Veiled.id("world_preparation"),
                new TicketType(0L, 10)
        );
    }

    /** Synchronously loads the origin chunk and returns a standing position on its surface. */
    public PositionRegion prepareNewEditor(
            ServerLevel level,
            PositionRegion lobby
    ) {
        if (lobby == null) {
            // A null lobby falls back to the block column (0, 0) at y 64 with radius 1.5.
            lobby = new PositionRegion(0.5D, 64.0D, 0.5D, 0.0F, 0.0F, 1.5D);
        }
        int blockX = Mth.floor(lobby.x());
        int blockZ = Mth.floor(lobby.z());
        // Loads the chunk synchronously, so the heightmap read below reflects generated terrain.
        level.getChunk(
                SectionPos.blockToSectionCoord(blockX),
                SectionPos.blockToSectionCoord(blockZ)
        );
        int surfaceY = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                blockX, blockZ
        );
        // A surface at or below the level's minimum Y means the column holds nothing to stand on.
        // In that case the lobby Y is kept.
        double spawnY = surfaceY > level.getMinY()
                ? (double) surfaceY
                : lobby.y();
        if (surfaceY <= level.getMinY()) {
            // No surface in the column: place a stone block to stand on.
            BlockPos foundation = BlockPos.containing(blockX, lobby.y() - 1, blockZ);
            level.setBlockAndUpdate(foundation, Blocks.STONE.defaultBlockState());
            // The spawn sits on top of the placed stone. For a lobby y of 64.0, the stone goes at
            // 63 and the spawn at 64.
            spawnY = foundation.getY() + 1;
        }
        // Adding 0.5 puts the player at the centre of the block. Yaw, pitch and radius are carried
        // over from the lobby.
        return new PositionRegion(
                blockX + 0.5D,
                spawnY,
                blockZ + 0.5D,
                lobby.yaw(),
                lobby.pitch(),
                lobby.radius()
        );
    }

    public ChunkPreparationHandle prepareNewEditorAsync(
            ServerLevel level,
            PositionRegion lobby
    ) {
        if (lobby == null) {
            lobby = new PositionRegion(0.5D, 64.0D, 0.5D, 0.0F, 0.0F, 1.5D);
        }
        // Only the chunk holding the lobby column is requested. For example, x of -0.5 floors to
        // block -1, which is chunk -1.
        int cx = SectionPos.blockToSectionCoord(Mth.floor(lobby.x()));
        int cz = SectionPos.blockToSectionCoord(Mth.floor(lobby.z()));
        return loadChunks(level, Set.of(ChunkPos.pack(cx, cz)));
    }

    private ChunkPreparationHandle loadChunks(
            ServerLevel level,
            Set<Long> chunks
    ) {
        // Real requests add the preparation ticket with radius 0 and return the chunk source's
        // load future.
        return loadChunks(level, chunks,
                pos -> level.getChunkSource().addTicketAndLoadWithRadius(
                        preparationTicket, pos, PREPARATION_TICKET_RADIUS));
    }

    ChunkPreparationHandle loadChunks(
            ServerLevel level,
            Set<Long> chunks,
            Function<ChunkPos, CompletableFuture<?>> chunkRequest
    ) {
        // Sorting the packed longs gives the same set the same load order every time.
        return loadChunks(level, chunks.stream().sorted().toList(), chunkRequest);
    }

    private ChunkPreparationHandle loadChunks(
            ServerLevel level,
            List<Long> ordered,
            Function<ChunkPos, CompletableFuture<?>> chunkRequest
    ) {
        // A no-op per-chunk callback, for callers that do not track readiness chunk by chunk.
        return loadChunks(level, ordered, chunkRequest, ignored -> {
        });
    }

    private ChunkPreparationHandle loadChunks(
            ServerLevel level,
            List<Long> ordered,
            Function<ChunkPos, CompletableFuture<?>> chunkRequest,
            LongConsumer chunkReady
    ) {
        // ticketOwners and the chunk source are modified here, so calls from any other thread fail
        // fast.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException(
                    "Chunk preparation requires server thread"
            );
        }
        // Holds the chunks whose ticket this call has taken. The lease releases exactly these, so
        // a failure partway through drops only what was acquired.
        Set<Long> added = new HashSet<>();
        AtomicInteger completed = new AtomicInteger();
        PreparedChunkLease lease = new PreparedChunkLease(
                level, added, PREPARATION_TICKET_RADIUS,
                packed -> releaseTicket(level, packed)
        );
        CompletableFuture<PreparedChunkLease> future = new CompletableFuture<>();
        long started = System.nanoTime();
        ChunkLoadQueue queue = new ChunkLoadQueue(
                ordered, maxOutstanding,
                task -> level.getServer().schedule(new TickTask(
                        level.getServer().getTickCount(), task)),
                packed -> {
                    // Counts this lease as one more holder. A chunk already held by another
                    // preparation goes from 1 to 2, so its ticket survives until both have
                    // released.
                    ticketOwners.computeIfAbsent(
                            level, ignored -> new HashMap<>()
                    ).merge(packed, 1, Integer::sum);
                    added.add(packed);
                },
                packed -> {
                    var pos = new ChunkPos(
                            ChunkPos.getX(packed), ChunkPos.getZ(packed)
                    );
                    return chunkRequest.apply(pos).thenAccept(result -> {
                        // When the load future yields an unsuccessful ChunkResult, it is turned
                        // into an exception, which fails the whole preparation.
                        if (result instanceof ChunkResult<?> chunk
                                && !chunk.isSuccess()) {
                            throw new IllegalStateException(
                                    "Could not prepare map chunk "
                                            + pos + ": " + chunk.getError()
                            );
                        }
                    });
                },
                completed::incrementAndGet,
                chunkReady
        );
        // On queue failure, the tickets taken so far are released before the outer future fails,
        // leaving no stray holder counts.
        queue.future().whenComplete((__, failure) -> {
            PerformanceRegistry.shared.recordWall(
                    PerformanceStage.CHUNK_PREPARE,
                    System.nanoTime() - started
            );
            if (failure != null) {
                lease.release();
                future.completeExceptionally(failure);
            } else {
                future.complete(lease);
            }
        });
        // Handles a failure or cancellation of the returned future by its consumer: further
        // requests stop and tickets are released. This runs on the server executor.
        future.whenCompleteAsync((__, failure) -> {
            if (failure != null) {
                queue.cancel();
                lease.release();
            }
        }, level.getServer());
        // The first requests start only after both callbacks are attached, so even an immediate
        // failure goes through them.
        queue.pump();
        return new ChunkPreparationHandle(
                ordered.size(), completed, lease, future, queue::cancel
        );
    }

    /**
     * The sum of holder counts across a level's chunks. It is zero once every lease on that level
     * has released.
     */
    int ticketOwnerCount(ServerLevel level) {
        return ticketOwners.getOrDefault(level, Map.of()).values()
                .stream().mapToInt(Integer::intValue).sum();
    }

    private void releaseTicket(ServerLevel level, long packed) {
        Map<Long, Integer> owners = ticketOwners.get(level);
        // Removes this lease's hold. A count of 2 becomes 1 and the ticket stays; a count of 1
        // becomes 0 and the ticket is removed with the same radius it was added with.
        int updated = owners.get(packed) - 1;
        if (updated > 0) {
            owners.put(packed, updated);
        } else {
            owners.remove(packed);
            level.getChunkSource().removeTicketWithRadius(
                    preparationTicket,
                    new ChunkPos(ChunkPos.getX(packed), ChunkPos.getZ(packed)),
                    PREPARATION_TICKET_RADIUS
            );
        }
        // The empty per-level table is dropped so the identity map does not keep the level
        // reachable.
        if (owners.isEmpty()) {
            ticketOwners.remove(level);
        }
    }

    public ChunkPreparationHandle prepareAcousticAreaAsync(
            ServerLevel level,
            MapDefinition map
    ) {
        // Loads every chunk that matchChunks lists, as one unstaged batch.
        return loadChunks(level, matchChunks(map));
    }

    public ChunkPreparationHandle prepareRequiredChunks(
            ServerLevel level,
            Set<Long> preparationChunks
    ) {
        return loadChunks(level, preparationChunks);
    }

    public ChunkPreparationHandle prepareMatch(ServerLevel level, MapDefinition map) {
        // Loads the planned chunk set in the plan's own order, with no readiness tracking.
        return loadChunks(
                level,
                planMatchChunks(map).ordered(),
                pos -> level.getChunkSource().addTicketAndLoadWithRadius(
                        preparationTicket, pos, PREPARATION_TICKET_RADIUS
                )
        );
    }

    public MatchChunkPreparation prepareMatchStaged(
            ServerLevel level,
            MapDefinition map
    ) {
        return prepareMatchStaged(level, planMatchChunks(map),
                pos -> level.getChunkSource().addTicketAndLoadWithRadius(
                        preparationTicket, pos, PREPARATION_TICKET_RADIUS
                ));
    }

    MatchChunkPreparation prepareMatchStaged(
            ServerLevel level,
            MatchChunkPlan plan,
            Function<ChunkPos, CompletableFuture<?>> chunkRequest
    ) {
        // All three readiness wall times are measured from this one start.
        long started = System.nanoTime();
        ChunkReadinessTracker tracker = new ChunkReadinessTracker(plan);
        tracker.readiness().initialReady().whenComplete((ignored, failure) ->
                PerformanceRegistry.shared.recordWall(
                        PerformanceStage.CHUNK_INITIAL_READINESS,
                        System.nanoTime() - started
                ));
        tracker.readiness().phaseReady().whenComplete((ignored, failure) ->
                PerformanceRegistry.shared.recordWall(
                        PerformanceStage.CHUNK_PHASE_READINESS,
                        System.nanoTime() - started
                ));
        tracker.readiness().allReady().whenComplete((ignored, failure) ->
                PerformanceRegistry.shared.recordWall(
                        PerformanceStage.CHUNK_BACKGROUND_PREPARE,
                        System.nanoTime() - started
                ));
        // Each ready chunk key goes to the tracker, which drives the readiness futures timed
        // above.
        ChunkPreparationHandle handle = loadChunks(
                level, plan.ordered(), chunkRequest, tracker::completed
        );
        // A load failure is passed to the tracker, so its readiness futures can fail too.
        handle.future().whenComplete((ignored, failure) -> {
            if (failure != null) {
                tracker.fail(failure);
            }
        });
        return new MatchChunkPreparation(tracker.readiness(), handle);
    }

    /** Classifies the authored match chunks by the gameplay phase that first needs them. */
    public MatchChunkPlan planMatchChunks(MapDefinition map) {
        Set<Long> initial = new HashSet<>();
        Set<Long> phase = new HashSet<>();
        // The day spawn and each house are needed when the match starts.
        add(initial, map.daySpawn());
        for (PlayerSlot slot : map.playerSlots()) {
            if (slot == null) {
                continue;
            }
            add(initial, slot.house());
            // Meeting seats, the meeting area and execution positions are needed in a later phase.
            add(phase, slot.meetingSeat());
        }
        add(phase, map.meetingArea());
        for (PositionRegion execution : map.executionPositions()) {
            add(phase, execution);
        }
        // A chunk needed both at start and later counts only as initial. For example, a house and
        // a meeting seat in the same chunk keep that chunk out of phase.
        phase.removeAll(initial);
        // Background is everything else that matchChunks covers, such as play-area chunks with no
        // listed position.
        Set<Long> background = new HashSet<>(matchChunks(map));
        background.removeAll(initial);
        background.removeAll(phase);
        return new MatchChunkPlan(initial, phase, background);
    }

    /** Prepares the chunk holding the map's day spawn. */
    public ChunkPreparationHandle preparePreviewAsync(
            ServerLevel level,
            MapDefinition map
    ) {
        // A null day spawn falls back to the default lobby column used by prepareNewEditorAsync.
        return prepareNewEditorAsync(level, map.daySpawn());
    }

    /** Collects every startup and gameplay chunk required by the match template. */
    Set<Long> matchChunks(MapDefinition map) {
        Set<Long> chunks = new HashSet<>();
        addPlayArea(chunks, map.playArea());
        add(chunks, map.daySpawn());
        add(chunks, map.meetingArea());
        for (PlayerSlot slot : map.playerSlots()) {
            if (slot == null) {
                continue;
            }
            add(chunks, slot.house());
            add(chunks, slot.meetingSeat());
        }
        for (PositionRegion execution : map.executionPositions()) {
            add(chunks, execution);
        }
        // Returns an unmodifiable copy, which is why planMatchChunks copies it again before
        // removing entries.
        return Set.copyOf(chunks);
    }

    private static void add(
            Set<Long> chunks,
            PositionRegion region
    ) {
        if (region == null) {
            return;
        }
        // Block coordinates go to chunk coordinates by flooring and then shifting right by 4. For
        // example, x of 31.9 is block 31, which is chunk 1; x of -0.1 is block -1, which is chunk
        // -1.
        int cx = SectionPos.blockToSectionCoord(Mth.floor(region.x()));
        int cz = SectionPos.blockToSectionCoord(Mth.floor(region.z()));
        chunks.add(ChunkPos.pack(cx, cz));
    }

    private static void addPlayArea(
            Set<Long> chunks,
            CircularPlayArea playArea
    ) {
        if (playArea == null) {
            return;
        }
        // Finds the chunk bounding square of the circle. For example, centre 0 and radius 40 span
        // blocks -40 to 40, which are chunks -3 to 2.
        int minX = SectionPos.blockToSectionCoord(
                Mth.floor(playArea.centerX() - playArea.radius())
        );
        int maxX = SectionPos.blockToSectionCoord(
                Mth.floor(playArea.centerX() + playArea.radius())
        );
        int minZ = SectionPos.blockToSectionCoord(
                Mth.floor(playArea.centerZ() - playArea.radius())
        );
        int maxZ = SectionPos.blockToSectionCoord(
                Mth.floor(playArea.centerZ() + playArea.radius())
        );
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Chunks in the corners of the square may miss the circle; intersectsChunk leaves
                // them out.
                if (chunkIntersects(playArea, x, z)) {
                    chunks.add(ChunkPos.pack(x, z));
                }
            }
        }
    }

    static boolean chunkIntersects(
            CircularPlayArea playArea,
            int chunkX,
            int chunkZ
    ) {
        // Package-private static entry that delegates to the play area's own intersection test.
        return playArea.intersectsChunk(chunkX, chunkZ);
    }
}
