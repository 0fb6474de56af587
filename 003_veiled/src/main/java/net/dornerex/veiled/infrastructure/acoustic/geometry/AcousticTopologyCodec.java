/*
 * Serialises an acoustic topology into one fixed-order binary stream and reads it back with
 * validation at every step. write emits a header (marker, version, two requirement flags, grid
 * bounds), the cell count and encoded cells, the count again with one room ID per cell, then
 * border positions and portal records. read consumes the same sections in the same order and
 * checks counts against the bounds, border and portal positions against cell types, and that every
 * portal cell has a descriptor. Parse failures are rethrown as InvalidAcousticArtifactException.
 * The checkpoint runnable is called at the start and every 4096 items of each long loop, so a
 * caller can observe or interrupt a long decode.
 */
package net.dornerex.veiled.infrastructure.acoustic.geometry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticMedium;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/** Persists exact acoustic cells plus semantics and reconstructs room records without rescanning the voxels. */
public final class AcousticTopologyCodec {
    /**
     * Written first by write; read rejects the stream when the leading UTF string differs.
     */
    private static final String MAGIC = "VEILED_ACOUSTICS";

    /**
     * read accepts exactly this value, so artifacts written with any other version must be rebuilt
     * rather than read.
     */
    public static final int FORMAT_VERSION = 10;
    public static final String SEMANTICS = "acoustic-topology-v1";
    /**
     * 64 × 1024 × 1024 = 67,108,864 cells, which caps the decoded byte array and the int room
     * array (four bytes per cell) allocated on read.
     */
    private static final int MAX_CELLS = 64 * 1024 * 1024;

    private AcousticTopologyCodec() {}

