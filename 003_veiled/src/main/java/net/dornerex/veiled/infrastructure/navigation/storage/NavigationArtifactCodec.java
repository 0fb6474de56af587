/*
 * Serializes a NavigationGraph to a gzip-compressed binary artifact followed by a 32-byte digest,
 * and decodes such artifacts back under size, count and work limits. encode writes a header, the
 * portal positions, the nodes and then one edge row per node through two size-limiting output
 * wrappers, then appends the digest of the compressed bytes. decode reads the same bytes twice.
 * preflight verifies the checksum and parses without building objects to compute a
 * NavigationShape, which sizes the admission reservations, and a second, materializing parse must
 * reproduce that shape exactly. Both passes share parse, so every validation rule is applied
 * before any memory for the graph is reserved.
 */
package net.dornerex.veiled.infrastructure.navigation.storage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import net.dornerex.veiled.infrastructure.navigation.graph.NavigationEdge;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationNode;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationNodeKind;
import net.dornerex.veiled.infrastructure.navigation.graph.PreparedNavigationGraph;
import net.dornerex.veiled.infrastructure.navigation.graph.TraversalType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class NavigationArtifactCodec {
    /**
     * First int of the inflated stream; hasCurrentHeader checks it together with FORMAT_VERSION.
     */
    private static final int MAGIC = 0x564E4731;
    public static final int FORMAT_VERSION = 3;
    public static final String SEMANTICS = "navigation-movement-v1";
    /**
     * Cap on the whole encoded artifact, meaning the compressed payload plus the 32-byte checksum;
     * encode enforces it by limiting the compressed stream to MAX_BYTES - 32.
     */
    public static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Cap on inflated bytes. encode uses it as the limit on uncompressed output, and it is the
     * largest inflatedBytes budget a DecodePolicy may allow.
     */
    private static final long MAX_DECODED_BYTES = 512L * 1024 * 1024;

    /**
     * Per-decode budgets that parse checks through addWithin: totals of nodes, edges, passage
     * points and portal references, a combined work counter, and the number of inflated bytes
     * read.
     */
    public record DecodePolicy(
            long nodes,
            long edges,
            long passagePoints,
            long portalReferences,
            long work,
            long inflatedBytes
    ) {
        /**
         * Rejects negative budgets and any inflated-byte budget above MAX_DECODED_BYTES, so a
         * policy can only tighten the codec's own inflate cap.
         */
        public DecodePolicy {
            if (nodes < 0 || edges < 0 || passagePoints < 0
                    || portalReferences < 0 || work < 0
                    || inflatedBytes < 0 || inflatedBytes > MAX_DECODED_BYTES) {
                throw new IllegalArgumentException("Invalid navigation decode policy");
            }
        }
    }

    /**
     * Default budgets; the edge budget equals the 12,000,000 total that parse also builds into its
     * per-row count limit.
     */
    public static final DecodePolicy DEFAULT_POLICY = new DecodePolicy(
            1_000_000L, 12_000_000L, 8_000_000L,
            8_000_000L, 16_000_000L,
            MAX_DECODED_BYTES
    );

    private NavigationArtifactCodec() {
    }

    /**
     * Lowercase hex of the digest over the whole array, computed with the same digest function
     * whose result encode appends as the checksum.
     */
    public static String hash(byte[] bytes) {
        return HexFormat.of().formatHex(NavigationBytes.digest(bytes, bytes.length));
    }

    /**
     * Fields are written in exactly the order parse reads them: header, portals, nodes, then one
     * edge row per node in adjacency order, so adjacency must hold one list per node. Passage and
     * portal-list sizes are written as single bytes; parse accepts 1 to 4 passage points and at
     * most 16 portal references per edge.
     */
    public static byte[] encode(NavigationGraph graph) throws IOException {
        EncodedOutput bytes = new EncodedOutput();
        // The compressed limit leaves room for the 32-byte checksum appended afterwards.
        try (DataOutputStream output = new DataOutputStream(limitedOutput(
                new GZIPOutputStream(limitedOutput(bytes, MAX_BYTES - 32L)), MAX_DECODED_BYTES))) {
            output.writeInt(MAGIC);
            output.writeInt(FORMAT_VERSION);
            output.writeLong(graph.revision());
            output.writeUTF(graph.movementProfile());
            output.writeInt(graph.portals().size());
            for (BlockPos portal : graph.portals()) {
                output.writeLong(portal.asLong());
            }

            output.writeInt(graph.nodes().size());
            for (NavigationNode node : graph.nodes()) {
                output.writeByte(node.kind().id());
                writePoint(output, node.position());
            }

            for (List<NavigationEdge> edges : graph.adjacency()) {
                output.writeInt(edges.size());
                for (NavigationEdge edge : edges) {
                    output.writeInt(edge.to());
                    output.writeByte(edge.traversal().id());
                    output.writeDouble(edge.cost());
                    output.writeByte(edge.passage().size());
                    for (Vec3 point : edge.passage()) {
                        writePoint(output, point);
                    }
                    output.writeByte(edge.portals().size());
                    for (Integer portal : edge.portals()) {
                        output.writeInt(portal);
                    }
                }
            }
        }
        // Runs only after the try block has closed the streams, because closing the
        // GZIPOutputStream writes the gzip trailer; the digest then covers exactly the finished
        // compressed bytes.
        bytes.appendChecksum();
        return bytes.toByteArray();
    }

    /**
     * Public entry that passes a no-op checkpoint, so cancellation then depends only on the
     * thread's interrupt flag.
     */
    public static LoadedNavigationArtifact decode(
            NavigationBytes encoded,
            boolean prepared,
            NavigationAdmission admission,
            DecodePolicy policy,
            Runnable evictOptional
    ) throws IOException {
        return decode(encoded, prepared, admission, policy, evictOptional, () -> {
        });
    }

    /**
     * Reservations are taken in a fixed order: a decoder slot for the whole call, then graph units
     * sized from preflight (plus index units when prepared), then temporary builder units for the
     * second parse. On success the graph reservation passes to the returned artifact. On any
     * failure the finally block closes it, and the scratch and decoder reservations close when
     * their try blocks exit.
     */
    static LoadedNavigationArtifact decode(
            NavigationBytes encoded,
            boolean prepared,
            NavigationAdmission admission,
            DecodePolicy policy,
            Runnable evictOptional,
            Runnable checkpoint
    ) throws IOException {
        try (NavigationAdmission.Reservation decoder = admission.reserve(
                NavigationAdmission.Kind.DECODER, 1L, null)) {
            NavigationShape shape = preflight(encoded, policy, checkpoint);
            NavigationAdmission.Reservation retained = admission.reserve(
                    NavigationAdmission.Kind.GRAPH,
                    shape.graphUnits() + (prepared ? shape.indexUnits() : 0L),
                    evictOptional
            );
            boolean transferred = false;
            try (NavigationAdmission.Reservation scratch = admission.reserveTemporary(
                    shape.builderUnits(prepared)
            )) {
                Parsed decoded = parse(encoded, policy, true, checkpoint);
                // A mismatch means the input differed between the two passes, so reservations
                // sized from the first pass cannot be relied on.
                if (!shape.equals(decoded.shape())) {
                    throw new InvalidNavigationArtifactException(
                            "Navigation shape changed during decode");
                }
                PreparedNavigationGraph indexes = prepared
                        ? PreparedNavigationGraph.build(decoded.graph()) : null;
                // Shrinks the graph reservation from the preflight index estimate to the units the
                // built indexes actually report.
                if (indexes != null) {
                    retained.reduceTo(shape.graphUnits()
                            + indexes.indexShape().units());
                }
                encoded.hash(checkpoint);
                checkInterrupted(checkpoint);
                LoadedNavigationArtifact lease = new LoadedNavigationArtifact(
                        decoded.graph(), indexes, shape, encoded,
                        admission, retained
                );
                // Set only once the lease owns retained, so the finally block does not close a
                // reservation that the caller now holds.
                transferred = true;
                return lease;
            } finally {
                if (!transferred) {
                    retained.close();
                }
            }
        }
    }

    /**
     * Copies the raw array into NavigationBytes under the server admission, decodes it without
     * indexes using DEFAULT_POLICY, and closes the copy before returning.
     */
    public static LoadedNavigationArtifact decode(byte[] bytes)
            throws IOException {
        try (NavigationBytes encoded = NavigationBytes.copyOf(
                bytes, NavigationAdmission.SERVER, null)) {
            return decode(encoded, false,
                    NavigationAdmission.SERVER,
                    DEFAULT_POLICY, null);
        }
    }

    public static NavigationShape preflight(
            NavigationBytes encoded,
            DecodePolicy policy
    ) throws IOException {
        return preflight(encoded, policy, () -> {
        });
    }

    /**
     * Checks the digest before inflating anything. It then runs parse without materializing, so
     * counts and bounds are checked but no graph objects are allocated.
     */
    private static NavigationShape preflight(
            NavigationBytes encoded,
            DecodePolicy policy,
            Runnable checkpoint
    ) throws IOException {
        checkInterrupted(checkpoint);
        if (!encoded.checksumMatches(checkpoint)) {
            throw new InvalidNavigationArtifactException(
                    "Navigation checksum mismatch");
        }
        return parse(encoded, policy, false, checkpoint).shape();
    }

    /**
     * Reads only the gzip header plus the first two ints; a truncated or non-gzip stream surfaces
     * as an IOException for the caller to handle.
     */
    static boolean hasCurrentHeader(InputStream compressed)
            throws IOException {
        try (DataInputStream input = new DataInputStream(
                new GZIPInputStream(compressed))) {
            return hasCurrentHeader(input);
        }
    }

    private static boolean hasCurrentHeader(DataInputStream input)
            throws IOException {
        // The && short-circuits, so the version int is read only when the magic matches.
        return input.readInt() == MAGIC
                && input.readInt() == FORMAT_VERSION;
    }

    private record Parsed(NavigationShape shape, NavigationGraph graph) {
    }

    /**
     * With materialize false, every value is still read and validated but nothing is stored, which
     * lets preflight and the full decode share identical rules. Count limits are up to 65,536
     * portals, 1,000,000 nodes, 256 edges per node, 1 to 4 passage points per edge and up to 16
     * portal references per edge.
     */
    private static Parsed parse(
            NavigationBytes encoded,
            DecodePolicy policy,
            boolean materialize,
            Runnable checkpoint
    ) throws IOException {
        try (InflatedInput limited = new InflatedInput(
                encoded, policy.inflatedBytes(), checkpoint);
             DataInputStream input = new DataInputStream(
                     new BufferedInputStream(limited))) {
            if (!hasCurrentHeader(input)) {
                throw new InvalidNavigationArtifactException(
                        "Unsupported navigation format");
            }
            long revision = input.readLong();
            String profile = input.readUTF();
            // Only this exact movement profile string is accepted; any other profile fails as an
            // invalid header.
            if (revision < 0 || !"standing-player-0.6x1.8-v5".equals(profile)) {
                throw new InvalidNavigationArtifactException(
                        "Invalid navigation graph header");
            }

            int portalCount = count(input.readInt(), 65_536);
            // Work charges 1 per portal, 2 per node, and 1 per edge, passage point and portal
            // reference. For 10 portals and 100 nodes with 300 edges, each having 2 points and 1
            // reference, it totals 10 + 200 + 300 + 600 + 300 = 1,410.
            long work = addWithin(0, portalCount, policy.work(),
                    "parse work");
            ArrayList<BlockPos> portals = materialize
                    ? new ArrayList<>(portalCount) : null;
            for (int i = 0; i < portalCount; i++) {
                // Checks for cancellation at i = 0, 256, 512 and so on, so the check is not paid
                // on every item.
                if ((i & 255) == 0) {
                    checkInterrupted(checkpoint);
                }
                long position = input.readLong();
                if (materialize) {
                    portals.add(BlockPos.of(position));
                }
            }

            int nodeCount = count(input.readInt(), 1_000_000);
            // Only checks the node budget; the result is discarded because the node total is
            // simply nodeCount.
            addWithin(0, nodeCount, policy.nodes(), "nodes");
            work = addWithin(work, (long) nodeCount * 2L,
                    policy.work(), "parse work");
            ArrayList<NavigationNode> nodes = materialize
                    ? new ArrayList<>(nodeCount) : null;
            for (int i = 0; i < nodeCount; i++) {
                if ((i & 255) == 0) {
                    checkInterrupted(checkpoint);
                }
                NavigationNodeKind kind = NavigationNodeKind.fromId(
                        input.readUnsignedByte());
                Vec3 point = readPoint(input, materialize);
                if (materialize) {
                    nodes.add(new NavigationNode(i, point, kind));
                }
            }

            ArrayList<List<NavigationEdge>> adjacency = materialize
                    ? new ArrayList<>(nodeCount) : null;
            long edgeTotal = 0;
            long pointTotal = 0;
            long referenceTotal = 0;
            long rows = 0;
            long portalLists = 0;
            for (int i = 0; i < nodeCount; i++) {
                // Checked once per node row, since each row may hold up to 256 edges.
                checkInterrupted(checkpoint);
                // A row may hold at most 256 edges, and never more than what remains of 12,000,000
                // edges in total; for example, after 11,999,900 edges the next row is limited to
                // 100.
                int edgeCount = count(input.readInt(), (int) Math.min(
                        256L,
                        12_000_000L - edgeTotal));
                edgeTotal = addWithin(edgeTotal, edgeCount, policy.edges(), "edges");
                work = addWithin(work, edgeCount, policy.work(), "parse work");
                if (edgeCount > 0) {
                    rows++;
                }
                ArrayList<NavigationEdge> edges = materialize && edgeCount != 0
                        ? new ArrayList<>(edgeCount) : null;
                for (int j = 0; j < edgeCount; j++) {
                    int to = input.readInt();
                    TraversalType traversal = TraversalType.fromId(input.readUnsignedByte());
                    double cost = input.readDouble();
                    // Targets must index an existing node, and costs must be finite and strictly
                    // positive; the source node is implicit as the row index i.
                    if (to < 0 || to >= nodeCount
                            || !Double.isFinite(cost) || cost <= 0) {
                        throw new InvalidNavigationArtifactException("Invalid navigation edge");
                    }
                    int points = count(input.readUnsignedByte(), 4);
                    if (points == 0) {
                        throw new InvalidNavigationArtifactException("Empty navigation passage");
                    }
                    pointTotal = addWithin(pointTotal, points, policy.passagePoints(), "passage points");
                    work = addWithin(work, points, policy.work(), "parse work");
                    ArrayList<Vec3> passage = materialize ? new ArrayList<>(points) : null;
                    for (int p = 0; p < points; p++) {
                        Vec3 point = readPoint(input, materialize);
                        if (materialize) {
                            passage.add(point);
                        }
                    }
                    // Portal references are indexes into the portal list read earlier, so each
                    // must be below portalCount.
                    int required = count(input.readUnsignedByte(), 16);
                    referenceTotal = addWithin(referenceTotal, required, policy.portalReferences(), "portal references");
                    work = addWithin(work, required, policy.work(), "parse work");
                    if (required > 0) {
                        portalLists++;
                    }
                    ArrayList<Integer> access = materialize && required > 0
                            ? new ArrayList<>(required) : null;
                    for (int p = 0; p < required; p++) {
                        int portal = input.readInt();
                        if (portal < 0 || portal >= portalCount) {
                            throw new InvalidNavigationArtifactException("Invalid navigation portal reference");
                        }
                        if (materialize) {
                            access.add(portal);
                        }
                    }
                    // Edges without portal requirements get List.of() instead of an allocated
                    // empty list, and so do empty rows below.
                    if (materialize) {
                        edges.add(new NavigationEdge(i, to, traversal, cost,
                                passage, access == null ? List.of() : access));
                    }
                }
                if (materialize) {
                    adjacency.add(edges == null ? List.of() : edges);
                }
            }
            // The stream must end exactly after the last row; any extra inflated byte rejects the
            // artifact.
            if (input.read() != -1) {
                throw new InvalidNavigationArtifactException("Trailing navigation data");
            }
            // The shape holds counts gathered the same way in either mode, plus the inflated bytes
            // consumed, so two passes over unchanged bytes produce equal shapes.
            NavigationShape shape = new NavigationShape(nodeCount,
                    edgeTotal, pointTotal, referenceTotal, portalCount,
                    nodeCount, rows, portalLists, limited.consumed);
            return new Parsed(shape, materialize ? new NavigationGraph(
                    revision, profile, nodes, adjacency, portals) : null);
        } catch (EOFException | UTFDataFormatException
                 | ZipException | IllegalArgumentException failure) {
            throw new InvalidNavigationArtifactException(
                    "Invalid navigation graph", failure);
        }
    }

    /**
     * The test is addition > limit - used rather than used + addition > limit, so it cannot
     * overflow. With used 5, addition 3 and limit 7, 3 > 2 throws, while addition 2 returns 7.
     */
    static long addWithin(
            long used, long addition,
            long limit, String field
    ) throws InvalidNavigationArtifactException {
        if (used < 0 || addition < 0 || used > limit
                || addition > limit - used) {
            throw new InvalidNavigationArtifactException("Navigation exceeds the supported " + field + " limit");
        }
        return used + addition;
    }

    private static int count(int count, int maximum)
            throws InvalidNavigationArtifactException {
        if (count < 0 || count > maximum) {
            throw new InvalidNavigationArtifactException("Invalid navigation count");
        }
        return count;
    }

    private static void writePoint(DataOutput output, Vec3 point) throws IOException {
        output.writeDouble(point.x);
        output.writeDouble(point.y);
        output.writeDouble(point.z);
    }

    /**
     * Bounds are enforced even when not materializing, so preflight also rejects out-of-range
     * points: x and z must be within 30,000,000 and y within 4,096 in absolute value.
     */
    private static Vec3 readPoint(DataInput input, boolean materialize)
            throws IOException {
        double x = input.readDouble();
        double y = input.readDouble();
        double z = input.readDouble();
        if (Math.abs(x) > 30_000_000 || Math.abs(y) > 4_096
                || Math.abs(z) > 30_000_000) {
            throw new InvalidNavigationArtifactException("Invalid navigation point");
        }
        return materialize ? new Vec3(x, y, z) : null;
    }

    /**
     * Runs the caller's checkpoint first, which may throw on its own, then turns a set interrupt
     * flag into InterruptedIOException without clearing the flag.
     */
    private static void checkInterrupted(Runnable checkpoint)
            throws InterruptedIOException {
        checkpoint.run();
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException(
                    "Navigation decode interrupted");
        }
    }

    /**
     * Counts the inflated bytes handed to the parser and fails once more than limit would be read;
     * consumed becomes part of the NavigationShape.
     */
    private static final class InflatedInput extends FilterInputStream {
        private final long limit;
        private long consumed;
        private final Runnable checkpoint;

        InflatedInput(
                NavigationBytes encoded,
                long limit,
                Runnable checkpoint
        ) throws IOException {
            super(new GZIPInputStream(encoded.payload()));
            this.checkpoint = checkpoint;
            this.limit = limit;
        }

        @Override
        public int read() throws IOException {
            checkInterrupted(checkpoint);
            int value = in.read();
            if (value != -1) {
                consumed = addWithin(consumed, 1, limit, "inflated bytes");
            }
            return value;
        }

        @Override
        public int read(byte[] target, int offset, int count)
                throws IOException {
            Objects.checkFromIndexSize(offset, count, target.length);
            if (count == 0) {
                return 0;
            }
            // At the limit, a bulk read falls back to read(). At end of stream that returns -1, so
            // an artifact of exactly limit bytes still decodes, while any further byte makes
            // addWithin throw.
            if (consumed == limit) {
                return read();
            }
            checkInterrupted(checkpoint);
            // Each request is clipped to the remaining budget, so a bulk read can never push
            // consumed past limit.
            int read = in.read(target, offset,
                    (int) Math.min(count, limit - consumed));
            if (read > 0) {
                consumed += read;
            }
            return read;
        }
    }
    /**
     * Gives access to the protected buffer, so the checksum is computed over the written bytes
     * without copying them.
     */
    private static final class EncodedOutput
            extends ByteArrayOutputStream {
        void appendChecksum() {
            writeBytes(NavigationBytes.digest(buf, count));
        }
    }

    /**
     * Counts the bytes passing through and throws once more than maximum have been written; encode
     * stacks two of these, one on compressed and one on uncompressed bytes.
     */
    private static OutputStream limitedOutput(OutputStream output,
                                              long maximum) {
        return new FilterOutputStream(output) {
            long written;

            @Override
            public void write(int value) throws IOException {
                if (++written > maximum) {
                    throw new IOException(
                            "Navigation artifact exceeds size limit");
                }
                out.write(value);
            }

            @Override
            public void write(byte[] bytes, int offset, int count)
                    throws IOException {
                // The count is raised before the check, so after a rejected write, written stays
                // above maximum and every later write also fails.
                written += count;
                if (written > maximum) {
                    throw new IOException(
                            "Navigation artifact exceeds size limit");
                }
                out.write(bytes, offset, count);
            }
        };
    }
}
