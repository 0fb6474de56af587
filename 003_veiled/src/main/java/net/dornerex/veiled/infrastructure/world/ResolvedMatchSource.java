/*
 * Wraps a package-registry lease and opens read-only template and acoustic stores under
 * payload/worlds of the lease root. Accessors expose the leased map definition and the selection's
 * archive hash, and close releases the held lease.
 */
package net.dornerex.veiled.infrastructure.world;

import java.nio.file.Path;
import java.util.Objects;

import net.dornerex.veiled.infrastructure.acoustic.storage.AcousticArtifactStore;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;

public final class ResolvedMatchSource implements AutoCloseable {
    private final InstalledPackageRegistry.Lease lease;
    private final WorldTemplateStore templates;
    private final AcousticArtifactStore acoustics;

    public ResolvedMatchSource(InstalledPackageRegistry.Lease lease) {
        this.lease = Objects.requireNonNull(lease);
        // Both stores share one parent: templates and acoustics are sibling folders of
        // <root>/payload/worlds.
        Path worlds = lease.root().resolve("payload/worlds");
        templates = WorldTemplateStore.readOnly(worlds.resolve("templates"));
        acoustics = AcousticArtifactStore.readOnly(worlds.resolve("acoustics"));
    }

    public String namespace() {
        return lease.selection().archiveSha256();
    }

    public MapDefinition definition() {
        return lease.definition();
    }

    public WorldTemplateStore templates() {
        return templates;
    }

    public AcousticArtifactStore acoustics() {
        return acoustics;
    }

    /**
     * Delegates to the lease's own retain; closing this object releases only the lease it was
     * built with.
     */
    public InstalledPackageRegistry.Lease retain() {
        return lease.retain();
    }

    @Override
    public void close() {
        lease.close();
    }
}
