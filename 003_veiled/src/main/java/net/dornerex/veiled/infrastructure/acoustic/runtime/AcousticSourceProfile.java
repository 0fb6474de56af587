/*
 * A speaker and profile whose distance field was not yet cached.
 */
package net.dornerex.veiled.infrastructure.acoustic.runtime;

import java.util.UUID;

public record AcousticSourceProfile(UUID source,AcousticListeningProfile profile) {}
