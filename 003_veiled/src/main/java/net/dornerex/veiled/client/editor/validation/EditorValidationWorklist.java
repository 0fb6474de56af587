/*
 * Client state for the validation issue list: the search query, severity and category filters, the
 * selected issue, and a scroll anchor that keeps the selection in place when rows move. Issues are
 * identified by an EditorIssueKey built from the issue and its validation pass, and a key counts
 * only when it matches exactly one issue in the view. requestPage sends the filters to the server.
 * beginRows and row are called while rows are laid out, so that select and scrollOffset can anchor
 * to them. state decides whether the selection is still reported, resolved, stale or not loaded,
 * and clear resets everything.
 */
package net.dornerex.veiled.client.editor.validation;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.editor.MapEditorIssueText;
import net.dornerex.veiled.map.authoring.diagnostic.EditorIssueKey;
import net.dornerex.veiled.map.authoring.diagnostic.EditorIssueSubject;
import net.dornerex.veiled.map.authoring.diagnostic.ValidationPass;
import net.dornerex.veiled.map.authoring.target.EditorTargetKind;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.network.payload.cartography.MapEditorIssuePageRequest;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;

/** One revision-gated, severity-sorted authoritative report explorer. */
public final class EditorValidationWorklist {
	public enum State {
		REPORTED,
		RESOLVED,
		RECHECK_REQUIRED,
		RESULT_NOT_LOADED,
		TARGET_CHANGED
	}

	private static EditorIssueKey key(final MapEditorView view, final int index) {
		final var sources = view.evidence().sources();
		// Sources line up with issues by position only when both lists are the same size;
		// otherwise every key gets the UNKNOWN pass, and state always reports such a key as
		// RECHECK_REQUIRED.
		final var source = sources.size() == view.issues().size() ? sources.get(index) : ValidationPass.UNKNOWN;
		return EditorIssueKey.from(source, view.issues().get(index));
	}

	private List<Integer> matches(final MapEditorView view) {
		return matches(view, selected);
	}

	private List<Integer> matches(final MapEditorView view, final EditorIssueKey key) {
		return IntStream.range(0, view.issues().size()).filter(index -> key(view, index).equals(key)).boxed()
			.toList();
	}

	public EditorIssueKey selectedKey() {
		return selected;
	}

	public EditorIssueKey keyFor(final MapEditorView view, final MapEditorIssueView issue) {
		final var index = view == null ? -1 : view.issues().indexOf(issue);
		// Yields null for an issue that is absent from the view, appears twice by equality, or is
		// flagged ambiguous by the evidence.
		if (index < 0 || view.issues().lastIndexOf(issue) != index || view.evidence().ambiguous().contains(index))
			return null;
		final var key = key(view, index);
		// Two different issues can still produce equal keys, and such a key is rejected too.
		return matches(view, key).size() == 1 ? key : null;
	}

	public MapEditorIssueView resolve(final MapEditorView view, final EditorIssueKey key) {
		if (view == null || key == null) return null;
		final var found = matches(view, key);
		return found.size() == 1 ? view.issues().get(found.getFirst()) : null;
	}
	private boolean technicalDetails;

	public boolean technicalDetails() {
		return technicalDetails;
	}

	public void toggleTechnicalDetails() {
		technicalDetails = !technicalDetails;
	}

	private String query = "";
	private IssueSeverity severity;
	private String category;
	private EditorIssueKey selected;
	private MapEditorIssueView lastSelected;
	private long selectedGeneration;
	private record Row(EditorIssueKey key, int top) {}

	private final java.util.List<Row> rows = new java.util.ArrayList<>();
	private EditorIssueKey anchor;
	private int anchorOffset, anchorIndex, scrollOffset, requestedOffset;

	public String query() {
		return query;
	}

	public void query(final String value) {
		query = value;
	}

	public IssueSeverity severity() {
		return severity;
	}

