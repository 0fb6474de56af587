package net.dornerex.veiled.audience;

/// How a player observes a match; ADMIN is the administrative mode.
public enum ObserverMode {
    /**
     * Ordinary observation; administrative() is false for it.
     */
    NORMAL,
    ADMIN
}
