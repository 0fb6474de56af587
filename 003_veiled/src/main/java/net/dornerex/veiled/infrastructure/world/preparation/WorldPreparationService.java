/*
 * Loads and holds the chunks that editors, lobbies and matches need, each under a chunk ticket
 * registered by this mod. Every load path ends in the five-argument loadChunks. That method must
 * run on the server thread, passes a sorted list of packed chunk positions to a ChunkLoadQueue
 * with maxOutstanding as its limit, and returns a handle whose lease gives the tickets back.
 * Ticket ownership is counted per level and chunk in ticketOwners, so overlapping preparations
 * share one ticket and only the last release removes it. The planning methods turn a MapDefinition
 * into sets of packed chunk positions, and initialize must register the ticket type before any
 * load.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceGauge;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.Bounds2D;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.validation.TerrainProbe;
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

public final class WorldPreparationService {
	/**
	 * Used for both adding and removing tickets, so a removal always matches the ticket that was
	 * added.
	 */
	private static final int PREPARATION_TICKET_RADIUS = 0;
	/**
	 * Static and set only by initialize; the load paths pass it straight to the chunk source.
	 */
	private static TicketType preparationTicket;

	/**
	 * For each level (compared by identity), maps a packed chunk position to the number of live
	 * owners of its preparation ticket. A chunk entry is dropped when its count reaches zero, and
	 * the level entry is dropped once it is empty.
	 */
	private final Map<ServerLevel, Map<Long, Integer>> ticketOwners = new IdentityHashMap<>();
	private final int maxOutstanding;

	public WorldPreparationService() {
		this(8);
	}

	public WorldPreparationService(int maxOutstanding) {
		// Accepts 1 to 1024; the no-argument constructor uses 8.
		if (maxOutstanding <= 0 || maxOutstanding > 1024) {
			throw new IllegalArgumentException("Invalid outstanding chunk limit");
		}

		this.maxOutstanding = maxOutstanding;
	}

	public static void initialize() {
		// Repeated calls return early, so the ticket type is registered only once.
		if (preparationTicket != null) {
			return;
		}

		preparationTicket = Registry.register(
			BuiltInRegistries.TICKET_TYPE,
			Veiled.id("world_preparation"),
			new TicketType(0L, 10)
		);
	}

	/**
	 * Works synchronously, unlike prepareNewEditorAsync. Example: origin x=-0.3, z=2.7 floors to
	 * block (-1, 2), and the result is centred at (-0.5, 2.5).
	 */
	public PositionRegion prepareNewEditor(ServerLevel level, PositionRegion preferredOrigin) {
		PositionRegion origin = preferredOrigin != null
			? preferredOrigin
			: new PositionRegion(0.5, 64.0D, 0.5, 0.0F, 0.0F, 1.5D);

		int blockX = Mth.floor(origin.x());
		int blockZ = Mth.floor(origin.z());

		// Forces the origin chunk to load so the heightmap read below sees real terrain rather
		// than an empty column.
		level.getChunk(SectionPos.blockToSectionCoord(blockX), SectionPos.blockToSectionCoord(blockZ));

		int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
		double safeY;

		if (surfaceY > level.getMinY()) {
			safeY = surfaceY;
		} else {
			safeY = origin.y();
		}

		// When the heightmap finds nothing above the world floor, a stone block is placed under
		// the origin so the player has something to stand on. Example: origin y=64 puts stone at
		// 63 and returns y=64.
		if (surfaceY <= level.getMinY()) {
			BlockPos floor = BlockPos.containing(blockX, origin.y() - 1.0D, blockZ);
			level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
			safeY = floor.getY() + 1;
		}

		return new PositionRegion(blockX + 0.5D, safeY, blockZ + 0.5D, origin.yaw(), origin.pitch(), origin.radius());
	}

	/**
	 * Only queues the single chunk holding the origin; it neither computes a safe height nor
	 * places blocks.
	 */
	public ChunkPreparationHandle prepareNewEditorAsync(ServerLevel level, PositionRegion origin) {
		PositionRegion actualOrigin = origin != null
			? origin
			: new PositionRegion(0.5, 64.0, 0.5, 0.0F, 0.0F, 1.5);
		return loadChunks(
			level,
			Set.of(ChunkPos.pack(
				SectionPos.blockToSectionCoord(Mth.floor(actualOrigin.x())),
				SectionPos.blockToSectionCoord(Mth.floor(actualOrigin.z()))
			))
		);
	}

	private ChunkPreparationHandle loadChunks(ServerLevel level, Set<Long> requiredChunks) {
		return loadChunks(level, requiredChunks, position -> level.getChunkSource().addTicketAndLoadWithRadius(
			preparationTicket,
			position,
			PREPARATION_TICKET_RADIUS
		));
	}

	/**
	 * Package-private so a request function can be passed in without the real chunk source.
	 * Sorting the packed longs gives a deterministic load order.
	 */
	ChunkPreparationHandle loadChunks(
		ServerLevel level,
		Set<Long> requiredChunks,
		Function<ChunkPos, CompletableFuture<?>> request
	) {
		return loadChunks(
			level,
			requiredChunks.stream().sorted().toList(),
			request
		);
	}

	private ChunkPreparationHandle loadChunks(
		ServerLevel level,
		List<Long> requiredChunks,
		Function<ChunkPos, CompletableFuture<?>> request
	) {
		return loadChunks(level, requiredChunks, request, packed -> {});
	}

	private ChunkPreparationHandle loadChunks(
		ServerLevel level,
		List<Long> requiredChunks,
		Function<ChunkPos, CompletableFuture<?>> request,
		LongConsumer onChunkReady
	) {
		return loadChunks(level, requiredChunks, request, onChunkReady, count -> {});
	}

	private ChunkPreparationHandle loadChunks(
		ServerLevel level,
		List<Long> requiredChunks,
		Function<ChunkPos, CompletableFuture<?>> request,
		LongConsumer onChunkReady,
		IntConsumer outstandingChanged
	) {
		// ticketOwners is a plain HashMap and the chunk source is used directly, so every ticket
		// change has to stay on the server thread.
		if (!level.getServer().isSameThread()) {
			throw new IllegalStateException("Chunk preparation requires server thread");
		}

		// Collects the chunks this call has taken ownership of, so that its lease releases exactly
		// those chunks and no others.
		Set<Long> added = new HashSet<>();
		AtomicInteger completed = new AtomicInteger();
		PreparedChunkLease lease = new PreparedChunkLease(
			level,
			added,
			PREPARATION_TICKET_RADIUS,
			packed -> releaseTicket(level, packed)
		);
		CompletableFuture<PreparedChunkLease> result = new CompletableFuture<>();
		long started = System.nanoTime();
		ChunkLoadQueue queue = new ChunkLoadQueue(
			requiredChunks,
			maxOutstanding,
			task -> level.getServer().schedule(new TickTask(level.getServer().getTickCount(), task)),
			packed -> {
				// Each acquired chunk raises its shared owner count by one, even if another
				// preparation already holds a ticket for it.
				ticketOwners.computeIfAbsent(level, ignored -> new HashMap<>()).merge(packed, 1, Integer::sum);
				added.add(packed);
			},
			packed -> {
				ChunkPos position = new ChunkPos(ChunkPos.getX(packed), ChunkPos.getZ(packed));
				return request.apply(position)
					.thenAccept(value -> {
						// A ChunkResult that reports failure becomes an exception, so the queue
						// future fails instead of counting the chunk as ready.
						if (value instanceof ChunkResult<?> chunkResult && !chunkResult.isSuccess()) {
							throw new IllegalStateException(
								"Could not prepare map chunk " + position + ": " + chunkResult.getError()
							);
						}
					});
			},
			completed::incrementAndGet,
			onChunkReady,
			outstandingChanged
		);

		// When the queue finishes, the gauge is reset to zero and the wall time is recorded. On
		// failure the lease is released before the result fails, and a cleanup error is attached
		// as suppressed so the original cause stays primary.
		queue.future().whenComplete((ignored, failure) -> {
			outstandingChanged.accept(0);
			PerformanceRegistry.shared.recordWall(
				PerformanceStage.CHUNK_PREPARE,
				System.nanoTime() - started
			);
			if (failure != null) {
				try {
					lease.release();
				} catch (RuntimeException cleanup) {
					failure.addSuppressed(cleanup);
				}
				result.completeExceptionally(failure);
				return;
			}

			result.complete(lease);
		});

		// Whatever makes the result fail, the queue is cancelled and the lease released on the
		// server executor.
		result.whenCompleteAsync((ignored, failure) -> {
			if (failure != null) {
				queue.cancel();
				lease.release();
			}
		}, level.getServer());

		// Pumping starts only after every callback above is attached, so no early completion is
		// missed.
		queue.pump();
		// The handle exposes the total chunk count and the shared completed counter, which
		// together give progress.
		return new ChunkPreparationHandle(requiredChunks.size(), completed, lease, result, queue::cancel);
	}

	/**
	 * Sums owner counts across chunks. Example: two preparations sharing one chunk plus one more
	 * chunk gives 3.
	 */
	int ticketOwnerCount(ServerLevel level) {
		return ticketOwners.getOrDefault(level, Map.of()).values().stream().mapToInt(Integer::intValue).sum();
	}

	// Drops one owner of the chunk's ticket; the ticket itself is removed once no owner remains.
	private void releaseTicket(ServerLevel level, long packed) {
		Map<Long, Integer> owners = ticketOwners.get(level);
		// Example: a count of 2 becomes 1 and the ticket stays; a count of 1 becomes 0, so the
		// ticket is removed.
		int remaining = owners.get(packed) - 1;
		if (remaining > 0) {
			owners.put(packed, remaining);
		} else {
			level.getChunkSource().removeTicketWithRadius(
				preparationTicket,
				new ChunkPos(ChunkPos.getX(packed), ChunkPos.getZ(packed)),
				PREPARATION_TICKET_RADIUS
			);
			owners.remove(packed);
		}
		if (owners.isEmpty()) {
			ticketOwners.remove(level);
		}
	}

	public ChunkPreparationHandle prepareAcousticAreaAsync(ServerLevel level, MapDefinition map) {
		return loadChunks(level, matchChunks(map));
	}

	public ChunkPreparationHandle prepareRequiredChunks(ServerLevel level, Set<Long> chunks) {
		return loadChunks(level, chunks);
	}

	/**
	 * required holds the validation chunks of the day spawn and of every location target. standing
	 * holds the standing chunks of the day spawn plus the chunk of each acoustic portal. The
	 * play-area set is built only when the supplier is invoked.
	 */
	LobbyChunkPlan planLobbyChunks(MapDefinition map, AcousticTopology acousticTopology) {
		Set<Long> required = new HashSet<>(TerrainProbe.validationChunks(map.daySpawn()));
		for (var location : map.spatial().locations()) {
			required.addAll(TerrainProbe.validationChunks(location.target()));
		}
		Set<Long> standing = new HashSet<>(TerrainProbe.standingChunks(map.daySpawn()));
		for (var portal : acousticTopology.portals()) {
			var p = portal.position();
			// Shifting right by 4 turns a block coordinate into its chunk coordinate, e.g. -1
			// becomes -1 and 31 becomes 1.
			standing.add(ChunkPos.pack(p.getX() >> 4, p.getZ() >> 4));
		}
		return new LobbyChunkPlan(required, standing, () -> {
			Set<Long> full = new HashSet<>();
			addPlayArea(full, map.playArea());
			return full;
		});
	}

	LobbyChunkPreparation prepareLobby(ServerLevel level, LobbyChunkPlan plan) {
		return prepareLobby(level, plan, position -> level.getChunkSource()
			.addTicketAndLoadWithRadius(preparationTicket, position, PREPARATION_TICKET_RADIUS));
	}

	LobbyChunkPreparation prepareLobby(
		ServerLevel level,
		LobbyChunkPlan plan,
		Function<ChunkPos, CompletableFuture<?>> request
	) {
		long started = System.nanoTime();
		// A random owner key keeps the gauge readings of concurrent lobby preparations apart.
		String metricOwner = UUID.randomUUID().toString();
		IntConsumer outstanding = count ->
			PerformanceRegistry.shared.gauge(PerformanceGauge.LOBBY_CHUNK_LOADS, metricOwner, count);
		var required = loadChunks(
			level,
			plan.beforeAdmission().stream().sorted().toList(),
			request,
			packed -> {},
			outstanding
		);
		// The background load starts only when the supplier is invoked, so its tickets are not
		// taken before then.
		return new LobbyChunkPreparation(plan, required, () -> loadChunks(
			level,
			plan.background().stream().sorted().toList(),
			request,
			packed -> {},
			outstanding
		), started);
	}

	public ChunkPreparationHandle prepareMatch(ServerLevel level, MapDefinition map) {
		MatchChunkPlan plan = planMatchChunks(map);
		return loadChunks(level, plan.ordered(), position -> level.getChunkSource().addTicketAndLoadWithRadius(
			preparationTicket,
			position,
			PREPARATION_TICKET_RADIUS
		));
	}

	public MatchChunkPreparation prepareMatchStaged(ServerLevel level, MapDefinition map) {
		return prepareMatchStaged(level, planMatchChunks(map), position ->
			level.getChunkSource().addTicketAndLoadWithRadius(preparationTicket, position, PREPARATION_TICKET_RADIUS));
	}

	MatchChunkPreparation prepareMatchStaged(
		ServerLevel level,
		MatchChunkPlan plan,
		Function<ChunkPos, CompletableFuture<?>> request
	) {
		// All three readiness timings are measured from this same start.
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
		// Each loaded chunk is reported to the tracker, which completes the initial, phase and
		// all-ready futures as their chunks arrive.
		ChunkPreparationHandle handle = loadChunks(level, plan.ordered(), request, tracker::completed);
		// Passing the failure to the tracker makes the readiness futures fail rather than stay
		// pending.
		handle.future().whenComplete((ignored, failure) -> {
			if (failure != null) {
				tracker.fail(failure);
			}
		});
		return new MatchChunkPreparation(tracker.readiness(), handle);
	}

	/**
	 * Splits the match chunks into three disjoint tiers: initial (day spawn and houses), phase
	 * (meeting seats, meeting area and execution positions not already initial), and background
	 * (everything else). A chunk that holds both a house and a seat lands only in initial.
	 */
	public MatchChunkPlan planMatchChunks(MapDefinition map) {
		Set<Long> initial = new HashSet<>();
		Set<Long> phase = new HashSet<>();
		add(initial, map.daySpawn());
		for (PlayerSlot slot : map.playerSlots()) {
			if (slot == null) { continue; }
			add(initial, slot.house());
			add(phase, slot.meetingSeat());
		}
		add(phase, map.meetingArea());
		for (PositionRegion position : map.executionPositions()) {
			add(phase, position);
		}
		phase.removeAll(initial);
		Set<Long> background = new HashSet<>(matchChunks(map));
		background.removeAll(initial);
		background.removeAll(phase);
		return new MatchChunkPlan(initial, phase, background);
	}

	public ChunkPreparationHandle preparePreviewAsync(ServerLevel level, MapDefinition map) {
		return prepareNewEditorAsync(level, map.daySpawn());
	}

	/**
	 * Combines the play-area chunks with the chunk of each point. Null slots and null regions are
	 * skipped, and the returned set is immutable.
	 */
	Set<Long> matchChunks(MapDefinition map) {
		Set<Long> chunks = new HashSet<>();
		addPlayArea(chunks, map.playArea());
		add(chunks, map.daySpawn());
		for (var location : map.spatial().locations()) {
			add(chunks, location.target());
		}
		add(chunks, map.meetingArea());
		for (PlayerSlot slot : map.playerSlots()) {
			if (slot == null) {
				continue;
			}
			add(chunks, slot.house());
			add(chunks, slot.meetingSeat());
		}
		for (PositionRegion region : map.executionPositions()) {
			add(chunks, region);
		}
		return Set.copyOf(chunks);
	}

	private static void add(Set<Long> chunks, PositionRegion region) {
		if (region == null) {
			return;
		}
		// Example: x=-0.5 floors to -1, which lies in chunk -1; x=31.9 floors to 31, which lies in
		// chunk 1.
		int x = SectionPos.blockToSectionCoord(Mth.floor(region.x()));
		int z = SectionPos.blockToSectionCoord(Mth.floor(region.z()));
		chunks.add(ChunkPos.pack(x, z));
	}

	private static void addPlayArea(Set<Long> chunks, PlayArea area) {
		if (area == null) { return; }
		Bounds2D bounds = area.bounds();
		// Scans the bounding box in chunk units but keeps only the chunks the area reports as
		// intersecting. Example: minX 0 and maxX 40 cover chunks 0 to 2.
		int minChunkX = SectionPos.blockToSectionCoord(Mth.floor(bounds.minX()));
		int maxChunkX = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxX()));
		int minChunkZ = SectionPos.blockToSectionCoord(Mth.floor(bounds.minZ()));
		int maxChunkZ = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxZ()));
		for (int x = minChunkX; x <= maxChunkX; x++) {
			for (int z = minChunkZ; z <= maxChunkZ; z++) {
				if (chunkIntersects(area, x, z)) { chunks.add(ChunkPos.pack(x, z)); }
			}
		}
	}

	/**
	 * A package-private static hook that only delegates to PlayArea.intersectsChunk.
	 */
	static boolean chunkIntersects(PlayArea area, int chunkX, int chunkZ) {
		return area.intersectsChunk(chunkX, chunkZ);
	}
}
