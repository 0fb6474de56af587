package net.dornerex.veiled.game.session.random;

import java.util.EnumMap;
import java.util.Objects;

/// One independent random stream per domain, each seeded from the match seed.
public final class MatchRandomStreams {
    private final EnumMap<RandomDomain, GameRandom> streams = new EnumMap<>(RandomDomain.class);

    public MatchRandomStreams(long seed) {
        for (RandomDomain domain : RandomDomain.values()) {
            // Each domain's seed is derived from the match seed. The same match seed reproduces
            // every stream, and draws in one domain never shift another.
            streams.put(domain, new GameRandom(domain.seed(seed)));
        }
    }

    public GameRandom stream(RandomDomain domain) {
        return Objects.requireNonNull(streams.get(domain));
    }
}