	public String severityId() {
		return severity == null ? "" : severity.name();
	}

	public String categoryId() {
		return category == null ? "" : category;
	}

	public int requestedOffset() {
		return requestedOffset;
	}

	private String searchLanguage = "";
	private java.util.List<String> translatedCodes = java.util.List.of();

	/** Re-requests the first page of a non-empty search when the client language changed since it was sent. */
	public void refreshLanguage(final MapEditorView view) {
		final var language = net.minecraft.client.Minecraft.getInstance()
			.getLanguageManager()
			.getSelected();
		// An empty query is not re-sent.
		if (!query.isEmpty() && !language.equals(searchLanguage)) requestPage(view, 0);
	}

	public java.util.List<String> translatedCodes() {
		return translatedCodes;
	}

	public void requestPage(final MapEditorView view, final int offset) {
		searchLanguage = net.minecraft.client.Minecraft.getInstance().getLanguageManager().getSelected();
		// The language and matching codes are recorded at send time, so refreshLanguage can detect
		// a later language change.
		translatedCodes = ValidationSearchTranslations.matchingCodes(query);
		requestedOffset = offset;
		ClientPlayNetworking.send(new MapEditorIssuePageRequest(view.sessionId(), view.evidence().reportId(), offset,
			query, severityId(), categoryId(), translatedCodes));
	}

	public void cycleSeverity() {
		// Cycles from no filter to ERROR, then WARNING, then back to no filter.
		severity = severity == null ? IssueSeverity.ERROR : severity == IssueSeverity.ERROR ? IssueSeverity.WARNING : null;
	}

	public String category() {
		return category;
	}

	public void cycleCategory(final java.util.List<String> categories) {
		if (categories.isEmpty()) {
			category = null;
			return;
		}
		final var index = category == null ? -1 : categories.indexOf(category);
		// Advances to the next category and wraps to null after the last one; an unknown current
		// category gives index -1 and selects the first. With [a, b] the cycle runs null, a, b,
		// null.
		category = index + 1 >= categories.size() ? null : categories.get(index + 1);
	}

	public void beginRows() {
		rows.clear();
	}

	public void row(final MapEditorView view, final MapEditorIssueView issue, final int top) {
		final var index = view.issues().indexOf(issue);
		// Issues that occur more than once in the list are not recorded as rows, so they can never
		// become the anchor.
		if (index >= 0 && view.issues().lastIndexOf(issue) == index)
			rows.add(new Row(key(view, index), top));
	}

	public void select(final MapEditorView view, final MapEditorIssueView issue, final int scroll, final int viewportTop) {
		final var index = view.issues().indexOf(issue);
		if (index < 0 || view.issues().lastIndexOf(issue) != index) {
			selected = null;
			return;
		}
		selected = key(view, index);
		lastSelected = issue;
		selectedGeneration = view.evidence().positionalGeneration();
		scrollOffset = scroll;
		anchor = null;
		// Anchors to the last row whose top is at or above viewportTop, or to the first row if
		// there is none, and anchorOffset keeps how far the viewport top lies below that row. With
		// rows at 0, 20 and 40 and viewportTop 25, the row at 20 becomes the anchor with offset 5.
		for (var i = 0; i < rows.size(); ++i) {
			final var row = rows.get(i);
			if (row.top() <= viewportTop || anchor == null) {
				anchor = row.key();
				anchorOffset = viewportTop - row.top();
				anchorIndex = i;
			}
			if (row.top() > viewportTop) break;
		}
	}

	public boolean hasSelection() {
		return selected != null;
	}

