/*
 * Caches acoustic distance fields by key and fills misses either by searching inline or by handing
 * them to an asynchronous scheduler. In the asynchronous mode, results come back through ready and
 * only then become hits for a later plan. Keys carry the geometry generation and portal revision.
 * Both plan and ready reject keys whose generation or revision differs from the current ones.
 * Stored fields are charged by estimated size and evicted least recently used first. The
 * constructor wires the scheduler to post tasks as server tick tasks and to log failures at debug
 * level.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.debug.performance.PerformanceCounter;
import net.dornerex.veiled.debug.performance.PerformanceRegistry;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticGrid;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticFieldKey;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticFieldRequest;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticFieldResult;
import net.dornerex.veiled.infrastructure.acoustic.search.AcousticFieldScheduler;
import net.dornerex.veiled.infrastructure.acoustic.search.IndexedAcousticDistanceField;
import net.dornerex.veiled.infrastructure.acoustic.search.IndexedAcousticPathfinder;
import net.dornerex.veiled.infrastructure.acoustic.search.IndexedAcousticTraversal;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;

final class AcousticFieldCache {
    /**
     * Budget of 32 MiB for the sum of stored field estimates; a single field larger than this is
     * never stored.
     */
    private static final long CACHE_BYTES = 32L * 1024L * 1024L;

    private final ServerLevel level;
    private final AcousticSearchMode searchMode;
    private final Runnable changed;
    private final IndexedAcousticPathfinder pathfinder = new IndexedAcousticPathfinder();
    /**
     * Null in synchronous mode, so every use of it is guarded by a null check.
     */
    private final AcousticFieldScheduler scheduler;
    // access-ordered, so iteration starts at the least recently used field
    private final Map<AcousticFieldKey,IndexedAcousticDistanceField> fields = new LinkedHashMap<>(16,0.75f,true);
    /**
     * Keys of the most recent plan; ready discards any result whose key is not in this set.
     */
    private Set<AcousticFieldKey> wanted = Set.of();
    /**
     * Bumped only when geometry changes; key() stamps it into every key, so older keys stop
     * matching.
     */
    private long generation;
    /**
     * Portal revision of the latest plan, compared against completed results in ready.
     */
    private long revision;
    /**
     * Running sum of estimatedBytes over the fields currently in the map.
     */
    private long bytes;
    /**
     * Set by release and never reset, so later completions are ignored.
     */
    private boolean released;
    private long requests;
    private long hits;
    private long misses;
    private long evictions;
    private long visitedCells;

    AcousticFieldCache(ServerLevel level,AcousticSearchMode searchMode,Executor worker,Runnable changed) {
        this.level=level;
        this.searchMode=searchMode;
        this.changed=changed;
        scheduler=searchMode==AcousticSearchMode.ASYNCHRONOUS_INDEXED?new AcousticFieldScheduler(worker,task->
                level.getServer().schedule(new TickTask(level.getServer().getTickCount(),task)),this::ready,failure->
                Veiled.LOGGER.debug("Acoustic field search unavailable",failure)):null;
    }

    /**
     * Keys must be rebuilt after invalidate(…, true), because plan rejects a key that carries an
     * older generation.
     */
    AcousticFieldKey key(int index,AcousticLocation location,AcousticMode mode,
                         AcousticListeningProfile profile,long portalRevision) {
        return new AcousticFieldKey(index,location.medium(),mode,profile,generation,
                portalRevision);
    }

    /**
     * With clearFields false, fields stored under older keys stay in the map. No later plan can
     * request them, so they only leave through LRU eviction or a clear.
     */
    void invalidate(boolean clearFields,boolean geometryChanged) {
        if(geometryChanged) generation++;
        wanted=Set.of();
        if(scheduler!=null) scheduler.cancelPending();
        if(clearFields) {
            fields.clear();
            bytes=0;
        }
    }

    Map<AcousticFieldKey,IndexedAcousticDistanceField> plan(Set<AcousticFieldKey> current,
                                                            AcousticGrid grid,
                                                            IndexedAcousticTraversal traversal,
                                                            IndexedAcousticTraversal observerTraversal,
                                                            AcousticMode mode,long portalRevision) {
        // Observer-profile keys are searched with the observer traversal; all other keys use the
        // regular one.
        ArrayList<AcousticFieldRequest> requests=new ArrayList<>();
        current.forEach(key->requests.add(new AcousticFieldRequest(key,grid,
                key.profile()==AcousticListeningProfile.OBSERVER?observerTraversal:traversal)));
        return plan(requests,portalRevision);
    }

    Map<AcousticFieldKey,IndexedAcousticDistanceField> plan(Collection<AcousticFieldRequest> requests,
                                                            long portalRevision) {
        // Recorded before validation so that ready compares asynchronous results against this
        // plan's revision.
        revision=portalRevision;
        Map<AcousticFieldKey,AcousticFieldRequest> byKey=new HashMap<>();
        for(var request:requests) {
            // One request from another generation or portal revision fails the whole plan before
            // wanted or the scheduler are touched.
            if(request.key().geometryGeneration()!=generation||request.key().portalRevision()!=portalRevision)
                throw new IllegalArgumentException("Stale acoustic plan");
            // A duplicate key keeps only the last request for it.
            byKey.put(request.key(),request);
        }
        var current=byKey.keySet();
        wanted=Set.copyOf(current);
        if(scheduler!=null) scheduler.retainOnly(wanted);
        Map<AcousticFieldKey,IndexedAcousticDistanceField> active=new HashMap<>();
        // Sorting by source index, medium and profile makes inline searches and scheduler requests
        // run in a stable order, whatever order the HashMap iterates in.
        for(var key:current.stream().sorted(
                Comparator.comparingInt(AcousticFieldKey::sourceIndex)
                        .thenComparing(AcousticFieldKey::medium)
                        .thenComparing(AcousticFieldKey::profile)).toList()) {
            this.requests++;
            PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_SEARCH_REQUESTS,1);
            AcousticFieldRequest request=byKey.get(key);
            // A lookup in the access-ordered map moves a hit to the most recent end, which
            // protects it from eviction.
            var field=fields.get(key);
            if(field!=null) {
                hits++;
                PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_CACHE_HITS,1);
            } else {
                misses++;
                PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_CACHE_MISSES,1);
                if(scheduler!=null) {
                    // In asynchronous mode a miss is left out of the returned map, so callers see
                    // no field for it until a completion is retained and a later plan hits it.
                    scheduler.request(request);
                    continue;
                }
                // The synchronous path searches on the calling thread, up to the profile's maxCost
                // carried by the key.
                field=pathfinder.search(request.grid(),request.traversal(),key.sourceIndex(),key.medium(),
                        key.mode(),key.profile(),key.maxCost());
                retain(key,field);
            }
            active.put(key,field);
        }
        return active;
    }

    /**
     * This lookup also refreshes the entry's LRU position.
     */
    IndexedAcousticDistanceField get(AcousticFieldKey key) { return fields.get(key); }

    long bytes() { return bytes; }

    String diagnostics() {
        return "requests="+requests+", hits="+hits+", misses="+misses+", "
                +"evictions="+evictions+", visitedCells="+visitedCells+", "
                +"estimatedBytes="+bytes+", pending="+(scheduler==null?0:scheduler.pendingCount())
                +", mode="+searchMode;
    }

    void release() {
        released=true;
        wanted=Set.of();
        if(scheduler!=null) scheduler.release();
        fields.clear();
        bytes=0;
    }

    private void ready(AcousticFieldResult result) {
        // The map and counters are not synchronized, so completions are accepted only on the
        // server thread.
        if(!level.getServer().isSameThread()) throw new IllegalStateException("Field completion requires server thread");
        AcousticFieldKey key=result.key();
        // Drops results made for an older geometry generation, for a portal revision other than
        // the last plan's, for keys no longer wanted, or results that arrive after release.
        if(released||key.geometryGeneration()!=generation||key.portalRevision()!=revision
                ||!wanted.contains(key)) return;
        retain(key,result.field());
    }

    private void retain(AcousticFieldKey key,IndexedAcousticDistanceField field) {
        // Runs before the size check, so even a field too large to store triggers the callback and
        // counts its visited cells.
        changed.run();
        visitedCells+=field.visitedCells();
        PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_NODES_VISITED,field.visitedCells());
        // An oversized field is not stored and evicts nothing; in synchronous mode plan still
        // returns it for this call.
        if(field.estimatedBytes()>CACHE_BYTES) return;
        var previous=fields.put(key,field);
        // Replacing an existing key subtracts the old field's estimate so the total is not counted
        // twice.
        if(previous!=null) bytes-=previous.estimatedBytes();
        bytes+=field.estimatedBytes();
        // Evicts from the head, which holds the least recently used entry, until the total fits.
        // Example: holding 30 MiB and adding 5 MiB gives 35 MiB, so the oldest entries go until
        // the total is at most 32 MiB. The new entry sits at the tail and is at most 32 MiB alone,
        // so the loop ends before removing it.
        while(bytes>CACHE_BYTES) {
            Iterator<Map.Entry<AcousticFieldKey,IndexedAcousticDistanceField>> iterator=fields.entrySet().iterator();
            bytes-=iterator.next().getValue().estimatedBytes();
            iterator.remove();
            evictions++;
            PerformanceRegistry.shared.add(PerformanceCounter.ACOUSTIC_CACHE_EVICTIONS,1);
        }
    }
}
