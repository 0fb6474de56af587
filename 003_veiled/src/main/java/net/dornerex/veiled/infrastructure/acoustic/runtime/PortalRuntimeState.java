/*
 * Live acoustic state of one portal: whether the block still matches its declared kind, which
 * faces it blocks, and the medium inside. read picks by kind: trapdoors use TrapdoorGeometry for
 * faces and medium, doors block the face of their current panel, and any other kind is fully open
 * or fully closed by its OPEN property.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.util.Objects;

import net.dornerex.veiled.infrastructure.acoustic.geometry.FaceMask;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalDescriptor;
import net.dornerex.veiled.infrastructure.acoustic.geometry.PortalKind;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public record PortalRuntimeState(boolean valid, FaceMask blockedFaces, AcousticMedium medium) {
    public PortalRuntimeState {
        Objects.requireNonNull(blockedFaces);
        Objects.requireNonNull(medium);
    }

    /**
     * Blocks all faces in air; used when the block no longer matches the portal kind, when a door
     * has no boundary plate, and by the tracker for unavailable chunks.
     */
    public static PortalRuntimeState invalid() {
        return new PortalRuntimeState(false, FaceMask.ALL, AcousticMedium.AIR);
    }

    public static PortalRuntimeState read(PortalDescriptor descriptor, BlockState state) {
        if (AcousticClassifier.portalKind(state) != descriptor.kind()) return invalid();
        if (descriptor.kind() == PortalKind.TRAPDOOR) {
            return new PortalRuntimeState(true, TrapdoorGeometry.blockedFaces(state), TrapdoorGeometry.medium(state));
        }
        if (descriptor.kind() == PortalKind.DOOR) {
            try {
                return new PortalRuntimeState(
                        true,
                        FaceMask.blocking(DoorGeometry.currentPanelFace(state)),
                        AcousticMedium.AIR);
            } catch (IllegalArgumentException malformed) {
                // A door shape DoorGeometry cannot read turns the portal invalid instead of
                // passing the exception to the caller.
                return invalid();
            }
        }
        // A block without an OPEN property counts as closed and blocks every face.
        boolean open = state.hasProperty(BlockStateProperties.OPEN)
                && state.getValue(BlockStateProperties.OPEN);
        return new PortalRuntimeState(true, open ? FaceMask.NONE : FaceMask.ALL, AcousticMedium.AIR);
    }
}
