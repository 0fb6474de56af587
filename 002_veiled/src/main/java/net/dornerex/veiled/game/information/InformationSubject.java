/*
 * Names who an observation is about: nobody, one player, or a group of at least two distinct
 * players. players() gives the same list view for each of the three forms.
 */
package net.dornerex.veiled.game.information;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public sealed interface InformationSubject permits
        InformationSubject.None,
        InformationSubject.Player,
        InformationSubject.Players {

    record None() implements InformationSubject {}

    record Player(UUID player) implements InformationSubject {
        public Player {
            Objects.requireNonNull(player);
        }
    }

    record Players(List<UUID> players) implements InformationSubject {
        public Players {
            players = List.copyOf(players);
            // A group needs at least two ids and no repeats, so a list of one id, or of the same
            // id twice, throws.
            if (players.size() < 2
                    || players.stream().distinct().count() != players.size()) {
                throw new IllegalArgumentException(
                        "A multi-player subject requires distinct players");
            }
        }
    }

    /**
     * Null becomes None instead of failing, unlike player(), whose record constructor rejects
     * null.
     */
    static InformationSubject of(UUID player) {
        return player == null ? new None() : new Player(player);
    }

    static InformationSubject none() {
        return new None();
    }

    static InformationSubject player(UUID player) {
        return new Player(player);
    }

    static InformationSubject players(Collection<UUID> players) {
        return new Players(List.copyOf(players));
    }

    /**
     * None gives an empty list and Player a one-element list; for Players, the record's own
     * accessor answers this call.
     */
    default List<UUID> players() {
        return switch (this) {
            case None ignored -> List.of();
            case Player single -> List.of(single.player());
            case Players multiple -> multiple.players();
        };
    }
}
