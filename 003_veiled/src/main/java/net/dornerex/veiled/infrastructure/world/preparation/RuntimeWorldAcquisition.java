/*
 * Asynchronously acquires a RuntimeMap for a runtime id, purpose, owner, map definition and world
 * source; as a single-method interface it can be supplied by a lambda or method reference.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.WorldSource;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.runtime.RuntimeMap;

@FunctionalInterface
interface RuntimeWorldAcquisition {
    CompletableFuture<RuntimeMap> acquire(
            String runtimeId, WorldPurpose purpose, UUID owner,
            MapDefinition definition, WorldSource source);
}
