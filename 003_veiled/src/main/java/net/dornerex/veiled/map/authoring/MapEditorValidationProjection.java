/*
 * Builds and caches one validation report per administrator for the map being edited. The report
 * combines four kinds of issue: definition checks, cartography checks, checks against the live
 * editor world, and compilation issues recorded on the workspace. A non-full request reuses the
 * cached report when all of these match the cached entry and it is under 200 server ticks old:
 * draft revision, world revision, runtime, definition, compilation issues and diagnostics. Each
 * issue is tagged with the pass that produced it in a parallel sources list, and per-pass stamps
 * record which revisions each pass covered. Both are stored as evidence beside the report, and an
 * entry leaves the cache only through remove.
 */
package net.dornerex.veiled.map.authoring;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.debug.performance.PerformanceStage;
import net.dornerex.veiled.debug.performance.PerformanceTimer;
import net.dornerex.veiled.map.authoring.diagnostic.EditorValidationEvidence;
import net.dornerex.veiled.map.authoring.diagnostic.ValidationPass;
import net.dornerex.veiled.map.authoring.diagnostic.ValidationStamp;
import net.dornerex.veiled.map.cartography.validation.CartographyValidator;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.persistence.MapRepository;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.map.runtime.RuntimeMap;
import net.dornerex.veiled.map.validation.MapWorldValidator;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.map.validation.ValidationReport;

final class MapEditorValidationProjection {
    private final MapEditorService owner;
    private final MapRepository maps;
    private final EditorRuntimeRegistry editorWorlds;

    MapEditorValidationProjection(MapEditorService owner, MapRepository maps, EditorRuntimeRegistry editorWorlds) {
        this.owner = owner;
        this.maps = maps;
        this.editorWorlds = editorWorlds;
    }

    /**
     * Snapshot of the inputs a report was built from, together with the report and its evidence;
     * the inputs are exactly what the reuse check in validation compares.
     */
    record CachedValidation(
            long draftRevision,
            long worldRevision,
            RuntimeMap runtime,
            long checkedTick,
            MapDefinition definition,
            List<ValidationIssue> compilationIssues,
            MapEditorWorkspace.CompilationDiagnostics compilationState,
            ValidationReport report,
            EditorValidationEvidence evidence
    ) {
    }

    /**
     * Keyed by administrator id; each rebuild replaces that administrator's entry.
     */
    private final Map<UUID, CachedValidation> validationCache = new HashMap<>();

    void remove(UUID actor) {
        validationCache.remove(actor);
    }

    CachedValidation cached(UUID actor) {
        return validationCache.get(actor);
    }

    /**
     * Always a full rebuild including cartography validation, and the cache is still refreshed
     * with the result.
     */
    ValidationReport validation(MapDefinition definition, UUID administrator) {
        return validation(definition, administrator, true);
    }

