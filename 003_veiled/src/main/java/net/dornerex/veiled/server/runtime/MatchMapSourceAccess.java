/*
 * Resolves which map definitions a match may use, in one of two modes fixed at construction. With
 * installed sources only the single map in the current installed package lease is visible;
 * otherwise the whole map repository is. The suppliers are read on each call, so the lease,
 * selection, world host, templates and recovery state are looked up fresh each time rather than
 * held.
 */
package net.dornerex.veiled.server.runtime;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.dornerex.veiled.hosting.catalogue.release.InstalledMapSelection;
import net.dornerex.veiled.infrastructure.world.ResolvedMatchSource;
import net.dornerex.veiled.infrastructure.world.WorldPurpose;
import net.dornerex.veiled.infrastructure.world.WorldState;
import net.dornerex.veiled.infrastructure.world.api.TemplateWorlds;
import net.dornerex.veiled.infrastructure.world.template.WorldTemplateStore;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.packageio.InstalledPackageRegistry;
import net.dornerex.veiled.map.persistence.MapDefinitionMigration;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.persistence.MapSaveRecovery;

public final class MatchMapSourceAccess {
	private final MapRepository maps;
	private final boolean installedSources;
	private final Supplier<InstalledPackageRegistry.Lease> source;
	private final Supplier<InstalledMapSelection> selection;
	private final Supplier<TemplateWorlds> worldHost;
	private final Supplier<WorldTemplateStore> templates;
	private final Supplier<MapSaveRecovery> recovery;

	public MatchMapSourceAccess(
			MapRepository maps,
			boolean installedSources,
			Supplier<InstalledPackageRegistry.Lease> source,
			Supplier<InstalledMapSelection> selection,
			Supplier<TemplateWorlds> worldHost,
			Supplier<WorldTemplateStore> templates,
			Supplier<MapSaveRecovery> recovery) {
		this.maps = maps;
		this.installedSources = installedSources;
		this.source = source;
		this.selection = selection;
		this.worldHost = worldHost;
		this.templates = templates;
		this.recovery = recovery;
	}

	public ResolvedMatchSource retainMatchSource() {
		// Gives null in repository mode; otherwise it wraps a retained reference to the current
		// lease.
		return installedSources ? new ResolvedMatchSource(source.get().retain()) : null;
	}

	public String hostedMapId() {
		InstalledMapSelection current = selection.get();
		return current == null ? null : current.mapId();
	}

	public MapDefinition matchMap(String id) {
		// In installed mode, a missing lease or an id other than the lease's map gives null, with
		// no fallback to the repository.
		if (!installedSources) return maps.get(id);
		InstalledPackageRegistry.Lease current = source.get();
		return current != null && current.definition().id().equals(id)
				? current.definition()
				: null;
	}

	public MapDefinition requireMatchMap(String id) {
		MapDefinition map = matchMap(id);
		// Turns a null lookup into a translated operation error that carries the id.
		if (map == null) throw VeiledOperationException.translated("error.veiled.map.unknown_id", id);
		return map;
	}

	public Collection<MapDefinition> matchMaps() {
		if (!installedSources) return maps.all();
		InstalledPackageRegistry.Lease current = source.get();
		// Installed mode returns at most one map.
		return current == null ? List.of() : List.of(current.definition());
	}

	public boolean hasUsableMapWorld(MapDefinition map) {
		// A map is usable only if recovery does not block it, it uses no legacy world reference,
		// and its template state is AVAILABLE; the checks stop at the first one that fails.
		return !recovery.get().blocksMap(map.id())
				&& !MapDefinitionMigration.isLegacyWorldReference(map)
				&& worldHost.get().templateState(map) == WorldState.AVAILABLE;
	}

	public WorldState mapWorldState(MapDefinition map, WorldPurpose purpose) {
		return worldHost.get().templateState(map, purpose);
	}

	public WorldTemplateStore.TemplateValidation validateMapTemplate(MapDefinition map) {
		return templates.get().validate(map.worldTemplateId(), map.artifactRevision(), true);
	}

	public String mapRecoveryProblem(String mapId) {
		return recovery.get().problemForMap(mapId);
	}
}
