/*
 * Looks up a stored template revision and keeps only its dimension data path and stem source id.
 * find checks exists before require and returns null for a missing revision.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import java.nio.file.Path;

import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;

record RuntimeTemplateSource(Path dimensionData, String stemSourceId) {
    static RuntimeTemplateSource find(final WorldTemplateStore store, final String id, final long revision) {
        if (!store.exists(id, revision)) {
            return null;
        }
        final var descriptor = store.require(id, revision);
        return new RuntimeTemplateSource(descriptor.dimension(), descriptor.stemSourceId());
    }
}
