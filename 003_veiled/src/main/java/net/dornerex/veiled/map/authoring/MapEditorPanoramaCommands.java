/*
 * Guards panorama edits against stale requests by tying each one to an administrator's editor
 * session id and draft revision. panoramaContext checks that the workspace is editable, that the
 * admin is in their current editor world and that session and revision still match, then captures
 * the workspace id and world revision. attachPanorama rebuilds that context and stores the
 * panorama only if the new context is still equal. editPanorama clears the stored reference or
 * changes its yaw through the owner's mutate.
 */
package net.dornerex.veiled.map.authoring;

import java.util.UUID;

import net.dornerex.veiled.hosting.catalogue.release.MapPanoramaRef;
import net.dornerex.veiled.map.persistence.PanoramaStore;
import net.dornerex.veiled.map.runtime.EditorRuntimeRegistry;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.server.level.ServerPlayer;

/** Panorama captures, detachments, yaw edits, and draft ownership checks. */
final class MapEditorPanoramaCommands {
    private final MapEditorService owner;
    private final EditorRuntimeRegistry editorWorlds;

    MapEditorPanoramaCommands(MapEditorService owner) {
        this.owner = owner;
        editorWorlds = owner.editorWorlds;
    }

    /**
     * Check that never throws: false when the actor has no session or when the session id or draft
     * revision differs.
     */
    boolean ownsPanoramaRevision(UUID actor, UUID session, long draftRevision) {
        MapEditorSession current = owner.sessionFor(actor);
        return current != null && current.sessionId().equals(session)
            && current.document().draftRevision() == draftRevision;
    }

    MapEditorService.PanoramaContext panoramaContext(
            ServerPlayer actor,
            UUID session,
            long draftRevision
    ) {
        // Order of checks: session lookup, editable workspace, current editor world, then the
        // staleness test.
        MapEditorSession current = owner.session(actor);
        current.workspace().requireEditable();
        editorWorlds.requireCurrent(actor);
        if (!current.sessionId().equals(session)
                || current.document().draftRevision() != draftRevision) {
            throw VeiledOperationException.translated("error.veiled.map.panorama.stale");
        }
        // The context also records the workspace id and the runtime's world revision, so a later
        // equals comparison detects a change in either.
        return new MapEditorService.PanoramaContext(session, current.workspace().id(), draftRevision,
            editorWorlds.worldRevision(current.workspace().runtime()));
    }

    void attachPanorama(
            ServerPlayer actor,
            MapEditorService.PanoramaContext context,
            PanoramaStore.VerifiedPanorama panorama,
            float yaw
    ) {
        MapEditorService.PanoramaContext current = panoramaContext(
            actor, context.session(), context.draftRevision());
        // Comparing the freshly built context with equals rejects an attach whose workspace or
        // world revision moved on since the context was issued, not only one whose draft revision
        // changed.
        if (!current.equals(context)) {
            throw VeiledOperationException.translated("error.veiled.map.panorama.stale");
        }
        owner.mutate(actor, draft -> draft.setPanorama(
            new MapPanoramaRef(panorama.contentDigest(), yaw)));
    }

    MapPanoramaRef panorama(UUID actor) {
        MapEditorSession current = owner.sessionFor(actor);
        return current == null ? null : current.document().draft().panorama();
    }

    void editPanorama(
            ServerPlayer actor,
            UUID session,
            long revision,
            boolean clear,
            float yaw
    ) {
        // Called only for its checks; a stale session or revision throws before the draft changes.
        panoramaContext(actor, session, revision);
        owner.mutate(actor, draft -> {
            MapPanoramaRef previous = draft.panorama();
            if (clear) {
                draft.setPanorama(null);
            } else if (previous != null) {
                draft.setPanorama(new MapPanoramaRef(previous.contentDigest(), yaw));
            }
        });
    }
}