    ValidationReport validation(MapDefinition definition, UUID administrator, boolean full) {
        RuntimeMap runtime = editorWorlds.get(administrator);
        MapEditorWorkspace workspace = owner.workspaceFor(administrator);
        // Without a workspace the draft revision is -1 and compilation issues are empty, so a
        // cached entry is only reused here if it too was built without one.
        long draftRevision = workspace == null ? -1L : workspace.document().draftRevision();
        long worldRevision = editorWorlds.worldRevision(administrator);
        List<ValidationIssue> compilation = workspace == null
                ? List.of()
                : workspace.compilationIssues(draftRevision, worldRevision);
        MapEditorWorkspace.CompilationDiagnostics compilationState = workspace == null ? null : workspace.compilationDiagnostics();
        // Zero when there is no runtime, which keeps the age check below at 0 - 0 < 200, so the
        // entry is reused for as long as the other inputs match.
        long tick = runtime == null ? 0L : runtime.level().getServer().getTickCount();
        CachedValidation previous = validationCache.get(administrator);
        // Runtime is compared by reference. Example: a report checked at tick 1000 is reused by a
        // matching non-full call at tick 1150; at tick 1200 the age is 200, not below 200, so the
        // report is rebuilt.
        if (!full && previous != null && previous.draftRevision() == draftRevision
                && previous.runtime() == runtime && previous.worldRevision() == worldRevision
                && previous.definition().equals(definition) && previous.compilationIssues().equals(compilation)
                && Objects.equals(previous.compilationState(), compilationState)
                && tick - previous.checkedTick() < 200L) {
            return previous.report();
        }
        try (var ignored = PerformanceTimer.start(PerformanceStage.MAP_EDITOR_VALIDATE)) {
            List<ValidationIssue> issues = new ArrayList<>();
            List<ValidationPass> sources = new ArrayList<>();
            EnumMap<ValidationPass, ValidationStamp> completed = new EnumMap<>(ValidationPass.class);
            long cartographyRevision = workspace == null ? -1L : workspace.document().cartographyRevision();
            ValidationStamp stamp = new ValidationStamp(draftRevision, worldRevision, cartographyRevision);
            List<ValidationIssue> definitionIssues = maps.validateDefinition(definition, false).issues();
            issues.addAll(definitionIssues);
            // One sources entry per issue keeps sources index-aligned with the issues list, which
            // the carry-over loop below depends on.
            for (ValidationIssue ignoredIssue : definitionIssues) {
                sources.add(ValidationPass.DEFINITION);
            }
            completed.put(ValidationPass.DEFINITION, stamp);
            if (full) {
                List<ValidationIssue> cartographyIssues = definition.cartography() == null
                        ? List.of()
                        : new CartographyValidator().validate(definition.cartography()).issues();
                issues.addAll(cartographyIssues);
                for (ValidationIssue ignoredIssue : cartographyIssues) {
                    sources.add(ValidationPass.CARTOGRAPHY);
                }
                completed.put(ValidationPass.CARTOGRAPHY, stamp);
            } else if (previous != null && previous.definition().cartography() == definition.cartography()) {
                // Walks previous issues by position, relying on the previous sources list having
                // been built in step with that report.
                for (int i = 0; i < previous.report().issues().size(); i++) {
                    if (previous.evidence().sources().get(i) == ValidationPass.CARTOGRAPHY) {
                        issues.add(previous.report().issues().get(i));
                        sources.add(ValidationPass.CARTOGRAPHY);
                    }
                }
                ValidationStamp previousStamp = previous.evidence().completed().get(ValidationPass.CARTOGRAPHY);
                if (previousStamp != null) {
                    completed.put(ValidationPass.CARTOGRAPHY, previousStamp);
                }
            }
            // The world pass runs only when an editor world is loaded for this administrator.
            if (runtime != null) {
                List<ValidationIssue> worldIssues = new MapWorldValidator()
                        .validate(definition, runtime.level())
                        .issues();
                issues.addAll(worldIssues);
                for (ValidationIssue ignoredIssue : worldIssues) {
                    sources.add(ValidationPass.WORLD);
                }
                completed.put(ValidationPass.WORLD, stamp);
            }
            // Compilation passes get a stamp from the revisions saved with the diagnostics, which
            // may be older than the current stamp; a pass listed there replaces any stamp set
            // above.
            if (compilationState != null) {
                ValidationStamp compilationStamp = new ValidationStamp(
                        compilationState.documentRevision(),
                        compilationState.worldRevision(),
                        compilationState.cartographyRevision()
                );
                compilationState.completed().forEach(pass -> completed.put(pass, compilationStamp));
            }
            // Compilation issues come last and are tagged with the diagnostics' source, or UNKNOWN
            // when there is none.
            issues.addAll(compilation);
            for (ValidationIssue ignoredIssue : compilation) {
                sources.add(compilationState == null || compilationState.source() == null
                        ? ValidationPass.UNKNOWN
                        : compilationState.source());
            }
            ValidationReport report = new ValidationReport(issues);
            EditorValidationEvidence evidence = new EditorValidationEvidence(
                    stamp,
                    completed,
                    sources,
                    workspace == null ? -1L : workspace.document().positionalGeneration()
            );
            // Full runs are cached too, so later non-full calls can reuse their result.
            validationCache.put(administrator, new CachedValidation(
                    draftRevision,
                    worldRevision,
                    runtime,
                    tick,
                    definition,
                    compilation,
                    compilationState,
                    report,
                    evidence
            ));
            return report;
        }
    }
}
