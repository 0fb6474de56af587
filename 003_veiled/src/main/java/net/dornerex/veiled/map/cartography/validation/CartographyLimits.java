/*
 * Fixed upper bounds used for Cartography data; the class holds only constants and cannot be
 * instantiated.
 */
package net.dornerex.veiled.map.cartography.validation;

public final class CartographyLimits {
    public static final int PAGES = 64;
    public static final int ELEMENTS = 2048;
    public static final int ACTION_BYTES = 24 * 1024;
    public static final int PIXEL_SPANS = 256 * 1024;
    public static final int TERRAIN_CELLS_PER_ACTION = 64 * 64;
    public static final int HOTSPOTS = 256;
    public static final int POLYGON_VERTICES = 64;
    public static final int WORLD_REGIONS = 128;
    public static final int LABEL_LENGTH = 256;
    public static final int NAME_LENGTH = 80;
    public static final int ID_LENGTH = 80;
    public static final int PAGE_DIMENSION = 8_192;
    /**
     * 4,194,304 bytes; CartographySizeBudget rejects larger estimated encodings.
     */
    public static final int DOCUMENT_BYTES = 4 * 1024 * 1024;
    public static final int FRAGMENT_BYTES = 16 * 1024;
    /**
     * 4 MiB split into 16 KiB fragments gives 256 fragments.
     */
    public static final int FRAGMENTS = DOCUMENT_BYTES / FRAGMENT_BYTES;
    public static final int ACTIVE_TRANSFERS = 1;

    private CartographyLimits() {}
}
