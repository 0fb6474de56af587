package net.dornerex.veiled.map.persistence;

import java.util.UUID;

import net.dornerex.veiled.map.model.MapDefinition;

/// A save command for a map definition.
public record MapSaveRequest(UUID workspaceId,
                             UUID initiatedBy,
                             long documentRevision,
                             long worldRevision,
                             MapDefinition definition,
                             MapSaveTransaction.SaveKind kind,
                             boolean exitAfterSave) {
}
