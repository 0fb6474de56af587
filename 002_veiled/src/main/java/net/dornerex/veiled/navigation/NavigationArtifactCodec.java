/*
 * Serialises a NavigationGraph to a gzip-compressed binary artifact and reads it back, with a
 * SHA-256 digest of the compressed bytes as a trailer. encode writes a magic number and version,
 * the revision, the movement profile, portal positions, nodes, and then each node's outgoing edges
 * in node order. decode checks the length and digest first, then reads the same layout, bounding
 * every count and the total inflated size. Compressed output is capped so that payload plus
 * trailer fit in MAX_BYTES, and uncompressed data is capped at 512 MiB on both sides.
 */
package net.dornerex.veiled.navigation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class NavigationArtifactCodec {
  /**
   * Upper bound in bytes on a whole artifact, trailer included.
   */
  public static final int MAX_BYTES = 64 * 1024 * 1024;
  private static final int MAGIC = 0x564E4731;
  private static final int VERSION = 2;
  private static final long MAX_DECODED_BYTES = 512L * 1024L * 1024L;

  private NavigationArtifactCodec() {
  }

  public static String hash(byte[] payload) {
    try {
      // The hex string of the digest; every Java platform must provide SHA-256, so the checked
      // exception is rethrown unchecked.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(payload));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  public static byte[] encode(NavigationGraph graph) throws IOException {
    var bytes = new ByteArrayOutputStream();

    // The inner limit counts compressed bytes and leaves 32 bytes for the trailer; the outer limit
    // counts raw bytes before compression, so an oversized graph fails while writing.
    try (var output = new DataOutputStream(limitedOutput(new GZIPOutputStream(limitedOutput(bytes, MAX_BYTES - 32L)), MAX_DECODED_BYTES))) {
      output.writeInt(MAGIC);
      output.writeInt(VERSION);
      output.writeLong(graph.revision());
      output.writeUTF(graph.movementProfile());
      output.writeInt(graph.portals().size());

      for (var portal : graph.portals()) {
        output.writeLong(portal.asLong());
      }

      output.writeInt(graph.nodes().size());

      for (var node : graph.nodes()) {
        output.writeByte(node.kind().id());
        writePoint(output, node.position());
      }

      for (var edges : graph.adjacency()) {
        output.writeInt(edges.size());

        for (var edge : edges) {
          output.writeInt(edge.to());
          output.writeByte(edge.traversal().id());
          output.writeDouble(edge.cost());
          // Passage and portal counts are written as single bytes; decode accepts at most 4
          // waypoints and 16 portals per edge.
          output.writeByte(edge.passage().size());

          for (var waypoint : edge.passage()) {
            writePoint(output, waypoint);
          }

          output.writeByte(edge.portals().size());

          for (var portal : edge.portals()) {
            output.writeInt(portal);
          }
        }
      }
    }

    // The SHA-256 digest of the compressed payload is appended as a 32-byte trailer.
    var payload = bytes.toByteArray();
    // hash returns hex, so it is parsed back into the 32 raw digest bytes before being appended
    // after the payload.
    bytes.write(HexFormat.of().parseHex(hash(payload)));
    return bytes.toByteArray();
  }

  public static NavigationGraph decode(byte[] data) throws IOException {
    // 33 bytes is the smallest size that holds the trailer plus at least one payload byte.
    if (data.length < 33 || data.length > MAX_BYTES) {
      throw new IOException("Invalid navigation artifact length");
    }

    var payloadLength = data.length - 32;
    var payload = Arrays.copyOf(data, payloadLength);

    // The digest is verified before any decompression starts, using MessageDigest.isEqual.
    if (!MessageDigest.isEqual(HexFormat.of().parseHex(hash(payload)), Arrays.copyOfRange(data, payloadLength, data.length))) {
      throw new IOException("Navigation checksum mismatch");
    }

    try (var raw = new ByteArrayInputStream(payload)) {
      var compression = new GZIPInputStream(raw);
      // Counts inflated bytes and fails once MAX_DECODED_BYTES is exceeded; bulk reads are also
      // clipped to the remaining allowance.
      var limited = new FilterInputStream(compression) {
        private long remaining = MAX_DECODED_BYTES;

        @Override
        public int read() throws IOException {
          if (--remaining < 0) {
            throw new IOException("Navigation decode limit");
          }

          return super.read();
        }

        @Override
        public int read(byte[] target, int offset, int length) throws IOException {
          if (remaining <= 0) {
            throw new IOException("Navigation decode limit");
          }

          var count = in.read(target, offset, (int) Math.min(length, remaining));

          if (count > 0) {
            remaining -= count;
          }

          return count;
        }
      };

      try (var input = new DataInputStream(limited)) {
        if (input.readInt() != MAGIC || input.readInt() != VERSION) {
          throw new IOException("Unsupported navigation format");
        }

        var revision = input.readLong();
        var profile = input.readUTF();
        // count rejects negative or oversized values before any loop runs; for example, a portal
        // count of 70000 fails against the 65536 cap.
        var portalCount = count(input.readInt(), 65536);
        var portals = new ArrayList<BlockPos>();

        for (var index = 0; index < portalCount; index++) {
          portals.add(BlockPos.of(input.readLong()));
        }

        var nodeCount = count(input.readInt(), 1000000);
        var nodes = new ArrayList<NavigationNode>();

        for (var index = 0; index < nodeCount; index++) {
          var kind = NavigationNodeKind.fromId(input.readUnsignedByte());
          nodes.add(new NavigationNode(index, readPoint(input), kind));
        }

        var adjacency = new ArrayList<List<NavigationEdge>>();
        // Edges share one budget across the graph: each node may declare up to 256, but never more
        // than remain of the 12 million total.
        var remainingEdges = 12000000;

        for (var source = 0; source < nodeCount; source++) {
          var edgeCount = count(input.readInt(), Math.min(256, remainingEdges));
          remainingEdges -= edgeCount;
          var edges = new ArrayList<NavigationEdge>();

          for (var index = 0; index < edgeCount; index++) {
            var to = input.readInt();
            var traversal = TraversalType.fromId(input.readUnsignedByte());
            var cost = input.readDouble();
            var waypoints = count(input.readUnsignedByte(), 4);
            var passage = new ArrayList<Vec3>();

            for (var waypoint = 0; waypoint < waypoints; waypoint++) {
              passage.add(readPoint(input));
            }

            var accessCount = count(input.readUnsignedByte(), 16);
            var access = new ArrayList<Integer>();

            for (var requirement = 0; requirement < accessCount; requirement++) {
              access.add(input.readInt());
            }

            // Each edge's source comes from its position in the file, not from stored data.
            edges.add(new NavigationEdge(source, to, traversal, cost, passage, access));
          }

          adjacency.add(List.copyOf(edges));
        }

        // Any byte after the last edge list is rejected.
        if (input.read() != -1) {
          throw new IOException("Trailing navigation data");
        }

        return new NavigationGraph(revision, profile, nodes, adjacency, portals);
      }
    } catch (IllegalArgumentException failure) {
      throw new IOException("Invalid navigation graph", failure);
    }
  }

  private static int count(int value, int maximum) throws IOException {
    if (value < 0 || value > maximum) {
      throw new IOException("Invalid navigation count");
    }

    return value;
  }

  private static void writePoint(DataOutput output, Vec3 point) throws IOException {
    output.writeDouble(point.x);
    output.writeDouble(point.y);
    output.writeDouble(point.z);
  }

  private static Vec3 readPoint(DataInput input) throws IOException {
    return new Vec3(input.readDouble(), input.readDouble(), input.readDouble());
  }

  /**
   * Counts the bytes passed through and throws once the total exceeds limit; bulk writes are
   * checked before forwarding, so an over-limit chunk never reaches the delegate.
   */
  private static OutputStream limitedOutput(OutputStream delegate, long limit) {
    return new FilterOutputStream(delegate) {
      private long written;

      @Override
      public void write(int value) throws IOException {
        if (++written > limit) {
          throw new IOException("Navigation artifact exceeds size limit");
        }

        out.write(value);
      }

      @Override
      public void write(byte[] bytes, int offset, int length) throws IOException {
        written += length;

        if (written > limit) {
          throw new IOException("Navigation artifact exceeds size limit");
        }

        out.write(bytes, offset, length);
      }
    };
  }
}
