/*
 * Wires the map editor: one fresh runtime registry is shared between a view publisher bound to the
 * server and the editor service, which also works through the given map repository. Nothing here
 * registers with the rollback.
 */
package net.dornerex.veiled.server.assembly;

import net.dornerex.veiled.map.authoring.MapEditorService;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.network.receiver.mapeditor.MapEditorViewPublisher;
import net.minecraft.server.MinecraftServer;

public record EditorServices(
        EditorRuntimeRegistry runtimes,
        MapEditorService editor
) {
    static EditorServices create(MinecraftServer server, MapRepository maps) {
        EditorRuntimeRegistry runtimes = new EditorRuntimeRegistry();
        MapEditorViewPublisher publisher = new MapEditorViewPublisher(server, runtimes);
        return new EditorServices(runtimes, new MapEditorService(maps, runtimes, publisher));
    }
}
