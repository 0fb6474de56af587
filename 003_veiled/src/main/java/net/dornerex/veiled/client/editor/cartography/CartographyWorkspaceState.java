/*
 * Keeps the cartography editor's transient selections (inspector tab, page, object, region and
 * link) together with the revision stamps of the last accepted view. accept must be given each new
 * view: when its session differs from the stored one, every field is reset before the new
 * revisions are recorded. Setting the object also records the draft revision at which it was
 * chosen, so callers can compare that stamp with later revisions.
 */
package net.dornerex.veiled.client.editor.cartography;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.map.cartography.model.MapHotspot;
import net.dornerex.veiled.network.view.cartography.MapEditorView;

/** Ephemeral UI state that is cleared whenever the editor session changes. */
public final class CartographyWorkspaceState {
	public enum Inspector {
		DRAWING,
		PAGE,
		LABEL,
		LINK,
		PROJECTION,
		REGIONS,
		SETTINGS,
		WORLD_BRUSH
	}

	public record Revisions(UUID session, long draft, long view, long cartography) {}

	private Revisions revisions;
	private Inspector inspector = Inspector.DRAWING;
	private String page, object, region;
	private MapHotspot link;
	/**
	 * -1 means no draft revision is recorded; clear restores both fields to it.
	 */
	private long selectionDraft = -1L, formDraft = -1L;

	public void accept(final MapEditorView view) {
		// No reset happens on the very first view, because revisions is still null then.
		if (revisions != null && !revisions.session().equals(view.sessionId())) clear();
		revisions = new Revisions(view.sessionId(), view.draftRevision(), view.viewRevision(),
			view.cartography().revision());
	}

	public void clear() {
		revisions = null;
		inspector = Inspector.DRAWING;
		page = object = region = null;
		link = null;
		selectionDraft = formDraft = -1L;
	}

	public Inspector inspector() {
		return inspector;
	}

	public void inspector(final Inspector value) {
		inspector = Objects.requireNonNull(value);
	}

	public Revisions revisions() {
		return revisions;
	}

	public String page() {
		return page;
	}

	public void page(final String value) {
		page = value;
	}

	public String region() {
		return region;
	}

	public void region(final String value) {
		region = value;
	}

	public MapHotspot link() {
		return link;
	}

	public void link(final MapHotspot value) {
		link = value;
	}

	public String object() {
		return object;
	}

	public void object(final String value) {
		object = value;
		// With no accepted view or a null object the stamp is -1; object("a") after accepting
		// draft revision 7 stores 7.
		selectionDraft = revisions != null && value != null ? revisions.draft() : -1L;
	}

	public long formDraft() {
		return formDraft;
	}

	public void formDraft(final long value) {
		formDraft = value;
	}

	public long selectionDraft() {
		return selectionDraft;
	}

	public void selectionDraft(final long value) {
		selectionDraft = value;
	}
}
