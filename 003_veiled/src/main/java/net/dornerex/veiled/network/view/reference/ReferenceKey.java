/*
 * Identifies reference content by room epoch and match id; both are required.
 */
package net.dornerex.veiled.network.view.reference;

import java.util.Objects;
import java.util.UUID;

public record ReferenceKey(UUID roomEpoch,UUID matchId){public ReferenceKey{Objects.requireNonNull(roomEpoch);Objects.requireNonNull(matchId);}}
