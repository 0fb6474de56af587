// Stand-in for Minecraft's PackType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.packs;

/** Client resources live under assets/, server data under data/. */
public enum PackType {
    CLIENT_RESOURCES("assets"), SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
