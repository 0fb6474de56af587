package net.dornerex.veiled.map.validation;

import net.minecraft.core.BlockPos;

/** The block a validation issue points at. */
public record IssueLocation(int x, int y, int z) {
    public static IssueLocation from(BlockPos pos) {
        return new IssueLocation(pos.getX(), pos.getY(), pos.getZ());
    }
}
