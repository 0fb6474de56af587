/*
 * Describes one in-flight save that touches several artifact stores, which recovery reads back to
 * decide whether the save committed. All shorter constructors chain down to the full one with a
 * null recovery id, a false navigation flag or a DRAFT kind as their parameters allow. The compact
 * constructor defaults a null kind to DRAFT and derives missing requirements from the kind and the
 * navigation flag. Both with-methods copy every other component unchanged.
 */
package net.dornerex.veiled.map.persistence;

import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.publication.PublicationRequirements;

/// Durable recovery record for a save that crosses multiple artifact stores.
public record MapSaveTransaction(String mapId,
                                 String templateId,
                                 long targetRevision,
                                 MapDefinition targetDefinition,
                                 SaveKind kind,
                                 Stage stage,
                                 boolean navigationRequired,
                                 PublicationRequirements requirements,
                                 String recoveryId) {
    /// Whether the save is a draft or a publication.
    public enum SaveKind {DRAFT, PUBLISHED}

    /**
     * The recovery id starts null; recovery assigns one before quarantining artifacts.
     */
    public MapSaveTransaction(String mapId,
                              String templateId,
                              long targetRevision,
                              MapDefinition targetDefinition,
                              SaveKind kind,
                              Stage stage,
                              boolean navigationRequired,
                              PublicationRequirements requirements) {
        this(mapId, templateId, targetRevision, targetDefinition, kind, stage,
                navigationRequired, requirements, null);
    }

    /// Artifact publication progress of the save.
    public enum Stage {PREPARED, TEMPLATE_PUBLISHED, ACOUSTICS_PUBLISHED, NAVIGATION_PUBLISHED}

    /// Derives the requirements from the save kind and navigation flag.
    public MapSaveTransaction(String mapId,
                              String templateId,
                              long targetRevision,
                              MapDefinition definition,
                              SaveKind kind,
                              Stage stage,
                              boolean navigationRequired) {
        // Passing null requirements lets the compact constructor derive them.
        this(mapId, templateId, targetRevision, definition, kind, stage, navigationRequired, null);
    }

    public MapSaveTransaction(String mapId,
                              String templateId,
                              long targetRevision,
                              MapDefinition definition,
                              SaveKind kind,
                              Stage stage) {
        this(mapId, templateId, targetRevision, definition, kind, stage, false);
    }

    public MapSaveTransaction {
        // The kind is defaulted first so the derivation below sees it; kind null with
        // navigationRequired true yields DRAFT and requirements built from false, true, true.
        if (kind == null) kind = SaveKind.DRAFT;
        if (requirements == null) {
            requirements = new PublicationRequirements(
                    kind == SaveKind.PUBLISHED, navigationRequired, navigationRequired);
        }
    }

    /// Creates a draft save without navigation requirements.
    public MapSaveTransaction(String mapId,
                              String templateId,
                              long targetRevision,
                              MapDefinition targetDefinition,
                              Stage stage) {
        this(mapId, templateId, targetRevision, targetDefinition,
                SaveKind.DRAFT, stage);
    }

    /// Replaces only the stage.
    public MapSaveTransaction withStage(Stage value) {
        // Requirements are already non-null here, so they are carried over rather than derived
        // again.
        return new MapSaveTransaction(mapId, templateId, targetRevision,
                targetDefinition, kind, value, navigationRequired, requirements,
                recoveryId);
    }

    /// Replaces only the id of the abandoned-artifact recovery directory.
    public MapSaveTransaction withRecoveryId(String value) {
        // Recovery calls this once per abandoned save and writes the result back before
        // quarantining.
        return new MapSaveTransaction(mapId, templateId, targetRevision,
                targetDefinition, kind, stage, navigationRequired, requirements,
                value);
    }
}
