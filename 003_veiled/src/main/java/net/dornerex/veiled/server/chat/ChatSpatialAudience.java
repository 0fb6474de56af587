/*
 * Answers whether one connection can hear another inside a captured spatial voice snapshot. Both
 * endpoints must be active in the same non-null context, and each endpoint's epoch must equal the
 * epoch that the context's contribution recorded for that player. The contribution's acoustics
 * then give the final answer.
 */
package net.dornerex.veiled.server.chat;

import net.dornerex.veiled.infrastructure.voice.SpatialVoiceSnapshot;

public final class ChatSpatialAudience
{
    private ChatSpatialAudience()
    {
    }
    
    public static boolean mayHear(
        SpatialVoiceSnapshot snapshot,
        Object speakerConnection,
        Object listenerConnection)
    {
        SpatialVoiceSnapshot.Endpoint from = snapshot.endpoint(speakerConnection);
        SpatialVoiceSnapshot.Endpoint to = snapshot.endpoint(listenerConnection);
        if(from == null || to == null
            || from.status() != SpatialVoiceSnapshot.Status.ACTIVE
            || to.status() != SpatialVoiceSnapshot.Status.ACTIVE
            || from.contextId() == null
            || !from.contextId().equals(to.contextId()))
        {
            return false;
        }
        SpatialVoiceSnapshot.Contribution contribution =
            snapshot.contributions().get(from.contextId());
        // Both endpoints must match the epochs recorded in the context's contribution
        if(contribution == null
            || !Long.valueOf(from.epoch()).equals(contribution.epochs().get(from.playerId()))
            || !Long.valueOf(to.epoch()).equals(contribution.epochs().get(to.playerId())))
            return false;
        return contribution.acoustics().canHear(from.playerId(), to.playerId());
    }
}
