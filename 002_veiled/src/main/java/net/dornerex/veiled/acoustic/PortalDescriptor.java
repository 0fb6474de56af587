/*
 * Describes one portal block as captured from the map: its position, its kind, the face it faces
 * or blocks, its medium and, for doors, which half it is. capture reads these from a block state.
 * The shorter constructors default to no half and a BOUNDARY classification. The compact
 * constructor enforces the kind-specific rules, so an instance with an invalid combination cannot
 * be built.
 */
package net.dornerex.veiled.acoustic;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public record PortalDescriptor(BlockPos position, PortalKind kind, Direction referenceFace,
                               AcousticMedium medium, DoubleBlockHalf doorHalf,
                               PortalDescriptor.Classification classification) {
    public enum Classification { BOUNDARY, DECORATIVE }

    public PortalDescriptor(final BlockPos position, final PortalKind kind,
                            final Direction referenceFace, final AcousticMedium medium,
                            final DoubleBlockHalf doorHalf) {
        this(position, kind, referenceFace, medium, doorHalf, Classification.BOUNDARY);
    }

    public PortalDescriptor(final BlockPos position, final PortalKind kind,
                            final Direction referenceFace, final AcousticMedium medium) {
        this(position, kind, referenceFace, medium, null);
    }

    /**
     * position is made immutable so a mutable BlockPos passed in cannot later change the record;
     * doorHalf is the only component allowed to be null.
     */
    public PortalDescriptor {
        position = position.immutable();
        Objects.requireNonNull(kind);
        Objects.requireNonNull(referenceFace);
        Objects.requireNonNull(medium);
        Objects.requireNonNull(classification);
        if (doorHalf != null && kind != PortalKind.DOOR) {
            throw new IllegalArgumentException("Only doors have halves");
        }
        // Doors and gates must face horizontally and carry air; trapdoors are exempt from both
        // checks.
        if (kind != PortalKind.TRAPDOOR
                && (!referenceFace.getAxis().isHorizontal() || medium != AcousticMedium.AIR)) {
            throw new IllegalArgumentException("Doors and gates require a horizontal face and air medium");
        }
    }

    public boolean decorative() {
        return classification == Classification.DECORATIVE;
    }

    /**
     * Throws when the classifier does not recognise the state as a portal; doors take their half
     * from the state, so captured doors always have one.
     */
    public static PortalDescriptor capture(final BlockPos position, final BlockState state) {
        final var kind = AcousticClassifier.portalKind(state);
        if (kind == null) throw new IllegalArgumentException("Not an acoustic portal");
        return switch (kind) {
            case DOOR -> new PortalDescriptor(position, kind,
                    state.getValue(DoorBlock.FACING),
                    AcousticMedium.AIR, state.getValue(DoorBlock.HALF));
            case FENCE_GATE -> new PortalDescriptor(position, kind,
                    state.getValue(FenceGateBlock.FACING),
                    AcousticMedium.AIR);
            case TRAPDOOR -> new PortalDescriptor(position, kind,
                    TrapdoorGeometry.blockedFace(state), TrapdoorGeometry.medium(state));
        };
    }
}
