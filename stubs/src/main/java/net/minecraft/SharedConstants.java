// Stand-in for Minecraft's SharedConstants (host game, not served by any registry); written from this mod's callers.
package net.minecraft;

/** The game version this host is; the data version is the stand-in host's own save format number. */
public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion("26.3", new WorldVersion.DataVersion(1));

    private SharedConstants() {
    }

    /** Looks up the running version; the stand-in knows it already. */
    public static void tryDetectVersion() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
