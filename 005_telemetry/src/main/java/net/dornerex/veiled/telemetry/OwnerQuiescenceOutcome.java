package net.dornerex.veiled.telemetry;

/// How the owner of a close attempt finished quiescing its producers.
public enum OwnerQuiescenceOutcome {
    COMPLETED,
    INCOMPLETE
}
