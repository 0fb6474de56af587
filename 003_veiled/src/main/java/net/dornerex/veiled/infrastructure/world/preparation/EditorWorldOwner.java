/*
 * Creates editor worlds for map templates and keeps at most one reservation per template in
 * templateEditors, which maps a template id to its editor. Most creation paths also refuse a
 * template that already has an EDIT lease. Each path reserves the template, builds a runtime id
 * and a MapDefinition, then acquires the world asynchronously. A synchronous throw frees the
 * reservation in a catch, a failed acquisition frees it in acquireAsync, and released frees it
 * when a lease ends. The remaining methods pass preparation, acoustic compilation, progress and
 * invalidation on to the preparation services and EditorAcousticInspections.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.config.model.GameConfigs;
import net.dornerex.veiled.infrastructure.acoustic.compilation.AcousticCompilationKey;
import net.dornerex.veiled.infrastructure.acoustic.geometry.AcousticTopology;
import net.dornerex.veiled.infrastructure.world.VeiledWorldConfig;
import net.dornerex.veiled.infrastructure.world.WorldLease;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.infrastructure.world.hosting.RuntimeLeaseRegistry;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.minecraft.server.MinecraftServer;

final class EditorWorldOwner
{
    private final MinecraftServer server;
    private final RuntimeLeaseRegistry leases;
    private final VeiledWorldConfig config;
    private final RuntimePreparationCoordinator preparations;
    private final WorldPreparationService preparation;
    private final EditorAcousticInspections inspections;
    private final RuntimeWorldAcquisition acquire;
    /**
     * Every removal uses the two-argument form, so only the owning editor's own entry is cleared.
     */
    private final Map<String, UUID> templateEditors = new HashMap<>();

    EditorWorldOwner(MinecraftServer server, RuntimeLeaseRegistry leases, VeiledWorldConfig config, RuntimePreparationCoordinator preparations, WorldPreparationService preparation, EditorAcousticInspections inspections, RuntimeWorldAcquisition acquire)
    {
        this.server = server;
        this.leases = leases;
        this.config = config;
        this.preparations = preparations;
        this.preparation = preparation;
        this.inspections = inspections;
        this.acquire = acquire;
    }

    /**
     * On failure, frees the reservation under the definition's worldTemplateId from the server
     * executor; a successful acquisition keeps it until released is called.
     */
    private CompletableFuture<RuntimeMap> acquireAsync(String id, WorldPurpose purpose, UUID owner, MapDefinition map, WorldSource source)
    {
        return acquire.acquire(id, purpose, owner, map, source).whenCompleteAsync((runtime, failure) ->
        {
            if(failure != null)
            {
                templateEditors.remove(map.worldTemplateId(), owner);
            }
        }, server);
    }

    /**
     * Frees the reservation held by the lease's owner once its world lease ends.
     */
    void released(WorldLease lease)
    {
        templateEditors.remove(lease.templateId(), lease.owner());
    }

    /**
     * Lowercases the value and replaces each character outside a-z, 0-9, underscore, dot and
     * hyphen with an underscore, e.g. "My Map!" becomes "my_map_".
     */
    private static String safeId(String value)
    {
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Reserves first, then refuses if an EDIT lease for the template already exists; the catch
     * frees the reservation when that check or the acquisition throws synchronously.
     */
    public CompletableFuture<RuntimeMap> createEditorWorldAsync(MapDefinition map, UUID editor)
    {
        UUID previous = templateEditors.putIfAbsent(map.worldTemplateId(), editor);
        if(previous != null)
        {
            throw new IllegalStateException("Template is already being edited");
        }
        // Editor UUID and a fresh random UUID, both without hyphens, around the sanitised map id
        // make each runtime id unique.
        String runtimeId = "editor_" + editor.toString().replace("-", "") + "_" + safeId(map.id()) + "_" + UUID.randomUUID().toString().replace("-", "");
        try
        {
            if(leases.values().stream().anyMatch(lease -> lease.purpose() == WorldPurpose.EDIT && map.worldTemplateId().equals(lease.templateId())))
            {
                throw new IllegalStateException("Template already has an editor world");
            }
            return acquireAsync(runtimeId, WorldPurpose.EDIT, editor, map, new WorldSource.Template(map.worldTemplateId(), map.artifactRevision(), true));
        }
        catch(RuntimeException failure)
        {
            templateEditors.remove(map.worldTemplateId(), editor);
            throw failure;
        }
    }

    /**
     * Uses a generated world source named by the configured new-map stem.
     */
    public CompletableFuture<RuntimeMap> createNewEditorWorldAsync(String templateId, UUID editor, double initialRadius)
    {
        return createNewEditorWorldAsync(templateId, editor, initialRadius, new WorldSource.Generated(config.newMapStemId()));
    }

    public CompletableFuture<Void> prepareEditorWorld(RuntimeMap runtime)
    {
        return preparations.prepareEditorWorld(runtime);
    }

    public PositionRegion finishNewEditorWorld(RuntimeMap runtime)
    {
        // Fails unless the runtime holds an EDIT lease, before preparing around the day spawn.
        leases.require(runtime, WorldPurpose.EDIT);
        return preparation.prepareNewEditor(runtime.level(), runtime.definition().daySpawn());
    }

    public void invalidateEditorAcoustics(String runtimeId)
    {
        // The level supplier runs only inside invalidate and yields null when no lease exists for
        // the id, which skips the geometry step.
        inspections.invalidate(runtimeId, () ->
        {
            WorldLease lease = leases.get(runtimeId);
            return lease == null ? null : lease.level();
        });
    }

    public void invalidateEditorGeometry()
    {
        // Iterates a snapshot of the leases and invalidates acoustics for each EDIT lease.
        for(WorldLease lease : List.copyOf(leases.values()))
        {
            if(lease.purpose() == WorldPurpose.EDIT)
            {
                invalidateEditorAcoustics(lease.id());
            }
        }
    }

    public CompletableFuture<AcousticTopology> compileEditorAcoustics(RuntimeMap runtime, MapDefinition definition, AcousticCompilationKey key)
    {
        return inspections.compile(runtime, definition, key);
    }

    public Optional<MatchPreparationProgress> editorAcousticProgress(AcousticCompilationKey key)
    {
        return inspections.progress(key);
    }

    public CompletableFuture<RuntimeMap> createForkEditorWorldAsync(MapDefinition source, String newId, UUID editor)
    {
        // Reserves under newId, the id the forked definition will use as its template.
        if(templateEditors.putIfAbsent(newId, editor) != null)
        {
            throw new IllegalStateException("Template is already being edited");
        }
        String runtimeId = "newmap_" + editor.toString().replace("-", "") + "_" + safeId(newId) + "_" + UUID.randomUUID().toString().replace("-", "");
        try
        {
            // Copies the source's layout under newId with both revision fields reset to 0L, while
            // the world itself still comes from the source template at its artifact revision.
            MapDefinition definition = new MapDefinition(9, newId, source.displayName(), newId, source.playArea(), source.verticalBounds(), source.daySpawn(), source.playerSlots(), source.executionPositions(), source.gameDefaults(), 0L, source.meetingArea(), source.cartography(), 0L, source.kind(), source.spatial(), source.panorama());
            return acquireAsync(runtimeId, WorldPurpose.EDIT, editor, definition, new WorldSource.Template(source.worldTemplateId(), source.artifactRevision(), true));
        }
        catch(RuntimeException failure)
        {
            templateEditors.remove(newId, editor);
            throw failure;
        }
    }

    public CompletableFuture<RuntimeMap> createMigrationWorldAsync(MapDefinition legacyMap, UUID administrator)
    {
        String templateId = legacyMap.id();
        // The legacy map id becomes the template id; reservation happens before the try because
        // reserveEditorRuntime cleans up after itself.
        String runtimeId = reserveEditorRuntime(templateId, administrator, "migration");
        try
        {
            // Missing vertical bounds are derived from the spawn, meeting area, slot and execution
            // positions; the revisions are kept as they are.
            MapDefinition runtimeDefinition = new MapDefinition(9, legacyMap.id(), legacyMap.displayName(), templateId, legacyMap.playArea(), legacyMap.verticalBounds() == null ? VerticalPlayBounds.aroundPositions(legacyMap.daySpawn(), legacyMap.meetingArea(), legacyMap.playerSlots(), legacyMap.executionPositions()) : legacyMap.verticalBounds(), legacyMap.daySpawn(), legacyMap.playerSlots(), legacyMap.executionPositions(), legacyMap.gameDefaults(), legacyMap.revision(), legacyMap.meetingArea(), legacyMap.cartography(), legacyMap.artifactRevision(), legacyMap.kind(), legacyMap.spatial(), legacyMap.panorama());
            // Loads the level already named by the legacy map's worldTemplateId.
            return acquireAsync(runtimeId, WorldPurpose.EDIT, administrator, runtimeDefinition, new WorldSource.ExistingLevel(legacyMap.worldTemplateId()));
        }
        catch(RuntimeException failure)
        {
            templateEditors.remove(templateId, administrator);
            throw failure;
        }
    }

    /**
     * Returns ids such as "newmap_<editor>_<safe template>_<random>".
     */
    private String reserveEditorRuntime(String templateId, UUID owner, String prefix)
    {
        UUID previous = templateEditors.putIfAbsent(templateId, owner);
        if(previous != null)
        {
            throw new IllegalStateException("Template is already being edited");
        }
        if(leases.values().stream().anyMatch(lease -> lease.purpose() == WorldPurpose.EDIT && templateId.equals(lease.templateId())))
        {
            // The caller's catch is not reached from here, so the reservation is undone before
            // throwing.
            templateEditors.remove(templateId, owner);
            throw new IllegalStateException("Template already has an editor world");
        }
        return prefix + "_" + owner.toString().replace("-", "") + "_" + safeId(templateId) + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Drafts a circular play area centred on the lobby spawn, e.g. spawn x 100, z -20 with radius
     * 50 gives a circle of radius 50 at (100, -20); the lobby spawn is also the day spawn, the two
     * position lists are empty and the standard game config applies.
     */
    public CompletableFuture<RuntimeMap> createNewEditorWorldAsync(String templateId, UUID editor, double initialRadius, WorldSource source)
    {
        String runtimeId = reserveEditorRuntime(templateId, editor, "newmap");
        try
        {
            PositionRegion editorSpawn = config.lobbySpawn();
            MapDefinition draft = new MapDefinition(9, templateId, templateId, templateId, new CircularPlayArea(editorSpawn.x(), editorSpawn.z(), initialRadius), editorSpawn, List.of(), List.of(), GameConfigs.standard(), 0L);
            return acquireAsync(runtimeId, WorldPurpose.EDIT, editor, draft, source);
        }
        catch(RuntimeException failure)
        {
            templateEditors.remove(templateId, editor);
            throw failure;
        }
    }
}
