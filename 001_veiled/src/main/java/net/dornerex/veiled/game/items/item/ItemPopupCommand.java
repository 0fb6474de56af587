/*
 * Describes the actions a player can request from an item popup, each naming the item it was
 * started from. It also holds records for the match state at request time and for a target item
 * tied to an actor, match, revision, location and route.
 */
package net.dornerex.veiled.game.items.item;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.items.document.DocumentRecord;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.session.state.MatchPhase;

/**
 * The interface is sealed to exactly these five records, so a switch over a command can be
 * exhaustive without a default branch.
 */
public sealed interface ItemPopupCommand permits ItemPopupCommand.SealDocument,
        ItemPopupCommand.SendLetter, ItemPopupCommand.SignContract,
        ItemPopupCommand.RegisterWill, ItemPopupCommand.Inspect {
    UUID sourceItem();

    /**
     * Only sourceItem and kind are checked, so recipient may be null.
     */
    record SealDocument(UUID sourceItem, DocumentRecord.Kind kind,
                        UUID recipient) implements ItemPopupCommand {
        public SealDocument {
            Objects.requireNonNull(sourceItem);
            Objects.requireNonNull(kind);
        }
    }

    /**
     * Only sourceItem is required, so recipient may be null.
     */
    record SendLetter(UUID sourceItem, UUID recipient) implements ItemPopupCommand {
        public SendLetter {
            Objects.requireNonNull(sourceItem);
        }
    }

    record SignContract(UUID sourceItem) implements ItemPopupCommand {
        public SignContract {
            Objects.requireNonNull(sourceItem);
        }
    }

    record RegisterWill(UUID sourceItem) implements ItemPopupCommand {
        public RegisterWill {
            Objects.requireNonNull(sourceItem);
        }
    }

    /**
     * Both item ids are required. The expected revision is stored as given and is not
     * range-checked.
     */
    record Inspect(UUID sourceItem, UUID targetItem,
                   long expectedTargetRevision) implements ItemPopupCommand {
        public Inspect {
            Objects.requireNonNull(sourceItem);
            Objects.requireNonNull(targetItem);
        }
    }

    record Context(MatchPhase phase, int round, long tick,
                   Set<UUID> livingParticipants, UUID seal,
                   TargetAuthorization target) {
        public Context {
            Objects.requireNonNull(phase);
            // Set.copyOf stores an unmodifiable snapshot and throws NullPointerException for a
            // null set or element. Seal and target may still be null.
            livingParticipants = Set.copyOf(livingParticipants);
        }
    }

    /**
     * Every field except the primitive revision must be non-null.
     */
    record TargetAuthorization(UUID actor, UUID match, UUID item, long revision,
                               ItemLocation location, Route route) {
        public TargetAuthorization {
            Objects.requireNonNull(actor);
            Objects.requireNonNull(match);
            Objects.requireNonNull(item);
            Objects.requireNonNull(location);
            Objects.requireNonNull(route);
        }

        public enum Route {INVENTORY, GROUND}
    }
}
