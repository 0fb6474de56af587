/*
 * Immutable state of a film roll. The constructor rejects a null id or type and a negative count.
 * consumeExposure returns a copy with one fewer exposure and throws once none remain.
 */
package net.dornerex.veiled.game.items.photography;

import java.util.UUID;

public record FilmState(
        UUID filmId, FilmState.Type type, int remainingExposures) {

    public enum Type {
        BLACK_AND_WHITE,
        COLOR
    }

    public FilmState {
        if (filmId == null
                || type == null
                || remainingExposures < 0) {
            throw new IllegalArgumentException("Invalid film state");
        }
    }

    public FilmState consumeExposure() {
        if (remainingExposures < 1) {
            throw new IllegalStateException("Film exhausted");
        }
        return new FilmState(
                filmId, type, remainingExposures - 1);
    }
}