    /**
     * The section order here must match read exactly. The stream is flushed but not closed, so the
     * caller keeps ownership of output.
     */
    public static void write(OutputStream output, AcousticTopology topology) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(output));
        AcousticGrid grid = topology.grid();
        data.writeUTF(MAGIC);
        data.writeInt(FORMAT_VERSION);
        data.writeBoolean(topology.requiresNavigation());
        data.writeBoolean(topology.requiresMatchTemplate());
        data.writeInt(grid.minX());
        data.writeInt(grid.minY());
        data.writeInt(grid.minZ());
        data.writeInt(grid.sizeX());
        data.writeInt(grid.sizeY());
        data.writeInt(grid.sizeZ());
        // Written before the cells so read can compare it with sizeX × sizeY × sizeZ before
        // allocating.
        data.writeInt(grid.cellCount());
        grid.writeEncodedCells(data);
        // Repeated as the room-array length, because writeRooms emits one int per cell in grid
        // index order.
        data.writeInt(grid.cellCount());
        topology.nightRooms().writeRooms(data);
        data.writeInt(topology.roomBorderPositions().size());
        for (BlockPos border : topology.roomBorderPositions()) {
            data.writeLong(border.asLong());
        }
        data.writeInt(topology.portals().size());
        for (PortalDescriptor portal : topology.portals()) {
            data.writeLong(portal.position().asLong());
            // Enums are stored by name and read back with valueOf, so renaming a constant makes
            // older artifacts fail to decode.
            data.writeUTF(portal.kind().name());
            data.writeUTF(portal.referenceFace().name());
            data.writeUTF(portal.medium().name());
            // A missing door half or closed panel face is stored as an empty string, which read
            // maps back to null.
            data.writeUTF(portal.doorHalf() == null ? "" : portal.doorHalf().name());
            data.writeUTF(portal.classification().name());
            data.writeUTF(portal.closedPanelFace() == null ? "" : portal.closedPanelFace().name());
        }
        data.flush();
    }

    /**
     * Uses a no-op checkpoint.
     */
    public static AcousticTopology read(InputStream input) throws IOException {
        return read(input, () -> {});
    }

    public static AcousticTopology read(InputStream input, Runnable checkpoint) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(input));
        try {
            checkpoint.run();
            if (!MAGIC.equals(data.readUTF())) {
                throw new InvalidAcousticArtifactException("Incorrect acoustic artifact magic");
            }
            int version = data.readInt();
            if (version != FORMAT_VERSION) {
                throw new InvalidAcousticArtifactException(
                        "Unsupported acoustic artifact version. Reopen and publish the map "
                                + "to rebuild its acoustics.");
            }
            boolean navigationRequired = data.readBoolean();
            boolean matchTemplateRequired = data.readBoolean();
            int minX = data.readInt();
            int minY = data.readInt();
            int minZ = data.readInt();
            int sizeX = data.readInt();
            int sizeY = data.readInt();
            int sizeZ = data.readInt();
            // Non-positive sizes are rejected before multiplying, so the product below cannot be
            // zero or negative from sign tricks.
            if (sizeX <= 0 || sizeY <= 0 || sizeZ <= 0) {
                throw new InvalidAcousticArtifactException("Invalid acoustic bounds");
            }
            // multiplyExact throws ArithmeticException on overflow, which the catch below wraps;
            // for example 2048 × 2048 × 1024 = 2^32 overflows an int.
            int count = Math.multiplyExact(Math.multiplyExact(sizeX, sizeY), sizeZ);
            // For example 1024 × 256 × 256 equals the cap exactly and passes, while one more layer
            // on any axis fails.
            if (count > MAX_CELLS) {
                throw new InvalidAcousticArtifactException("Acoustic artifact exceeds maximum decoded cell count");
            }

            if (data.readInt() != count) {
                throw new InvalidAcousticArtifactException("Acoustic cell count mismatch");
            }

            // readNBytes returns a shorter array at end of stream instead of throwing, hence the
            // explicit length check.
            byte[] cells = data.readNBytes(count);
            if (cells.length != count) {
                throw new EOFException("Truncated acoustic cells");
            }

            // The grid must exist before borders and portals are read, since each of their
            // positions is checked against its cell type.
            AcousticGrid grid = AcousticGrid.fromOwnedValidated(minX, minY, minZ, sizeX, sizeY, sizeZ, cells,
                    checkpoint);
            if (data.readInt() != count) {
                throw new InvalidAcousticArtifactException("Acoustic room count mismatch");
            }

            // Room IDs are read raw here; their range is checked later by
            // NightRoomIndex.fromOwnedValidated.
            int[] rooms = new int[count];
            for (int i = 0; i < count; i++) {
                if ((i & 0xFFF) == 0) {
                    checkpoint.run();
                }
                rooms[i] = data.readInt();
            }
            // A border or portal count that is negative or larger than the cell count is rejected
            // before any list grows.
            int borderCount = readLength(data, count);
            ArrayList<BlockPos> borders = new ArrayList<>();
            for (int i = 0; i < borderCount; i++) {
                if ((i & 0xFFF) == 0) {
                    checkpoint.run();
                }
                BlockPos border = BlockPos.of(data.readLong());
                if (grid.typeAt(border) != AcousticCellType.ROOM_BORDER) {
                    throw new InvalidAcousticArtifactException("Invalid acoustic border");
                }
                borders.add(border);
            }
            int portalCount = readLength(data, count);
            ArrayList<PortalDescriptor> portals = new ArrayList<>();
            for (int i = 0; i < portalCount; i++) {
                if ((i & 0xFFF) == 0) {
                    checkpoint.run();
                }
                BlockPos pos = BlockPos.of(data.readLong());
                // valueOf throws IllegalArgumentException for an unknown name, which the catch
                // below turns into an artifact error.
                PortalKind kind = PortalKind.valueOf(data.readUTF());
                Direction face = Direction.valueOf(data.readUTF());
                AcousticMedium medium = AcousticMedium.valueOf(data.readUTF());
                String half = data.readUTF();
                PortalDescriptor.Classification classification =
                        PortalDescriptor.Classification.valueOf(data.readUTF());
                String physicalFaceName = data.readUTF();
                Direction physicalFace = physicalFaceName.isEmpty() ? null : Direction.valueOf(physicalFaceName);
                // A portal record is accepted only on a PORTAL cell.
                if (grid.typeAt(pos) != AcousticCellType.PORTAL) {
                    throw new InvalidAcousticArtifactException("Invalid acoustic portal");
                }
                portals.add(new PortalDescriptor(pos, kind, face, medium,
                        half.isEmpty() ? null : DoubleBlockHalf.valueOf(half), classification, physicalFace));
            }
            AcousticTopology topology = new AcousticTopology(grid,
                    NightRoomIndex.fromOwnedValidated(grid, rooms, checkpoint), borders, portals, checkpoint);
            // The reverse check of the portal loop: every PORTAL cell in the grid must have a
            // descriptor at its position.
            for (int i = 0; i < count; i++) {
                if ((i & 0xFFF) == 0) {
                    checkpoint.run();
                }
                if (grid.typeAt(i) == AcousticCellType.PORTAL
                        && topology.portalAt(new BlockPos(grid.xAt(i), grid.yAt(i), grid.zAt(i))) == null) {
                    throw new InvalidAcousticArtifactException("Missing acoustic portal geometry");
                }
            }
            topology.publishedGeometry().validateRooms(topology.nightRooms(), checkpoint);
            // Requirement flags are applied only after all geometry and rooms have been validated.
            if (navigationRequired) {
                topology = topology.requiringNavigation();
            }
            // read returns -1 only at end of stream, so any extra byte rejects the artifact.
            if (data.read() != -1) {
                throw new InvalidAcousticArtifactException("Trailing acoustic data");
            }

            return matchTemplateRequired ? topology.requiringMatchTemplate() : topology;
        } catch (EOFException | UTFDataFormatException | IllegalArgumentException | ArithmeticException failure) {
            throw new InvalidAcousticArtifactException("Invalid acoustic topology", failure);
        }
    }

    /**
     * Reads a count and accepts it only within 0 to maximum inclusive.
     */
    private static int readLength(DataInputStream data, int maximum) throws IOException {
        int length = data.readInt();
        if (length < 0 || length > maximum) {
            throw new InvalidAcousticArtifactException("Invalid acoustic array length");
        }
        return length;
    }
}
