/*
 * Translation key plus typed arguments for recap text. The arguments form a closed set of kinds.
 * Nested and Sequence let a message carry other messages as arguments, so text can be built as a
 * tree.
 */
package net.dornerex.veiled.presentation.recap.model;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.presentation.text.GameTerm;

public record RecapMessage(String key, List<Argument> arguments) {
    /**
     * The key must be non-blank; the arguments are copied, so a null element is rejected.
     */
    public RecapMessage {
        Objects.requireNonNull(key, "key");
        if (key.isBlank()) {
            throw new IllegalArgumentException("Blank translation key");
        }
        arguments = List.copyOf(arguments);
    }

    /**
     * Varargs shortcut; List.of rejects a null array element.
     */
    public static RecapMessage of(String key, Argument... arguments) {
        return new RecapMessage(key, List.of(arguments));
    }

    /**
     * Sealed, so a switch over arguments can cover every kind without a default.
     */
    public sealed interface Argument permits
            Player,
            Role,
            Text,
            Number,
            Nested,
            Sequence,
            TeamRef,
            ArchetypeRef,
            TermRef {
    }

    public record TeamRef(Team value) implements Argument {
        public TeamRef {
            Objects.requireNonNull(value);
        }
    }

    public record ArchetypeRef(RoleArchetype value) implements Argument {
        public ArchetypeRef {
            Objects.requireNonNull(value);
        }
    }

    /**
     * The id is checked through GameTerm.require when the argument is built.
     */
    public record TermRef(String id) implements Argument {
        public TermRef {
            GameTerm.require(id);
        }
    }

    public record Player(UUID id) implements Argument {
        public Player {
            Objects.requireNonNull(id);
        }
    }

    public record Role(String id) implements Argument {
        public Role {
            Objects.requireNonNull(id);
        }
    }

    public record Text(String value) implements Argument {
        public Text {
            Objects.requireNonNull(value);
        }
    }

    /**
     * Any long is accepted, including negative values.
     */
    public record Number(long value) implements Argument {
    }

    public record Nested(RecapMessage value) implements Argument {
        public Nested {
            Objects.requireNonNull(value);
        }
    }

    /**
     * The list is copied, so it can't change after construction; an empty list is allowed.
     */
    public record Sequence(List<RecapMessage> values) implements Argument {
        public Sequence {
            values = List.copyOf(values);
        }
    }
}
