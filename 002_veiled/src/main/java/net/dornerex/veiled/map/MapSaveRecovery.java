/*
 * Resolves MapSaveTransaction records left behind by interrupted saves. A target revision counts
 * as committed when a persisted definition of the map has the same template and revision. For an
 * uncommitted revision, its template, match variant, acoustics and navigation artifacts are
 * deleted. For a committed revision, every required artifact must exist and load or validate. A
 * record that cannot be resolved is noted in blocked with a reason, and its exception is rethrown,
 * which stops the loop. Records that pass are deleted. The recovered, abandoned and blocked
 * collections build up across calls and are returned through report().
 */
package net.dornerex.veiled.map;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.acoustic.AcousticArtifactStore;
import net.dornerex.veiled.world.WorldTemplateStore;

public final class MapSaveRecovery {
    private final MapRepository maps;
    private final WorldTemplateStore templates;
    private final MapSaveTransactionStore transactions;
    private final AcousticArtifactStore acoustics;
    /**
     * recovered and blocked are keyed by map ID, while abandoned holds template@revision strings.
     */
    private final Set<String> recovered = new LinkedHashSet<>();
    private final Set<String> abandoned = new LinkedHashSet<>();
    private final Map<String, String> blocked = new LinkedHashMap<>();
    public RecoveryReport report() {
        return new RecoveryReport(recovered, abandoned, blocked);
    }
    public MapSaveRecovery(MapRepository maps, WorldTemplateStore templates, AcousticArtifactStore acoustics, MapSaveTransactionStore transactions) {
        this.maps = maps; this.templates = templates; this.acoustics = Objects.requireNonNull(acoustics); this.transactions = transactions;
    }
    public RecoveryReport recover() {
        // A null map ID processes every stored transaction; staging cleanup runs only after all of
        // them are resolved without an exception.
        recover(null);
        templates.cleanupOrphanedStaging();
        templates.matchVariants().cleanupOrphanedStaging();
        return report();
    }
    public void recover(String mapId) {
        for (MapSaveTransaction transaction : transactions.loadAll()) {
            if (mapId != null && !transaction.mapId().equals(mapId)) continue;
            boolean committed;
            try {
                committed = maps.persistedDefinitions(transaction.mapId()).stream().anyMatch(definition ->
                    transaction.templateId().equals(definition.worldTemplateId())
                        && transaction.targetRevision() == definition.revision());
                // The repository is reloaded so its tables match what is on disk; a failure here
                // blocks this map and leaves this and all later transactions in the store.
                maps.reload();
            } catch (RuntimeException failure) {
                blocked.put(transaction.mapId(), "Cannot establish committed metadata: " + failure.getMessage());
                throw failure;
            }
            boolean templateExists = templates.exists(transaction.templateId(), transaction.targetRevision());
            // A committed revision whose template files are gone cannot be rolled back or
            // confirmed, so the map is blocked.
            if (committed && !templateExists) {
                blocked.put(transaction.mapId(), "Missing committed template " + transaction.templateId() + "@" + transaction.targetRevision());
                throw new IllegalStateException("Map '" + transaction.mapId() + "' references committed template revision " + transaction.targetRevision() + " but that template is unavailable");
            }
            if (!committed) {
                // For example, a record for template t at revision 5 with no matching persisted
                // definition deletes every t@5 artifact and adds "t@5" to abandoned.
                templates.delete(transaction.templateId(), transaction.targetRevision());
                templates.matchVariants().delete(transaction.templateId(), transaction.targetRevision());
                acoustics.delete(transaction.templateId(), transaction.targetRevision());
                acoustics.navigationArtifacts().delete(transaction.templateId(), transaction.targetRevision());
                abandoned.add(transaction.templateId() + "@" + transaction.targetRevision());
            } else if (transaction.kind() == MapSaveTransaction.SaveKind.PUBLISHED
                && !acoustics.exists(
                    transaction.templateId(),
                    transaction.targetRevision())) {
                blocked.put(transaction.mapId(), "Missing compiled acoustics for revision " + transaction.targetRevision());
                throw new IllegalStateException("Committed map "
                    + transaction.mapId() + " is missing compiled acoustics "
                    + transaction.targetRevision());
            }
            if (committed) {
                try {
                    // Loading the navigation artifact is used as a presence check; requirements
                    // are never null, because the record's constructor fills them in.
                    if (transaction.requirements().navigationRequired())
                        acoustics.navigationArtifacts().load(transaction.templateId(), transaction.targetRevision());
                    if (transaction.requirements().matchTemplateRequired()) {
                        WorldTemplateStore.TemplateValidation match = templates.matchVariants()
                            .validate(transaction.templateId(), transaction.targetRevision(), true);
                        if (!match.valid()) throw new IllegalStateException(
                            "Missing or invalid committed match template: " + match.reason());
                    }
                } catch (RuntimeException failure) {
                    blocked.put(transaction.mapId(), "Revision " + transaction.targetRevision() + ": " + failure.getMessage());
                    throw failure;
                }
                WorldTemplateStore.TemplateValidation validation = templates.validate(
                    transaction.templateId(),
                    transaction.targetRevision());
                if (!validation.valid()) {
                    blocked.put(transaction.mapId(), validation.reason());
                    throw new IllegalStateException("Committed map "
                        + transaction.mapId() + ": " + validation.reason());
                }
                if (transaction.kind() == MapSaveTransaction.SaveKind.PUBLISHED) {
                    try {
                        acoustics.load(transaction.templateId(), transaction.targetRevision());
                    } catch (RuntimeException failure) {
                        blocked.put(transaction.mapId(), "Revision " + transaction.targetRevision() + ": " + failure.getMessage());
                        throw failure;
                    }
                }
            }
            // The record is deleted only after every check passed, and a blocked entry from an
            // earlier failed call is cleared.
            transactions.delete(transaction.mapId());
            recovered.add(transaction.mapId());
            blocked.remove(transaction.mapId());
        }
    }
}
