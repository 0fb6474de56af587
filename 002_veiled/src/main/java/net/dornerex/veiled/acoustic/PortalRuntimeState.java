/*
 * Snapshot of a portal's live block: whether it still matches its descriptor's kind, which faces
 * it blocks and what medium fills it. read falls back to the invalid state, with air and every
 * face blocked, when the block kind no longer matches.
 */
package net.dornerex.veiled.acoustic;

import java.util.Objects;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public record PortalRuntimeState(boolean valid, FaceMask blockedFaces, AcousticMedium medium) {
    public PortalRuntimeState {
        Objects.requireNonNull(blockedFaces);
        Objects.requireNonNull(medium);
    }

    public static PortalRuntimeState invalid() {
        return new PortalRuntimeState(false, FaceMask.ALL, AcousticMedium.AIR);
    }

    public static PortalRuntimeState read(final PortalDescriptor descriptor, final BlockState state) {
        if (AcousticClassifier.portalKind(state) != descriptor.kind()) return invalid();
        if (descriptor.kind() == PortalKind.TRAPDOOR) {
            return new PortalRuntimeState(true, TrapdoorGeometry.blockedFaces(state),
                    TrapdoorGeometry.medium(state));
        }
        // Doors and gates are all-or-nothing: an open block passes every face, while a closed
        // block or one without an OPEN property blocks them all.
        final boolean open = state.hasProperty(BlockStateProperties.OPEN)
                && state.getValue(BlockStateProperties.OPEN);
        return new PortalRuntimeState(true, open ? FaceMask.NONE : FaceMask.ALL, AcousticMedium.AIR);
    }
}
