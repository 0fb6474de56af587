/*
 * Immutable record of one portal cell: its kind, the face it blocks or opens on, its medium, its
 * door half, its boundary or decorative class, and, for doors only, the closed panel face.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.util.Objects;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticClassifier;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMedium;
import net.dornerex.veiled.infrastructure.acoustic.runtime.DoorGeometry;
import net.dornerex.veiled.infrastructure.acoustic.runtime.TrapdoorGeometry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public record PortalDescriptor(BlockPos position, PortalKind kind, Direction referenceFace,
                               AcousticMedium medium, DoubleBlockHalf doorHalf,
                               PortalDescriptor.Classification classification, Direction closedPanelFace) {
    public enum Classification {
        BOUNDARY, DECORATIVE
    }

    public PortalDescriptor(BlockPos position, PortalKind kind, Direction referenceFace,
                            AcousticMedium medium, DoubleBlockHalf doorHalf) {
        // The short constructors default to BOUNDARY and, for doors, use the reference face as the
        // closed panel face.
        this(position, kind, referenceFace, medium, doorHalf, Classification.BOUNDARY,
                kind == PortalKind.DOOR ? referenceFace : null);
    }

    public PortalDescriptor(BlockPos position, PortalKind kind, Direction referenceFace,
                            AcousticMedium medium, DoubleBlockHalf doorHalf, Classification classification) {
        this(position, kind, referenceFace, medium, doorHalf, classification,
                kind == PortalKind.DOOR ? referenceFace : null);
    }

    public PortalDescriptor(BlockPos position, PortalKind kind, Direction referenceFace, AcousticMedium medium) {
        // No door half is given here, so this form suits gates and trapdoors.
        this(position, kind, referenceFace, medium, null);
    }

    /**
     * Rules per kind: doors need a horizontal closed panel face and others must have none; only
     * doors carry a half; doors and gates need a horizontal face and AIR, while trapdoors may face
     * any way and carry any medium.
     */
    public PortalDescriptor {
        // BlockPos may be mutable, so the stored position is detached from the caller's.
        position = position.immutable();
        Objects.requireNonNull(kind);
        Objects.requireNonNull(referenceFace);
        Objects.requireNonNull(medium);
        Objects.requireNonNull(classification);
        if (kind == PortalKind.DOOR) {
            Objects.requireNonNull(closedPanelFace, "Door requires a closed panel face");
            if (!closedPanelFace.getAxis().isHorizontal())
                throw new IllegalArgumentException("Door panel must be horizontal");
        } else if (closedPanelFace != null)
            throw new IllegalArgumentException("Only doors have a closed panel face");
        if (doorHalf != null && kind != PortalKind.DOOR)
            throw new IllegalArgumentException("Only doors have halves");
        if (kind != PortalKind.TRAPDOOR && (!referenceFace.getAxis().isHorizontal() || medium != AcousticMedium.AIR))
            throw new IllegalArgumentException("Doors and gates require a horizontal face and air medium");
    }

    public boolean decorative() {
        return classification == Classification.DECORATIVE;
    }

    public static PortalDescriptor capture(BlockPos position, BlockState state) {
        PortalKind kind = AcousticClassifier.portalKind(state);
        if (kind == null) throw new IllegalArgumentException("Not an acoustic portal");
        return switch (kind) {
            // The door's FACING becomes the reference face, which resolve may later replace, while
            // the closed panel face is taken separately from the block state.
            case DOOR -> new PortalDescriptor(position, kind, state.getValue(DoorBlock.FACING),
                    AcousticMedium.AIR, state.getValue(DoorBlock.HALF),
                    Classification.BOUNDARY, DoorGeometry.closedPanelFace(state));
            case FENCE_GATE -> new PortalDescriptor(position, kind, state.getValue(FenceGateBlock.FACING),
                    AcousticMedium.AIR);
            // A trapdoor's reference face is the face it blocks, and its medium comes from its
            // state.
            case TRAPDOOR -> new PortalDescriptor(position, kind, TrapdoorGeometry.blockedFace(state),
                    TrapdoorGeometry.medium(state));
        };
    }
}
