package net.dornerex.veiled.client.observer;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireEntry;

/// View-scoped observer Grimoire projection.
///
/// @param matchId source match
/// @param names public names by publicly referenced player
/// @param entries sanitized entries
/// @param revision source private revision
/// @param publicRevision source public revision
public record GrimoireDisplayModel(UUID matchId,
                                   Map<UUID, String> names,
                                   List<GrimoireEntry> entries,
                                   long revision,
                                   long publicRevision) {
    /// Makes the projection immutable.
    public GrimoireDisplayModel {
        // The copies keep later changes to the caller's collections out. They throw
        // NullPointerException on a null collection, key, value or element.
        names = Map.copyOf(names);
        entries = List.copyOf(entries);
    }
}
