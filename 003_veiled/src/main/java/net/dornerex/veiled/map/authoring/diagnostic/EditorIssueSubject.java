package net.dornerex.veiled.map.authoring.diagnostic;

import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.cartography.editing.CartographyIssueTarget;
import net.dornerex.veiled.map.spatial.SpatialEditorTarget;
import net.dornerex.veiled.map.validation.IssueLocation;

/// Durable subject of one diagnostic without embedding its current report offset.
public sealed interface EditorIssueSubject {
    /// A game default identified by its setting identifier.
    record Setting(String id) implements EditorIssueSubject {}

    /// A scalar field whose path is already semantic.
    record FixedField(String field) implements EditorIssueSubject {}

    /// A marker resolved through the editor target model.
    record Marker(EditorTarget target) implements EditorIssueSubject {}

    /// A cartography item resolved through its issue target.
    record Cartography(CartographyIssueTarget target) implements EditorIssueSubject {}

    /// A spatial field owned by the canonical target registry.
    record Spatial(SpatialEditorTarget target) implements EditorIssueSubject {}

    /// A raw definition path without a stronger semantic owner.
    record Definition(String path) implements EditorIssueSubject {}

    /// A world-derived fact identified by its location.
    record World(IssueLocation location) implements EditorIssueSubject {}
}
