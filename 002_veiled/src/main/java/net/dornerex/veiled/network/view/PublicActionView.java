/*
 * One publicly visible action: when it happened, who acted, its presentation id, its kind and its
 * target.
 */
package net.dornerex.veiled.network.view;

import java.util.UUID;

public record PublicActionView(int round, long tick, UUID actorId, String presentationId, PublicActionKind kind,
                               AbilityTargetData target){}
