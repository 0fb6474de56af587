// Stand-in for Minecraft's PackRepository (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/** The data packs the server has, and which of them are enabled. */
public class PackRepository {
    private final LinkedHashSet<String> selected = new LinkedHashSet<>(List.of("vanilla"));

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }
}
