/*
 * Tracks observers in two stores: a per-player entry map holding each player's current
 * observation, and a per-match set of player ids who should receive that match's recap.
 * Registration writes to both stores, but remove clears only the entry, so recap membership
 * outlives an observer's departure until forgetRecapAudience drops the whole match. Every read
 * returns a copy rather than the live collection.
 */
package net.dornerex.veiled.server.audience;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.session.state.MatchId;

public final class MatchAudienceService
{
    private final Map<UUID, ObserverEntry> entries = new HashMap<>();
    private final Map<MatchId, Set<UUID>> recapAudience = new HashMap<>();
    
    public Optional<ObserverEntry> find(UUID id)
    {
        return Optional.ofNullable(entries.get(id));
    }
    
    public boolean observing(UUID id)
    {
        return entries.containsKey(id);
    }
    
    public boolean ordinaryObserver(UUID id)
    {
        return find(id).map(entry -> !entry.administrative()).orElse(false);
    }
    
    public boolean adminObserver(UUID id)
    {
        return find(id).map(ObserverEntry::administrative).orElse(false);
    }
    
    public Collection<ObserverEntry> entries()
    {
        return List.copyOf(entries.values());
    }
    
    public void register(ObserverEntry entry)
    {
        register(entry, true);
    }
    
    public void register(ObserverEntry entry, boolean recapEligible)
    {
        // A player holds at most one entry, so registering again replaces the earlier one, while
        // any earlier match's recap set still keeps the id.
        entries.put(entry.playerId(), entry);
        if(recapEligible)
            recapAudience.computeIfAbsent(entry.matchId(), ignored -> new HashSet<>()).add(entry.playerId());
    }
    
    public Set<UUID> recapAudience(MatchId match)
    {
        return Set.copyOf(recapAudience.getOrDefault(match, Set.of()));
    }
    
    public void forgetRecapAudience(MatchId match)
    {
        recapAudience.remove(match);
    }
    
    public void remove(UUID id)
    {
        entries.remove(id);
    }
}
