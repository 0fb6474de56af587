/*
 * Bundles a sealed acoustic grid with the night room index, room border positions, the portals
 * with a lookup by packed position, the published geometry, an optional navigation graph and two
 * requirement flags. All fields are final. Each with- or requiring- method returns a new instance
 * that shares the source's fields and changes one aspect. The public constructor seals the grid,
 * rejects two portals at one position and builds the published geometry. withRuntimeGeometry swaps
 * in another grid and portal list but keeps the source's published geometry.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.spatial.geometry.AcousticRoomId;
import net.minecraft.core.BlockPos;

public final class AcousticTopology {
    private final AcousticGrid grid;
    private final NightRoomIndex nightRooms;
    private final List<BlockPos> roomBorders;
    private final List<PortalDescriptor> portals;
    private final Map<Long, PortalDescriptor> portalsByPos;
    private final PublishedAcousticGeometry publishedGeometry;
    private final NavigationGraph navigation;
    private final boolean navigationRequired;
    private final boolean matchTemplateRequired;

    public AcousticTopology(
            final AcousticGrid grid,
            final NightRoomIndex nightRooms,
            final List<BlockPos> roomBorders,
            final List<PortalDescriptor> portals
    ) {
        this(grid, nightRooms, roomBorders, portals, () -> {});
    }

    AcousticTopology(
            final AcousticGrid grid,
            final NightRoomIndex nightRooms,
            final List<BlockPos> roomBorders,
            final List<PortalDescriptor> portals,
            final Runnable checkpoint
    ) {
        // Sealing the passed grid means set on it throws from now on, including for the caller.
        this.grid = Objects.requireNonNull(grid);
        grid.seal();
        this.nightRooms = Objects.requireNonNull(nightRooms);
        this.roomBorders = List.copyOf(roomBorders);
        this.portals = List.copyOf(portals);
        final var lookup =
                new HashMap<Long, PortalDescriptor>();
        for (final var portal : portals) {
            // The caller's hook runs once per portal and is also passed on to the published
            // geometry.
            checkpoint.run();
            // Portals are keyed by BlockPos.asLong. A second portal at the same position throws.
            if (lookup.putIfAbsent(portal.position().asLong(), portal)
                    != null) {
                throw new IllegalArgumentException(
                        "Duplicate acoustic portal at " + portal.position()
                );
            }
        }
        this.portalsByPos = Map.copyOf(lookup);
        this.publishedGeometry = new PublishedAcousticGeometry(
                grid, portals, true, checkpoint
        );
        // A freshly built topology has no navigation and neither requirement flag set.
        this.navigation = null;
        this.navigationRequired = false;
        this.matchTemplateRequired = false;
    }

    /**
     * Used by withNavigation and requiringNavigation. It shares every field but the navigation
     * graph and its flag.
     */
    private AcousticTopology(
            final AcousticTopology source,
            final NavigationGraph navigation,
            final boolean required
    ) {
        this.grid = source.grid;
        this.nightRooms = source.nightRooms;
        this.roomBorders = source.roomBorders;
        this.portals = source.portals;
        this.portalsByPos = source.portalsByPos;
        this.publishedGeometry = source.publishedGeometry;
        this.navigation = navigation;
        this.navigationRequired = required;
        this.matchTemplateRequired = source.matchTemplateRequired;
    }

    /**
     * Used by requiringMatchTemplate. It shares every field and only sets matchTemplateRequired.
     */
    private AcousticTopology(final AcousticTopology source) {
        this.grid = source.grid;
        this.nightRooms = source.nightRooms;
        this.roomBorders = source.roomBorders;
        this.portals = source.portals;
        this.portalsByPos = source.portalsByPos;
        this.publishedGeometry = source.publishedGeometry;
        this.navigation = source.navigation;
        this.navigationRequired = source.navigationRequired;
        this.matchTemplateRequired = true;
    }

    AcousticTopology withRuntimeGeometry(
            final AcousticGrid runtimeGrid,
            final List<PortalDescriptor> runtimePortals
    ) {
        return new AcousticTopology(this, runtimeGrid, runtimePortals);
    }

    /**
     * The runtime portal map uses put, so a duplicate position keeps the later portal instead of
     * throwing. The published geometry stays the one built from the source topology.
     */
    private AcousticTopology(
            final AcousticTopology source,
            final AcousticGrid runtimeGrid,
            final List<PortalDescriptor> runtimePortals
    ) {
        this.grid = runtimeGrid;
        // Sealing here locks the runtime grid against set, just as the public constructor does.
        this.grid.seal();
        this.nightRooms = source.nightRooms;
        this.roomBorders = source.roomBorders;
        this.portals = List.copyOf(runtimePortals);
        final var lookup =
                new HashMap<Long, PortalDescriptor>();
        portals.forEach(portal -> lookup.put(
                portal.position().asLong(), portal
        ));
        this.portalsByPos = Map.copyOf(lookup);
        this.publishedGeometry = source.publishedGeometry;
        this.navigation = source.navigation;
        this.navigationRequired = source.navigationRequired;
        this.matchTemplateRequired = source.matchTemplateRequired;
    }

    public AcousticTopology requiringMatchTemplate() {
        return new AcousticTopology(this);
    }

    public boolean requiresMatchTemplate() {
        return matchTemplateRequired;
    }

    public AcousticTopology withNavigation(
            final NavigationGraph navigation
    ) {
        // requireNonNull rejects a null graph, and the new instance is marked as requiring
        // navigation.
        return new AcousticTopology(
                this, Objects.requireNonNull(navigation), true
        );
    }

    AcousticTopology requiringNavigation() {
        // Keeps the current navigation, which may be null, but marks it as required.
        return new AcousticTopology(this, navigation, true);
    }

    public boolean requiresNavigation() {
        return navigationRequired;
    }

    public NavigationGraph navigation() {
        return navigation;
    }

    public AcousticCellType typeAt(final BlockPos pos) {
        return grid.typeAt(pos);
    }

    public AcousticGrid grid() {
        return grid;
    }

    public NightRoomIndex nightRooms() {
        return nightRooms;
    }

    public List<PortalDescriptor> portals() {
        return portals;
    }

    public PortalDescriptor portalAt(final BlockPos pos) {
        // Returns null when no portal sits at that position.
        return portalsByPos.get(pos.asLong());
    }

    public PublishedAcousticGeometry publishedGeometry() {
        return publishedGeometry;
    }

    public List<BlockPos> roomBorderPositions() {
        return this.roomBorders;
    }

    public AcousticRoomId locateRoom(
            final PositionRegion house
    ) {
        // Uses the block containing the region's x, y, z and asks the night room index for its
        // room.
        return nightRooms.roomAt(BlockPos.containing(
                house.x(), house.y(), house.z()
        ));
    }
}
