/*
 * Immutable snapshot of a map editor session, including its validation issues and their evidence.
 * Shorter constructors fill defaults step by step and all end in the canonical constructor, which
 * copies every collection and requires evidence. issuePage filters the issues and cuts a page of
 * at most 256 entries. It then rebuilds the evidence so page sources, counts and ambiguity flags
 * refer to the page, while positions are still looked up in the unfiltered list.
 */
package net.dornerex.veiled.network.view.cartography;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.IntStream;

import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.map.authoring.diagnostic.EditorIssueKey;
import net.dornerex.veiled.map.authoring.diagnostic.EditorValidationEvidence;
import net.dornerex.veiled.map.authoring.diagnostic.ValidationPass;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.dornerex.veiled.map.model.MapKind;
import net.dornerex.veiled.map.spatial.SpatialMetadata;
import net.dornerex.veiled.map.validation.IssueSeverity;

public record MapEditorView(
    UUID sessionId, long draftRevision, long viewRevision, String mapId, String displayName, String levelId,
    MapEditorAreaView playArea, MapEditorVerticalBoundsView verticalBounds, MapEditorRegionView daySpawn,
    List<MapEditorSlotView> slots, List<MapEditorRegionView> executionPositions,
    List<MapEditorIssueView> issues, MapEditorRegionView meetingArea, boolean dirty, boolean canUndo,
    boolean canRedo, Map<String, String> gameDefaults, List<String> editorNames, boolean saving,
    String undoAuthor, CartographyEditorSummary cartography, MapKind kind, SpatialMetadata spatial,
    MapPanoramaRef panorama, EditorValidationEvidence evidence, EditorSaveProgress saveProgress) {
  public MapEditorView(
      UUID sessionId, long draftRevision, long viewRevision, String mapId, String displayName, String levelId,
      MapEditorAreaView playArea, MapEditorVerticalBoundsView verticalBounds, MapEditorRegionView daySpawn,
      List<MapEditorSlotView> slots, List<MapEditorRegionView> executionPositions,
      List<MapEditorIssueView> issues, MapEditorRegionView meetingArea, boolean dirty, boolean canUndo,
      boolean canRedo, Map<String, String> gameDefaults, List<String> editorNames, boolean saving,
      String undoAuthor, CartographyEditorSummary cartography, MapKind kind, SpatialMetadata spatial,
      MapPanoramaRef panorama) {
    // Fills in empty validation evidence and no save progress.
    this(sessionId, draftRevision, viewRevision, mapId, displayName, levelId, playArea, verticalBounds,
        daySpawn, slots, executionPositions, issues, meetingArea, dirty, canUndo, canRedo, gameDefaults,
        editorNames, saving, undoAuthor, cartography, kind, spatial, panorama,
        EditorValidationEvidence.EMPTY, null);
  }

  public MapEditorView(
      UUID sessionId, long draftRevision, long viewRevision, String mapId, String displayName, String levelId,
      MapEditorAreaView playArea, MapEditorVerticalBoundsView verticalBounds, MapEditorRegionView daySpawn,
      List<MapEditorSlotView> slots, List<MapEditorRegionView> executionPositions,
      List<MapEditorIssueView> issues, MapEditorRegionView meetingArea, boolean dirty, boolean canUndo,
      boolean canRedo, Map<String, String> gameDefaults, List<String> editorNames, boolean saving,
      String undoAuthor, CartographyEditorSummary cartography, MapKind kind, SpatialMetadata spatial) {
    // Leaves panorama null.
    this(sessionId, draftRevision, viewRevision, mapId, displayName, levelId, playArea, verticalBounds,
        daySpawn, slots, executionPositions, issues, meetingArea, dirty, canUndo, canRedo, gameDefaults,
        editorNames, saving, undoAuthor, cartography, kind, spatial, null);
  }

  public MapEditorView(
      UUID sessionId, long draftRevision, long viewRevision, String mapId, String displayName, String levelId,
      MapEditorAreaView playArea, MapEditorVerticalBoundsView verticalBounds, MapEditorRegionView daySpawn,
      List<MapEditorSlotView> slots, List<MapEditorRegionView> executionPositions,
      List<MapEditorIssueView> issues, MapEditorRegionView meetingArea, boolean dirty, boolean canUndo,
      boolean canRedo, Map<String, String> gameDefaults, List<String> editorNames, boolean saving,
      String undoAuthor, CartographyEditorSummary cartography) {
    // Defaults to a MATCH map with empty spatial metadata.
    this(sessionId, draftRevision, viewRevision, mapId, displayName, levelId, playArea, verticalBounds,
        daySpawn, slots, executionPositions, issues, meetingArea, dirty, canUndo, canRedo, gameDefaults,
        editorNames, saving, undoAuthor, cartography, MapKind.MATCH, SpatialMetadata.EMPTY);
  }

  public MapEditorView(
      UUID sessionId, long draftRevision, long viewRevision, String mapId, String displayName, String levelId,
      MapEditorAreaView playArea, MapEditorVerticalBoundsView verticalBounds, MapEditorRegionView daySpawn,
      List<MapEditorSlotView> slots, List<MapEditorRegionView> executionPositions,
      List<MapEditorIssueView> issues, MapEditorRegionView meetingArea, boolean dirty, boolean canUndo,
      boolean canRedo, Map<String, String> gameDefaults, List<String> editorNames, boolean saving,
      String undoAuthor) {
    // Uses the unconfigured cartography summary.
    this(sessionId, draftRevision, viewRevision, mapId, displayName, levelId, playArea, verticalBounds,
        daySpawn, slots, executionPositions, issues, meetingArea, dirty, canUndo, canRedo, gameDefaults,
        editorNames, saving, undoAuthor, CartographyEditorSummary.unavailable());
  }

  public MapEditorView(
      UUID sessionId, long draftRevision, long viewRevision, String mapId, String displayName, String levelId,
      MapEditorAreaView playArea, MapEditorVerticalBoundsView verticalBounds, MapEditorRegionView daySpawn,
      List<MapEditorSlotView> slots, List<MapEditorRegionView> executionPositions,
      List<MapEditorIssueView> issues, MapEditorRegionView meetingArea, boolean dirty, boolean canUndo,
      boolean canRedo, Map<String, String> gameDefaults) {
    // Fills in no editor names, not saving, and an empty undo author.
    this(sessionId, draftRevision, viewRevision, mapId, displayName, levelId, playArea, verticalBounds,
        daySpawn, slots, executionPositions, issues, meetingArea, dirty, canUndo, canRedo, gameDefaults,
        List.of(), false, "");
  }

  public MapEditorView(
      UUID sessionId, long revision, String mapId, String levelId, MapEditorAreaView playArea,
      MapEditorRegionView daySpawn, List<MapEditorSlotView> slots, List<MapEditorRegionView> executionPositions,
      List<MapEditorIssueView> issues, MapEditorRegionView meetingArea, boolean dirty, boolean canUndo,
      boolean canRedo) {
    // One revision serves as both draft and view revision, displayName falls back to mapId,
    // vertical bounds stay null and game defaults are empty.
    this(sessionId, revision, revision, mapId, mapId, levelId, playArea, null, daySpawn, slots,
        executionPositions, issues, meetingArea, dirty, canUndo, canRedo, Map.of());
  }

  public MapEditorView(
      UUID sessionId, long draftRevision, long viewRevision, String mapId, String levelId,
      MapEditorAreaView playArea, MapEditorRegionView daySpawn, List<MapEditorSlotView> slots,
      List<MapEditorRegionView> executionPositions, List<MapEditorIssueView> issues,
      MapEditorRegionView meetingArea, boolean dirty, boolean canUndo, boolean canRedo) {
    // Same defaults as above, but the draft and view revisions are kept apart.
    this(sessionId, draftRevision, viewRevision, mapId, mapId, levelId, playArea, null, daySpawn, slots,
        executionPositions, issues, meetingArea, dirty, canUndo, canRedo, Map.of());
  }

  public MapEditorView(
      UUID sessionId, long revision, String mapId, String levelId, MapEditorAreaView playArea,
      MapEditorRegionView daySpawn, List<MapEditorSlotView> slots, List<MapEditorRegionView> executionPositions,
      List<MapEditorIssueView> issues) {
    // No meeting area, and dirty, undo and redo all false.
    this(sessionId, revision, revision, mapId, mapId, levelId, playArea, null, daySpawn, slots,
        executionPositions, issues, null, false, false, false, Map.of());
  }

  /**
   * The copies reject null collections and null elements, keys or values, so every delegating
   * constructor passes empty collections instead of null. Evidence must be non-null, which EMPTY
   * satisfies.
   */
  public MapEditorView {
    slots = List.copyOf(slots);
    executionPositions = List.copyOf(executionPositions);
    issues = List.copyOf(issues);
    gameDefaults = Map.copyOf(gameDefaults);
    editorNames = List.copyOf(editorNames);
    Objects.requireNonNull(evidence);
  }

  public MapEditorView issuePage(UUID report, int offset) {
    // Empty query, severity and category let every issue through, so this pages the full list from
    // offset.
    return issuePage(report, offset, "", "", "", List.of());
  }

  public MapEditorView issuePage(
      UUID report, int offset, String query, String severity, String category, List<String> translatedCodes) {
    // The needle is stripped and lower-cased, so " Path " and "path" match alike.
    String needle = query.strip().toLowerCase(Locale.ROOT);
    List<Integer> indices = IntStream.range(0, issues.size())
        .filter(index -> {
          MapEditorIssueView issue = issues.get(index);
          // Severity must equal the enum name exactly, and category must match exactly. A nonblank
          // needle matches when the code is in translatedCodes, or when the lower-cased code,
          // path, category and arguments contain it. translatedCodes is read only when the needle
          // is nonblank.
          return (severity.isEmpty() || issue.severity().name().equals(severity))
              && (category.isEmpty() || issue.category().equals(category))
              && (needle.isEmpty() || translatedCodes.contains(issue.code())
              || (issue.code() + " " + issue.path() + " " + issue.category() + " "
              + String.join(" ", issue.arguments())).toLowerCase(Locale.ROOT).contains(needle));
        })
        .boxed().toList();
    // indices keeps each match's position in the full list, so sources and identities can be
    // looked up there later.
    List<MapEditorIssueView> filtered = indices.stream().map(issues::get).toList();
    // A page holds at most 256 filtered issues
    int start = Math.min(offset, filtered.size());
    // offset must be zero or more. With 600 matches and offset 512, the page runs from 512 to 600
    // and holds 88 issues; offset 700 clamps start to 600 and gives an empty page.
    int end = Math.min(start + 256, filtered.size());
    // Sources are taken by original index only when the evidence has exactly one source per issue;
    // otherwise the page gets one UNKNOWN for each issue.
    List<ValidationPass> sources = evidence.sources().size() == issues.size()
        ? indices.subList(start, end).stream().map(evidence.sources()::get).toList()
        : Collections.nCopies(end - start, ValidationPass.UNKNOWN);
    // Errors are counted over all issues, not just the filtered ones, and the rest of the total is
    // passed as the second count.
    int errors = (int) issues.stream().filter(issue -> issue.severity() == IssueSeverity.ERROR).count();
    // Counts how often each issue identity occurs in the full list; this relies on the equality of
    // EditorIssueKey as a map key.
    HashMap<Object, Integer> counts = new HashMap<>();
    for (int i = 0; i < issues.size(); i++) {
      counts.merge(issueIdentity(i), 1, Integer::sum);
    }
    // Page positions whose issue identity is shared with another issue
    HashSet<Integer> ambiguous = new HashSet<>();
    // Stores page-relative positions. If issues 3 and 9 share an identity and the page starts at
    // 0, page position 3 is flagged even when issue 9 was filtered out.
    for (int i = start; i < end; i++) {
      if (counts.get(issueIdentity(indices.get(i))) > 1) {
        ambiguous.add(i - start);
      }
    }
    // Keeps the current, completed and positional-generation data. It then adds the report id, the
    // page start, the filtered total, the two counts and the ambiguous positions.
    EditorValidationEvidence pageEvidence = new EditorValidationEvidence(
        evidence.current(), evidence.completed(), sources, evidence.positionalGeneration(), report,
        start, filtered.size(), errors, issues.size() - errors, ambiguous);
    // Only issues and evidence change; the canonical constructor copies the sublist, so the page
    // does not depend on this view's list.
    return new MapEditorView(
        sessionId, draftRevision, viewRevision, mapId, displayName, levelId, playArea, verticalBounds,
        daySpawn, slots, executionPositions, filtered.subList(start, end), meetingArea, dirty, canUndo,
        canRedo, gameDefaults, editorNames, saving, undoAuthor, cartography, kind, spatial, panorama,
        pageEvidence, saveProgress);
  }

  /**
   * Uses the same size-alignment rule as issuePage, so identities and page sources agree on when
   * UNKNOWN is used.
   */
  private Object issueIdentity(int index) {
    ValidationPass pass = evidence.sources().size() == issues.size()
        ? evidence.sources().get(index) : ValidationPass.UNKNOWN;
    return EditorIssueKey.from(pass, issues.get(index));
  }

  /**
   * Returns the view revision, not the draft revision; the single-revision constructors set both
   * to the same value.
   */
  public long revision() {
    return viewRevision;
  }
}
