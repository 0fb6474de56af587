/*
 * Identifies one relay session by a non-negative local generation paired with a required remote
 * session key.
 */
package net.dornerex.veiled.server.hosting;

import java.util.Objects;

import net.dornerex.veiled.hosting.protocol.session.SessionKey;

public record RelayEpoch(long localGeneration,SessionKey remoteSession){
    public RelayEpoch{ if(localGeneration<0)throw new IllegalArgumentException("generation"); Objects.requireNonNull(remoteSession); }
}
