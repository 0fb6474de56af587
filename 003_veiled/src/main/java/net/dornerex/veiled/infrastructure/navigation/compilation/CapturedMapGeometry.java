/*
 * Presents a map of captured 16-block section snapshots as a read-only BlockGetter. The
 * constructor copies the map and works out the vertical range once from the section keys. Each
 * block lookup then finds its section by shifting coordinates and hands the absolute position to
 * that section's stateAt. Fluids come from the block state, and no block entities are ever
 * returned.
 */
package net.dornerex.veiled.infrastructure.navigation.compilation;

import java.util.Map;
import java.util.Objects;

import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticSectionSnapshot;
import net.dornerex.veiled.map.model.MapDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Immutable block snapshot that navigation compiles from, shared with the acoustic capture.
 * Sections are keyed by SectionPos.asLong; a block outside every captured section reads as air,
 * and the height range spans the captured sections.
 */
public final class CapturedMapGeometry implements BlockGetter {
    private final MapDefinition definition;
    private final Map<Long, AcousticSectionSnapshot> sections;
    private final int minY;
    private final int height;

    public CapturedMapGeometry(MapDefinition definition, Map<Long, AcousticSectionSnapshot> sections) {
        this.definition = Objects.requireNonNull(definition);
        this.sections = Map.copyOf(sections);
        // Starting from the extreme ints lets the first key set both bounds. Each section covers
        // minBlockY up to minBlockY + 16, exclusive. With sections at section Y -4 and 2, lowest
        // becomes -64 and highest 48, so height is 112.
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (long key : this.sections.keySet()) {
            int sectionMinY = SectionPos.of(key).minBlockY();
            lowest = Math.min(lowest, sectionMinY);
            highest = Math.max(highest, sectionMinY + 16);
        }
        // With no sections, lowest and highest keep their extreme starting values, so an empty
        // snapshot reports minY 0 and height 0 instead.
        this.minY = this.sections.isEmpty() ? 0 : lowest;
        this.height = this.sections.isEmpty() ? 0 : highest - lowest;
    }

    public MapDefinition definition() {
        return definition;
    }

    public Map<Long, AcousticSectionSnapshot> sections() {
        return sections;
    }

    public BlockState getBlockState(BlockPos pos) {
        // Shifting right by 4 floors toward negative infinity, so x = -1 falls in section -1
        // rather than 0, as SectionPos keys expect.
        AcousticSectionSnapshot section = sections.get(
                SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
        return section == null ? Blocks.AIR.defaultBlockState() : section.stateAt(pos.getX(), pos.getY(), pos.getZ());
    }

    public FluidState getFluidState(BlockPos pos) {
        // Reading the fluid from the block state means a waterlogged block reports its water, and
        // uncaptured air reports an empty fluid.
        return getBlockState(pos).getFluidState();
    }

    /** A snapshot holds block states only. */
    public BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return height;
    }
}
