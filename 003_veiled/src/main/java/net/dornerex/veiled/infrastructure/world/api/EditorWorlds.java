/*
 * Editor-side world contract built on template state queries and acoustic inspection. Editor
 * runtimes are created asynchronously from a definition, from a new slug and zoom (optionally
 * starting from a base WorldSource), as a fork under a new id, or for migration. Each runtime is
 * then prepared, or finished into a PositionRegion when new, and later released.
 */
package net.dornerex.veiled.infrastructure.world.api;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.infrastructure.world.WorldLocation;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.minecraft.server.level.ServerPlayer;

public interface EditorWorlds extends TemplateWorlds, EditorInspectionWorlds {
    CompletableFuture<RuntimeMap>
    createEditorWorldAsync(MapDefinition definition, UUID owner);

    CompletableFuture<RuntimeMap>
    createNewEditorWorldAsync(String mapSlug, UUID owner, double zoom);

    /**
     * Like the three-argument overload, but the new world starts from the given WorldSource.
     */
    CompletableFuture<RuntimeMap> createNewEditorWorldAsync(
            String mapSlug, UUID owner, double zoom,
            WorldSource base
    );

    CompletableFuture<RuntimeMap> createForkEditorWorldAsync(
            MapDefinition source, String newId, UUID editor
    );

    CompletableFuture<RuntimeMap> createMigrationWorldAsync(
            MapDefinition definition, UUID editor
    );

    CompletableFuture<Void> prepareEditorWorld(RuntimeMap runtime);

    PositionRegion finishNewEditorWorld(RuntimeMap runtime);

    WorldLocation recoveryLocation();

    void leaveScene(ServerPlayer player);

    void enterLobby(ServerPlayer player);

    /**
     * Releasing the preparation and releasing the runtime are separate calls.
     */
    void releasePreparation(RuntimeMap runtime);

    void release(RuntimeMap runtime);
}
