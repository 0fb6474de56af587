package net.dornerex.veiled.map.authoring.diagnostic;

/// Draft, world and cartography revisions that a validation pass ran against.
public record ValidationStamp(long draftRevision, long worldRevision, long cartographyRevision) {}
