// Stand-in for Minecraft's RegionFileVersion (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.chunk.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** How a chunk in a region file is compressed, by its id in the chunk header. */
public final class RegionFileVersion {
    public static final RegionFileVersion VERSION_GZIP = new RegionFileVersion(1, "gzip");
    public static final RegionFileVersion VERSION_DEFLATE = new RegionFileVersion(2, "deflate");
    public static final RegionFileVersion VERSION_NONE = new RegionFileVersion(3, "none");
    public static final RegionFileVersion VERSION_LZ4 = new RegionFileVersion(4, "lz4");
    public static final RegionFileVersion VERSION_CUSTOM = new RegionFileVersion(127, "custom");

    private final int id;
    private final String name;

    private RegionFileVersion(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static RegionFileVersion fromId(int id) {
        for (RegionFileVersion version : new RegionFileVersion[] {VERSION_GZIP, VERSION_DEFLATE, VERSION_NONE, VERSION_LZ4, VERSION_CUSTOM}) {
            if (version.id == id) return version;
        }
        return null;
    }

    public int getId() {
        return id;
    }

    /** The decompressed view of a chunk's bytes. */
    public InputStream wrap(InputStream input) throws IOException {
        return switch (name) {
            case "gzip" -> new GZIPInputStream(input);
            case "deflate" -> new InflaterInputStream(input);
            case "none" -> input;
            default -> throw new IOException("Unsupported chunk compression: " + name);
        };
    }
}
