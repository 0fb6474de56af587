// Stand-in for Minecraft's Level (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One dimension: its block states (kept per chunk in maps), block entities and entities. Nothing
 * is generated: an unset position holds air.
 */
public class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;
    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Random random = new Random();

    public Level(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType.value(); }
    public boolean isClientSide() { return clientSide; }
    public Random getRandom() { return random; }
    public WorldBorder getWorldBorder() { return worldBorder; }

    /** The game time of the level's data; the stand-in client's level is sent none, so it stays 0. */
    public long getGameTime() { return 0; }

    /** The server running this level; none on a client. */
    public MinecraftServer getServer() { return null; }

    /** The registries of the side this level lives on. */
    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server == null ? RegistryAccess.of(List.of()) : server.registryAccess();
    }

    @Override public int getMinY() { return dimensionType().minY(); }
    @Override public int getHeight() { return dimensionType().height(); }

    public int getSectionsCount() {
        return Math.max(1, getHeight() >> 4);
    }

    public int getSectionIndex(int blockY) {
        return SectionPos.blockToSectionCoord(blockY) - SectionPos.blockToSectionCoord(getMinY());
    }

    /** The height just above the top block of the column that counts for the heightmap; the bottom if none does. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            boolean counts = type == Heightmap.Types.WORLD_SURFACE ? !state.isAir() : !state.getCollisionShape(this, pos).isEmpty();
            if (counts) return y + 1;
        }
        return getMinY();
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        synchronized (chunks) {
            return chunks.containsKey(ChunkPos.pack(chunkX, chunkZ));
        }
    }

    /** The chunk at the chunk coordinates, created empty (all air) if the level has none there yet. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        synchronized (chunks) {
            return chunks.computeIfAbsent(ChunkPos.pack(chunkX, chunkZ), ignored -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
        }
    }

    public int getLoadedChunksCount() {
        synchronized (chunks) {
            return chunks.size();
        }
    }

    /** Every chunk the level has. */
    protected List<LevelChunk> chunks() {
        synchronized (chunks) {
            return List.copyOf(chunks.values());
        }
    }

    /** The chunk if the level has it, without creating it. */
    public LevelChunk getChunkIfPresent(int chunkX, int chunkZ) {
        synchronized (chunks) {
            return chunks.get(ChunkPos.pack(chunkX, chunkZ));
        }
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = getChunkIfPresent(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Writes a block state; false when the position is outside the level or already held that state. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState previous = getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state, flags);
        if (previous == null) return false;
        if (previous.getBlock() != state.getBlock()) blockEntities.remove(pos.immutable());
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public boolean addFreshEntity(Entity entity) {
        synchronized (entities) {
            if (entities.contains(entity)) return false;
            entities.add(entity);
        }
        return true;
    }

    public void removeEntity(Entity entity) {
        synchronized (entities) {
            entities.remove(entity);
        }
    }

    public List<Entity> getAllEntities() {
        synchronized (entities) {
            return List.copyOf(entities);
        }
    }

    public Entity getEntity(int id) {
        for (Entity entity : getAllEntities()) if (entity.getId() == id) return entity;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    /** The players in this level. */
    public List<? extends Player> players() {
        return getAllEntities().stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getAllEntities().stream().filter(e -> e != except && e.getBoundingBox().intersects(box)).toList();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getAllEntities().stream().filter(type::isInstance).map(type::cast)
                .filter(e -> e.getBoundingBox().intersects(box) && filter.test(e)).toList();
    }

    /** Shapes of entities that others collide with; no stand-in entity is solid. */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return List.of();
    }

    /** Shows a particle; a level without viewers shows nothing. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
