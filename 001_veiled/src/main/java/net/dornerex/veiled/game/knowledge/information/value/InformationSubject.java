/*
 * Models who a piece of information is about: no one, one player, or a group of at least two
 * distinct players, with players() giving all three the same list view.
 */
package net.dornerex.veiled.game.knowledge.information.value;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public sealed interface InformationSubject
        permits InformationSubject.None, InformationSubject.Player, InformationSubject.Players {
    record None() implements InformationSubject {
    }

    record Player(UUID player) implements InformationSubject {
        public Player {
            Objects.requireNonNull(player);
        }
    }

    record Players(List<UUID> players) implements InformationSubject {
        public Players {
            players = List.copyOf(players);
            // List.copyOf above already rejects null entries; this adds the size and distinctness
            // rules, so [A, A] fails.
            if (players.size() < 2 || players.stream().distinct().count() != players.size()) {
                throw new IllegalArgumentException("A multi-player subject requires distinct players");
            }
        }
    }

    /**
     * Unlike player, which rejects null, of maps a null id to None.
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

    default List<UUID> players() {
        return switch (this) {
            case None ignored -> List.of();
            case Player player -> List.of(player.player());
            // For Players this calls the record's own accessor, which replaces this default
            // method, so there is no recursion.
            case Players players -> players.players();
        };
    }
}
