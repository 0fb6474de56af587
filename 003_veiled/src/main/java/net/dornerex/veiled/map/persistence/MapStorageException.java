/*
 * Runtime exception for map storage failures, carrying a Kind, the map ID, any validation issues
 * and an optional publication outcome; its message is the kind and the map ID.
 */
package net.dornerex.veiled.map.persistence;

import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.map.publication.PublicationOutcome;
import net.dornerex.veiled.map.validation.ValidationIssue;

public final class MapStorageException extends RuntimeException {
	private final Kind kind;
	private final String mapId;
	private final List<ValidationIssue> issues;
	private final PublicationOutcome outcome;

	public enum Kind { NOT_FOUND, MIGRATION_UNAVAILABLE, INVALID_CONTENT, STORAGE_FAILURE, RECONCILIATION_REQUIRED, COMMITTED_CLEANUP_FAILED }

	public MapStorageException(Kind kind, String mapId, Throwable cause) {
		// This short form carries no validation issues and a null outcome.
		this(kind, mapId, cause, List.of(), null);
	}

	public MapStorageException(Kind kind, String mapId, Throwable cause, List<ValidationIssue> issues,
			PublicationOutcome outcome) {
		// For NOT_FOUND and map `alpha` the message is `NOT_FOUND: alpha`; a null kind or mapId
		// then fails in requireNonNull.
		super(kind + ": " + mapId, cause);
		this.kind = Objects.requireNonNull(kind);
		this.mapId = Objects.requireNonNull(mapId);
		// The copy is unmodifiable and rejects a null list or null elements.
		this.issues = List.copyOf(issues);
		this.outcome = outcome;
	}

	public Kind kind() { return this.kind; }
	public String mapId() { return this.mapId; }
	public List<ValidationIssue> issues() { return this.issues; }
	public PublicationOutcome outcome() { return this.outcome; }
}
