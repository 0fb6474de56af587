/*
 * Carries one save: workspace, initiating user, document and world revisions, the definition,
 * draft or published kind, and an exit-after-save flag.
 */
package net.dornerex.veiled.map;

import java.util.UUID;

public record MapSaveRequest(UUID workspaceId,
                             UUID initiatedBy,
                             long documentRevision,
                             long worldRevision,
                             MapDefinition definition,
                             MapSaveTransaction.SaveKind kind,
                             boolean exitAfterSave) { }
