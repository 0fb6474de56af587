/*
 * Holds at most one pending navigation request, stamped with the editor session it came from,
 * until the inspector consumes it with take. issue stores a validation issue as its key and direct
 * stores a cartography target as given; both do nothing for a null view and replace any earlier
 * request. take clears the request before checking it, so each request is used at most once. It
 * returns a target only when the session still matches and the target's page and object still
 * exist in the current cartography book.
 */
package net.dornerex.veiled.client.editor.cartography;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.validation.EditorValidationWorklist;
import net.dornerex.veiled.map.authoring.diagnostic.EditorIssueKey;
import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.cartography.editing.CartographyIssueTarget;
import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;

/** Coordination-only navigation request between Diagnostics and the manuscript inspector. */
public final class CartographyFocus {
	private Request pending;

	private sealed interface Request permits Issue, Direct {
		UUID sessionId();
	}

	private record Issue(UUID sessionId, EditorIssueKey key) implements Request {}

	private record Direct(UUID sessionId, CartographyIssueTarget target) implements Request {}

	public void issue(final MapEditorView view, final MapEditorIssueView issue) {
		// The key is null when the issue cannot be matched to exactly one issue in this view; the
		// request is still stored, and take then returns null for it.
		if (view != null) pending = new Issue(view.sessionId(),
			ClientMapEditorState.validation().keyFor(view, issue));
	}

	public void direct(final MapEditorView view, final CartographyIssueTarget target) {
		if (view != null) pending = new Direct(view.sessionId(), target);
	}

	public void clear() {
		pending = null;
	}

	/** Resolves a world semantic target to its current region view, or null when its index is out of range. */
	public static MapEditorRegionView worldTarget(final MapEditorView view, final EditorTarget target) {
		// Only HOUSE, SEAT and EXECUTION use the index, and only its upper bound is checked: index
		// 3 with two slots yields null.
		return switch (target.kind()) {
			case DAY_SPAWN -> view.daySpawn();
			case MEETING_AREA -> view.meetingArea();
			case HOUSE -> target.index() < view.slots().size()
				? view.slots().get(target.index()).house()
				: null;
			case SEAT -> target.index() < view.slots().size() ? view.slots().get(target.index()).seat() : null;
			case EXECUTION -> target.index() < view.executionPositions().size()
				? view.executionPositions().get(target.index())
				: null;
		};
	}

	public CartographyIssueTarget take(final MapEditorView view) {
		final var request = pending;
		pending = null;
		if (request == null || view == null || !view.sessionId().equals(request.sessionId())) return null;
		if (request instanceof Direct direct) return present(direct.target()) ? direct.target() : null;
		final var issue = (Issue) request;
		final var validation = ClientMapEditorState.validation();
		if (issue.key() == null) return null;
		// An issue that is already selected but no longer REPORTED by the worklist is not
		// navigated to, so the inspector never jumps to a stale target.
		if (Objects.equals(issue.key(), validation.selectedKey())
			&& validation.state(view) != EditorValidationWorklist.State.REPORTED)
			return null;
		final var current = validation.resolve(view, issue.key());
		return current != null && present(current.cartography()) ? current.cartography() : null;
	}

	private static boolean present(final CartographyIssueTarget target) {
		final var book = ClientMapEditorState.cartography();
		if (target == null || book == null) return false;
		final var page = book.page(target.pageId());
		if (page == null) return false;
		return switch (target.section()) {
			case "hotspots" -> page.hotspots().stream().anyMatch(value -> value.id().equals(target.objectId()));
			case "worldRegions" -> page.worldRegions().stream()
				.anyMatch(value -> value.id().equals(target.objectId()));
			case "drawing.elements" -> page.drawing().elements().stream()
				.anyMatch(value -> value.id().equals(target.objectId()));
			// Sections other than these three are not checked and count as present once the page
			// exists.
			default -> true;
		};
	}
}
