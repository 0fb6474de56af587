package net.dornerex.veiled.game.session.random;

/// Independent random streams of a match. Each domain derives its own seed from the match seed.
public enum RandomDomain {
    ROSTER,
    PUBLIC_ROSTER_SETUP,
    SETUP_INFORMATION,
    NIGHT_RESOLUTION,
    ROLE_TRIGGER,
    PRESENTATION_DELAY,
    FORENSICS,
    ECONOMY;

    /// Deterministic for the same match seed, and distinct per domain: the domain's salt comes
    /// from its name (not its order), and the SplitMix64 finaliser is a bijection on the mixed value.
    public long seed(long matchSeed) {
        long salt = 0xcbf29ce484222325L;
        for (int i = 0; i < name().length(); i++) {
            salt = (salt ^ name().charAt(i)) * 0x100000001b3L;
        }
        long z = matchSeed ^ salt;
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
}