	public int scrollOffset(final int viewportTop) {
		// Without recorded rows or an anchor, the raw scroll value saved by select is returned.
		if (rows.isEmpty() || anchor == null) return scrollOffset;
		final var match = rows.stream().filter(row -> row.key().equals(anchor)).toList();
		// If the anchor key is missing or duplicated, the row at the old anchor position, clamped
		// to the last row, is used instead. Continuing the example: if the anchored row now starts
		// at 60, the result is 60 - 25 + 5 = 40, and it never goes below 0.
		final var row = match.size() == 1 ? match.getFirst() : rows.get(Math.min(anchorIndex, rows.size() - 1));
		return Math.max(0, row.top() - viewportTop + anchorOffset);
	}

	public State state(final MapEditorView view) {
		if (selected == null || view == null) return State.TARGET_CHANGED;
		final var matches = matches(view).size();
		if (matches > 1 || matches == 1 && view.evidence().ambiguous().contains(matches(view).getFirst()))
			return State.TARGET_CHANGED;
		// Marker issues on houses, seats and execution points depend on positions, so any change
		// in positional generation since selection, or a negative stored generation, marks them as
		// changed.
		if (selected.subject() instanceof EditorIssueSubject.Marker subject
			&& (subject.target().kind() == EditorTargetKind.HOUSE
			|| subject.target().kind() == EditorTargetKind.SEAT
			|| subject.target().kind() == EditorTargetKind.EXECUTION)
			&& (selectedGeneration < 0 || view.evidence().positionalGeneration() != selectedGeneration))
			return State.TARGET_CHANGED;
		final var stamp = view.evidence().completed().get(selected.source());
		final var current = view.evidence().current();
		// A pass counts as current only when the revisions it checked equal the current ones:
		// DEFINITION compares the draft, CARTOGRAPHY the cartography, and the world-based passes
		// both draft and world.
		final var currentPass = stamp != null && switch (selected.source()) {
			case DEFINITION -> stamp.draftRevision() == current.draftRevision();
			case CARTOGRAPHY -> stamp.cartographyRevision() == current.cartographyRevision();
			case WORLD, TOPOLOGY, NAVIGATION, ACOUSTIC_VALIDATION -> stamp.draftRevision() == current.draftRevision()
				&& stamp.worldRevision() == current.worldRevision();
			case UNKNOWN -> false;
		};
		if (!currentPass) return State.RECHECK_REQUIRED;
		if (matches == 1) return State.REPORTED;
		// An issue missing from a current pass counts as resolved only when the whole report is
		// loaded and no filter hides it; otherwise it may be on a page that has not been fetched.
		return view.evidence().total() <= view.issues().size()
			&& query.isEmpty() && severity == null && category == null
			? State.RESOLVED
			: State.RESULT_NOT_LOADED;
	}

	public MapEditorIssueView selected(final MapEditorView view) {
		// Falls back to the issue captured at selection time whenever the selection is not
		// currently reported.
		return state(view) == State.REPORTED ? view.issues().get(matches(view).getFirst()) : lastSelected;
	}

	public List<MapEditorIssueView> filter(final List<MapEditorIssueView> issues) {
		// Matches the query against each issue's code, path and localized message, then sorts
		// errors first and orders by category after that.
		final var needle = query.strip().toLowerCase(Locale.ROOT);
		return issues.stream()
			.filter(issue -> severity == null || issue.severity() == severity)
			.filter(issue -> category == null || Objects.equals(category, issue.category()))
			.filter(issue -> needle.isEmpty()
				|| (issue.code() + " " + issue.path() + " " + MapEditorIssueText.message(issue).getString())
				.toLowerCase(Locale.ROOT)
				.contains(needle))
			.sorted(Comparator.comparing((MapEditorIssueView issue) -> issue.severity() != IssueSeverity.ERROR)
				.thenComparing(MapEditorIssueView::category))
			.toList();
	}

	public void clear() {
		searchLanguage = "";
		translatedCodes = java.util.List.of();
		requestedOffset = 0;
		technicalDetails = false;
		query = "";
		severity = null;
		category = null;
		selected = null;
		lastSelected = null;
		anchor = null;
		rows.clear();
		scrollOffset = 0;
	}
}
