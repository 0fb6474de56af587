/*
 * Serializes a lobby status view to a registry byte buffer and rebuilds it on the other side.
 * `write` emits the destination, lifecycle, preparation generation, tutorial admission and an
 * optional admin block, and `read` consumes exactly that sequence. The stream carries no field
 * names, so each writer and its reader must keep the same order. Each enum travels as one byte
 * from an explicit tag table, and an unknown tag on read throws `DecoderException`. Optional
 * values use the buffer's `writeNullable`/`readNullable` presence flag. The token, action and
 * result helpers are public; the rest are private.
 */
package net.dornerex.veiled.network.codec.setup;

import io.netty.handler.codec.DecoderException;

import java.util.EnumSet;
import java.util.Optional;

import net.dornerex.veiled.network.payload.setup.room.LobbyActionResultPayload;
import net.dornerex.veiled.network.view.setup.room.LobbyActionToken;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminAction;
import net.dornerex.veiled.network.view.setup.room.LobbyAdminView;
import net.dornerex.veiled.network.view.setup.room.LobbyDiagnosticView;
import net.dornerex.veiled.network.view.setup.room.LobbyStatusView;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class LobbyStatusViewCodec {
    private LobbyStatusViewCodec() {}

    public static void write(RegistryFriendlyByteBuf buffer, LobbyStatusView status) {
        destination(buffer, status.destination());
        lifecycle(buffer, status.lifecycle());
        buffer.writeVarLong(status.preparationGeneration());
        tutorialAdmission(buffer, status.tutorialAdmission());
        // The Optional is turned into null so that `writeNullable` writes only a false presence
        // flag when there is no admin view, and writes true followed by the full admin block
        // otherwise.
        buffer.writeNullable(status.administration().orElse(null), (out, admin) -> writeAdmin(buffer, admin));
    }

    /**
     * Java evaluates constructor arguments left to right, so the argument order here is the decode
     * order and must match the call order in `write`; swapping two arguments would desynchronize
     * the stream.
     */
    public static LobbyStatusView read(RegistryFriendlyByteBuf buffer) {
        return new LobbyStatusView(
                destination(buffer), lifecycle(buffer), buffer.readVarLong(), tutorialAdmission(buffer),
                Optional.ofNullable(buffer.readNullable(in -> readAdmin(buffer))));
    }

    /**
     * The field order is the next-restart group, then the inventory generation, the
     * installed/ready/stable releases, stability, the cleanup flag, the preparation step,
     * finalization, two diagnostics, the token and the actions; `readAdmin` depends on this exact
     * sequence.
     */
    private static void writeAdmin(RegistryFriendlyByteBuf buffer, LobbyAdminView admin) {
        var restart = admin.nextRestart();
        buffer.writeBoolean(restart.enabled());
        writeRelease(buffer, restart.target());
        buffer.writeVarLong(restart.stabilityMillis());
        // Tags come from this table, not from `ordinal()`, so reordering the enum constants leaves
        // the wire values unchanged as long as the table and the matching switch in `readAdmin`
        // are kept together.
        buffer.writeByte(switch (restart.availability()) {
            case AVAILABLE -> 0;
            case OFFLINE_DECOMMISSION_REQUIRED -> 1;
            case BUSY -> 2;
            case RECONCILIATION_REQUIRED -> 3;
            case UNREAD -> 4;
        });
        // The UUID of the unresolved operation is present only when the Optional holds one;
        // otherwise only the false flag is written.
        buffer.writeNullable(
                restart.unresolvedOperation().orElse(null), (out, id) -> out.writeUUID(id));
        buffer.writeVarLong(restart.revision());
        buffer.writeVarLong(admin.inventoryGeneration());
        writeRelease(buffer, admin.installedRelease());
        writeRelease(buffer, admin.readyRelease());
        writeRelease(buffer, admin.stableRelease());
        stability(buffer, admin.stability());
        buffer.writeBoolean(admin.cleanupPending());
        preparationStep(buffer, admin.preparationStep());
        finalization(buffer, admin.finalization());
        writeDiagnostic(buffer, admin.operationalFailure());
        writeDiagnostic(buffer, admin.finalizationFailure());
        buffer.writeNullable(
                admin.actionToken().orElse(null), (out, token) -> writeToken(buffer, token));
        // A count byte is followed by one tag per action, written in enum declaration order rather
        // than the set's own order. For example, {RECHECK_PREPARATION, RETRY_PREPARATION} is
        // written as the bytes 2, 0, 2.
        buffer.writeByte(admin.actions().size());
        for (var action : LobbyAdminAction.values()) {
            if (admin.actions().contains(action)) action(buffer, action);
        }
    }

    /**
     * The NextRestart arguments are read left to right: enabled, target release, stability millis,
     * availability, unresolved operation and revision, which mirrors `writeAdmin`. The remaining
     * fields are read into locals first so that they are consumed in stream order after the
     * restart group.
     */
    private static LobbyAdminView readAdmin(RegistryFriendlyByteBuf buffer) {
        var restart = new LobbyAdminView.NextRestart(
                buffer.readBoolean(),
                readRelease(buffer),
                buffer.readVarLong(),
                switch (buffer.readUnsignedByte()) {
                    case 0 -> LobbyAdminView.SelectionAvailability.AVAILABLE;
                    case 1 -> LobbyAdminView.SelectionAvailability.OFFLINE_DECOMMISSION_REQUIRED;
                    case 2 -> LobbyAdminView.SelectionAvailability.BUSY;
                    case 3 -> LobbyAdminView.SelectionAvailability.RECONCILIATION_REQUIRED;
                    case 4 -> LobbyAdminView.SelectionAvailability.UNREAD;
                    // Any byte outside 0–4 cannot name an availability, so decoding stops here
                    // instead of guessing.
                    default -> throw new DecoderException("Unknown lobby selection availability");
                },
                Optional.ofNullable(buffer.readNullable(in -> in.readUUID())),
                buffer.readVarLong());
        var inventoryGeneration = buffer.readVarLong();
        var installed = readRelease(buffer);
        var ready = readRelease(buffer);
        var stable = readRelease(buffer);
        var stability = stability(buffer);
        var cleanup = buffer.readBoolean();
        var step = preparationStep(buffer);
        var finalization = finalization(buffer);
        var operational = readDiagnostic(buffer);
        var finalizationFailure = readDiagnostic(buffer);
        var token = Optional.ofNullable(buffer.readNullable(in -> readToken(buffer)));
        // `readUnsignedByte` yields 0–255, so the count is never negative.
        int count = buffer.readUnsignedByte();
        // Only as many tags as there are action constants (currently three) are accepted, so a
        // count such as 200 is rejected before any tag is read.
        if (count > LobbyAdminAction.values().length) throw new DecoderException("Too many lobby actions");
        var actions = EnumSet.noneOf(LobbyAdminAction.class);
        for (int index = 0; index < count; index++) {
            // `EnumSet.add` returns false on a repeat. For example, count 2 with tags 1, 1 fails
            // on the second tag, so every decoded action appears at most once. The reader does not
            // require the writer's ordering.
            if (!actions.add(action(buffer))) throw new DecoderException("Duplicate lobby action");
        }
        return new LobbyAdminView(
                restart, inventoryGeneration, installed, ready, stable, stability,
                cleanup, step, finalization, operational, finalizationFailure, token, actions);
    }

    /**
     * A release identifier is an optional UTF string capped at 255 characters. `readRelease`
     * applies the same limit, and a longer string fails on either side.
     */
    private static void writeRelease(RegistryFriendlyByteBuf buffer, Optional<String> release) {
        buffer.writeNullable(release.orElse(null), (out, id) -> out.writeUtf(id, 255));
    }

    private static Optional<String> readRelease(RegistryFriendlyByteBuf buffer) {
        return Optional.ofNullable(buffer.readNullable(in -> in.readUtf(255)));
    }

    private static void writeDiagnostic(
            RegistryFriendlyByteBuf buffer, Optional<LobbyDiagnosticView> diagnostic) {
        // The body is a reason tag followed by a second, nested presence flag for the incident
        // UUID, so a present diagnostic without an incident costs two bytes.
        buffer.writeNullable(diagnostic.orElse(null), (out, value) -> {
            reason(buffer, value.reason());
            out.writeNullable(value.incidentId().orElse(null), (incidentOut, id) -> incidentOut.writeUUID(id));
        });
    }

    /**
     * The reason is read before the nested incident flag because the constructor arguments are
     * evaluated in order, which matches `writeDiagnostic`.
     */
    private static Optional<LobbyDiagnosticView> readDiagnostic(RegistryFriendlyByteBuf buffer) {
        return Optional.ofNullable(buffer.readNullable(
                in -> new LobbyDiagnosticView(
                        reason(buffer), Optional.ofNullable(in.readNullable(incidentIn -> incidentIn.readUUID())))));
    }

    /**
     * Two 16-byte UUIDs are followed by two varlongs; `readToken` reads these four fields in the
     * same order.
     */
    public static void writeToken(RegistryFriendlyByteBuf buffer, LobbyActionToken token) {
        buffer.writeUUID(token.roomEpoch());
        buffer.writeUUID(token.installationId());
        buffer.writeVarLong(token.preparationGeneration());
        buffer.writeVarLong(token.actionRevision());
    }

    public static LobbyActionToken readToken(RegistryFriendlyByteBuf buffer) {
        return new LobbyActionToken(
                buffer.readUUID(), buffer.readUUID(), buffer.readVarLong(), buffer.readVarLong());
    }

    /**
     * The two-argument overload writes and the one-argument overload reads; every enum helper
     * below follows this pairing. Destination tags are 0–3.
     */
    private static void destination(RegistryFriendlyByteBuf buffer, LobbyStatusView.Destination value) {
        buffer.writeByte(switch (value) {
            case FALLBACK -> 0;
            case PUBLIC_LOBBY -> 1;
            case RECOVERY -> 2;
            case UNAVAILABLE -> 3;
        });
    }

    /**
     * Returns the Destination for tags 0–3.
     */
    private static LobbyStatusView.Destination destination(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> LobbyStatusView.Destination.FALLBACK;
            case 1 -> LobbyStatusView.Destination.PUBLIC_LOBBY;
            case 2 -> LobbyStatusView.Destination.RECOVERY;
            case 3 -> LobbyStatusView.Destination.UNAVAILABLE;
            default -> throw new DecoderException("Unknown lobby destination tag");
        };
    }

    /**
     * Lifecycle tags are 0–7; `STOPPED` takes the highest value, 7.
     */
    private static void lifecycle(RegistryFriendlyByteBuf buffer, LobbyStatusView.Lifecycle value) {
        buffer.writeByte(switch (value) {
            case DISABLED -> 0;
            case PREPARING -> 1;
            case READY -> 2;
            case CLEANING -> 3;
            case RETRY_WAIT -> 4;
            case RECOVERY_REQUIRED -> 5;
            case STOPPING -> 6;
            case STOPPED -> 7;
        });
    }

    /**
     * Returns the Lifecycle for tags 0–7.
     */
    private static LobbyStatusView.Lifecycle lifecycle(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> LobbyStatusView.Lifecycle.DISABLED;
            case 1 -> LobbyStatusView.Lifecycle.PREPARING;
            case 2 -> LobbyStatusView.Lifecycle.READY;
            case 3 -> LobbyStatusView.Lifecycle.CLEANING;
            case 4 -> LobbyStatusView.Lifecycle.RETRY_WAIT;
            case 5 -> LobbyStatusView.Lifecycle.RECOVERY_REQUIRED;
            case 6 -> LobbyStatusView.Lifecycle.STOPPING;
            case 7 -> LobbyStatusView.Lifecycle.STOPPED;
            default -> throw new DecoderException("Unknown lobby lifecycle tag");
        };
    }

    /**
     * Tutorial admission tags are 0–7. `READY` here is 1 while `Lifecycle.READY` is 2, because
     * each enum has its own tag table.
     */
    private static void tutorialAdmission(
            RegistryFriendlyByteBuf buffer, LobbyStatusView.TutorialAdmission value) {
        buffer.writeByte(switch (value) {
            case NOT_REQUIRED -> 0;
            case READY -> 1;
            case INCOMPLETE -> 2;
            case LOADING -> 3;
            case WRITING -> 4;
            case STORAGE_UNAVAILABLE -> 5;
            case INVALID_CHECKPOINT -> 6;
            case UNSUPPORTED -> 7;
        });
    }

    /**
     * Returns the TutorialAdmission for tags 0–7.
     */
    private static LobbyStatusView.TutorialAdmission tutorialAdmission(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> LobbyStatusView.TutorialAdmission.NOT_REQUIRED;
            case 1 -> LobbyStatusView.TutorialAdmission.READY;
            case 2 -> LobbyStatusView.TutorialAdmission.INCOMPLETE;
            case 3 -> LobbyStatusView.TutorialAdmission.LOADING;
            case 4 -> LobbyStatusView.TutorialAdmission.WRITING;
            case 5 -> LobbyStatusView.TutorialAdmission.STORAGE_UNAVAILABLE;
            case 6 -> LobbyStatusView.TutorialAdmission.INVALID_CHECKPOINT;
            case 7 -> LobbyStatusView.TutorialAdmission.UNSUPPORTED;
            default -> throw new DecoderException("Unknown lobby tutorialAdmission tag");
        };
    }

    /**
     * Preparation step tags are 0–3, with `NONE` as 0.
     */
    private static void preparationStep(RegistryFriendlyByteBuf buffer,
                                        LobbyAdminView.PreparationStep value) {
        buffer.writeByte(switch (value) {
            case NONE -> 0;
            case VERIFYING_ARTIFACTS -> 1;
            case LOADING_CHUNKS -> 2;
            case ATTACHING_SCENE -> 3;
        });
    }

    /**
     * Returns the PreparationStep for tags 0–3.
     */
    private static LobbyAdminView.PreparationStep preparationStep(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> LobbyAdminView.PreparationStep.NONE;
            case 1 -> LobbyAdminView.PreparationStep.VERIFYING_ARTIFACTS;
            case 2 -> LobbyAdminView.PreparationStep.LOADING_CHUNKS;
            case 3 -> LobbyAdminView.PreparationStep.ATTACHING_SCENE;
            default -> throw new DecoderException("Unknown lobby preparationStep tag");
        };
    }

    /**
     * Stability tags are 0–2.
     */
    private static void stability(RegistryFriendlyByteBuf buffer, LobbyAdminView.Stability value) {
        buffer.writeByte(switch (value) {
            case NOT_OBSERVED -> 0;
            case OBSERVING -> 1;
            case CHECKPOINTED -> 2;
        });
    }

    /**
     * Returns the Stability for tags 0–2.
     */
    private static LobbyAdminView.Stability stability(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> LobbyAdminView.Stability.NOT_OBSERVED;
            case 1 -> LobbyAdminView.Stability.OBSERVING;
            case 2 -> LobbyAdminView.Stability.CHECKPOINTED;
            default -> throw new DecoderException("Unknown lobby stability tag");
        };
    }

    /**
     * Finalization tags are 0–5. `RETRY_WAIT` is 3 here but 4 in the lifecycle table, so the two
     * tables are independent.
     */
    private static void finalization(RegistryFriendlyByteBuf buffer,
                                     LobbyAdminView.Finalization value) {
        buffer.writeByte(switch (value) {
            case NOT_REQUIRED -> 0;
            case PENDING -> 1;
            case RUNNING -> 2;
            case RETRY_WAIT -> 3;
            case COMPLETE -> 4;
            case ATTENTION_REQUIRED -> 5;
        });
    }

    /**
     * Returns the Finalization for tags 0–5.
     */
    private static LobbyAdminView.Finalization finalization(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> LobbyAdminView.Finalization.NOT_REQUIRED;
            case 1 -> LobbyAdminView.Finalization.PENDING;
            case 2 -> LobbyAdminView.Finalization.RUNNING;
            case 3 -> LobbyAdminView.Finalization.RETRY_WAIT;
            case 4 -> LobbyAdminView.Finalization.COMPLETE;
            case 5 -> LobbyAdminView.Finalization.ATTENTION_REQUIRED;
            default -> throw new DecoderException("Unknown lobby finalization tag");
        };
    }

    /**
     * Diagnostic reason tags are 0–5. Both diagnostics in the admin block use this table.
     */
    private static void reason(RegistryFriendlyByteBuf buffer, LobbyDiagnosticView.Reason value) {
        buffer.writeByte(switch (value) {
            case ARTIFACT_VERIFICATION -> 0;
            case PREPARATION -> 1;
            case CLEANUP -> 2;
            case FINALIZATION -> 3;
            case CAPACITY_BUSY -> 4;
            case CAPACITY_LIMIT -> 5;
        });
    }

    /**
     * Returns the Reason for tags 0–5.
     */
    private static LobbyDiagnosticView.Reason reason(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> LobbyDiagnosticView.Reason.ARTIFACT_VERIFICATION;
            case 1 -> LobbyDiagnosticView.Reason.PREPARATION;
            case 2 -> LobbyDiagnosticView.Reason.CLEANUP;
            case 3 -> LobbyDiagnosticView.Reason.FINALIZATION;
            case 4 -> LobbyDiagnosticView.Reason.CAPACITY_BUSY;
            case 5 -> LobbyDiagnosticView.Reason.CAPACITY_LIMIT;
            default -> throw new DecoderException("Unknown lobby reason tag");
        };
    }

    /**
     * Action tags are 0–2. This writer is public and is also the one `writeAdmin` uses for each
     * listed action.
     */
    public static void action(RegistryFriendlyByteBuf buffer, LobbyAdminAction value) {
        buffer.writeByte(switch (value) {
            case RETRY_PREPARATION -> 0;
            case RECONCILE_FINALIZATION -> 1;
            case RECHECK_PREPARATION -> 2;
        });
    }

    /**
     * Returns the LobbyAdminAction for tags 0–2. `readAdmin` relies on the exception raised by any
     * other byte.
     */
    public static LobbyAdminAction action(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> LobbyAdminAction.RETRY_PREPARATION;
            case 1 -> LobbyAdminAction.RECONCILE_FINALIZATION;
            case 2 -> LobbyAdminAction.RECHECK_PREPARATION;
            default -> throw new DecoderException("Unknown lobby action tag");
        };
    }

    /**
     * Tags for the action result status are 0–4. This pair is public and is not used by the status
     * view encoding above.
     */
    public static void result(RegistryFriendlyByteBuf buffer, LobbyActionResultPayload.Status value) {
        buffer.writeByte(switch (value) {
            case ACCEPTED -> 0;
            case STALE_CONTEXT -> 1;
            case UNAVAILABLE -> 2;
            case FORBIDDEN -> 3;
            case BUSY -> 4;
        });
    }

    /**
     * Returns the Status for tags 0–4.
     */
    public static LobbyActionResultPayload.Status result(RegistryFriendlyByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> LobbyActionResultPayload.Status.ACCEPTED;
            case 1 -> LobbyActionResultPayload.Status.STALE_CONTEXT;
            case 2 -> LobbyActionResultPayload.Status.UNAVAILABLE;
            case 3 -> LobbyActionResultPayload.Status.FORBIDDEN;
            case 4 -> LobbyActionResultPayload.Status.BUSY;
            default -> throw new DecoderException("Unknown lobby result tag");
        };
    }
}
