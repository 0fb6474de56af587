// Stand-in for Minecraft's BlockBehaviour (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What blocks do; the per-state questions are answered by the block with the state. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** A full block; air has no shape at all. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.air ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected FluidState getFluidState(BlockState state) {
        return FluidState.EMPTY;
    }

    protected boolean canBeReplaced(BlockState state) {
        return properties.replaceable;
    }

    /** How a block is built. */
    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean instabreak;
        boolean replaceable;
        boolean air;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        MapColor mapColor = MapColor.NONE;
        ResourceKey<Block> id;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties instabreak() {
            instabreak = true;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties air() {
            air = true;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> emission) {
            lightEmission = emission;
            return this;
        }

        public Properties mapColor(MapColor color) {
            mapColor = color;
            return this;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }
    }

    /** The questions asked of one block state. */
    public abstract static class BlockStateBase {
        private final Block owner;

        protected BlockStateBase(Block owner) {
            this.owner = owner;
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return tag.contains(owner); }
        public boolean isAir() { return owner.properties.air; }
        public boolean canOcclude() { return owner.properties.canOcclude; }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(asState()); }
        /**
         * Here any block that occludes and has collision counts as solid, whatever its shape;
         * Minecraft also requires its occlusion shape to be a full cube.
         */
        public boolean isSolidRender() { return owner.properties.canOcclude && owner.properties.hasCollision; }
        /**
         * Always false here, even for the 1.5-high fence gate; Minecraft returns true when a
         * state's collision shape reaches outside its cube.
         */
        public boolean hasLargeCollisionShape() { return false; }
        /**
         * Always false here; in Minecraft it is true for blocks that hold a block entity.
         */
        public boolean hasBlockEntity() { return false; }
        public boolean canBeReplaced() { return owner.canBeReplaced(asState()); }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            return owner.properties.mapColor;
        }

        /** Whether the face is a full square that can hold something up. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
            // Here one collision box alone must cover the whole face, so a face covered only by
            // several boxes together gives false; Minecraft tests the combined support shape of
            // the face.
            for (net.minecraft.world.phys.AABB box : getCollisionShape(level, pos).toAabbs()) {
                boolean full = switch (face.getAxis()) {
                    case X -> box.minY <= 0 && box.maxY >= 1 && box.minZ <= 0 && box.maxZ >= 1 && (face.getStepX() > 0 ? box.maxX >= 1 : box.minX <= 0);
                    case Y -> box.minX <= 0 && box.maxX >= 1 && box.minZ <= 0 && box.maxZ >= 1 && (face.getStepY() > 0 ? box.maxY >= 1 : box.minY <= 0);
                    case Z -> box.minX <= 0 && box.maxX >= 1 && box.minY <= 0 && box.maxY >= 1 && (face.getStepZ() > 0 ? box.maxZ >= 1 : box.minZ <= 0);
                };
                if (full) return true;
            }
            return false;
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return owner.getShape(asState(), level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }
    }
}
