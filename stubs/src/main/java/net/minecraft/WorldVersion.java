// Stand-in for Minecraft's WorldVersion (host game, not served by any registry); written from this mod's callers.
package net.minecraft;

/** A game version: its name and the data version of its saves. */
public record WorldVersion(String name, DataVersion dataVersion) {
    public record DataVersion(int version) {
    }
}
