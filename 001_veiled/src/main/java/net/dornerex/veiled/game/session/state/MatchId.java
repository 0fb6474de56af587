package net.dornerex.veiled.game.session.state;

import java.util.Objects;
import java.util.UUID;

/** Identity of one match. Used in file names, so its text form is the bare UUID. */
public record MatchId(UUID value) {
    public MatchId {
        Objects.requireNonNull(value);
    }

    public static MatchId create() {
        return new MatchId(UUID.randomUUID());
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
