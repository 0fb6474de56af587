/*
 * Sends one setup mutation to the server at a time and tracks it through two waits. The first wait
 * is for the server's result for that operation; the second is for a setup snapshot whose config
 * revision has caught up with the one that result reported. apply builds an ApplySetupPayload from
 * a base snapshot and sends it, retry resends it unchanged, receive matches the result by room
 * epoch and operation id and finishes it, and clear drops all tracking. send never touches the
 * network; it turns a typed mutation packet into a SetupPatch and stages it on the dashboard
 * model.
 */
package net.dornerex.veiled.client.setup;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.session.ClientUiRefresh;
import net.dornerex.veiled.client.session.UiDomain;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.network.payload.setup.map.SelectMatchMapPayload;
import net.dornerex.veiled.network.payload.setup.roster.ApplyRosterPresetPayload;
import net.dornerex.veiled.network.payload.setup.roster.RolePoolOperationPayload;
import net.dornerex.veiled.network.payload.setup.roster.SetRoleEnabledPayload;
import net.dornerex.veiled.network.payload.setup.roster.SetRosterCountsPayload;
import net.dornerex.veiled.network.payload.setup.settings.ApplyGameSettingOverridesPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.ApplyMatchPresetPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.ApplySetupPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupApplyResultPayload;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPatch;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupSnapshotPayload;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Owns the current room-scoped setup mutation and tracks its acknowledgement.
 */
public final class ClientSetupOperations {
    /**
     * The in-flight request, set by a successful apply and cleared when a matching result arrives
     * or clear runs.
     */
    private static ApplySetupPayload pending;
    /**
     * Callback for the in-flight request, taken and cleared together with it in receive so it runs
     * at most once.
     */
    private static Consumer<SetupApplyResultPayload> completion;
    /**
     * Config revision reported by the last APPLIED result, or -1 when none has been seen since the
     * last clear.
     */
    private static long acknowledgedRevision = -1L;

    private ClientSetupOperations() {}

    /**
     * True while a request is in flight, or while the held snapshot is missing or older than the
     * last applied revision. For example, after a result applied at revision 7, a snapshot at 6
     * keeps this true and one at 7 or higher makes it false. The acknowledged revision is not
     * reset afterward, so clearing the snapshot makes this true again.
     */
    public static boolean pending() {
        SetupSnapshotPayload current = ClientSetupSnapshotState.current();
        return pending != null
            || acknowledgedRevision >= 0L && (current == null
                || current.configRevision() < acknowledgedRevision);
    }

    public enum Phase {
        IDLE,
        WAITING_FOR_ACKNOWLEDGEMENT,
        WAITING_FOR_SNAPSHOT
    }

    /**
     * A request in flight always reports the acknowledgement wait; with none in flight, pending()
     * can only be true from the revision check, which is the snapshot wait.
     */
    public static Phase phase() {
        if (pending != null) {
            return Phase.WAITING_FOR_ACKNOWLEDGEMENT;
        }
        return pending() ? Phase.WAITING_FOR_SNAPSHOT : Phase.IDLE;
    }

    public static boolean awaitingAcknowledgment() {
        return phase() == Phase.WAITING_FOR_ACKNOWLEDGEMENT;
    }

    /**
     * Uses the held snapshot as base and its config revision as the expected one; with no
     * snapshot, the 0 is never sent because the overload refuses a null base.
     */
    public static boolean apply(SetupPatch patch, Consumer<SetupApplyResultPayload> callback) {
        SetupSnapshotPayload current = ClientSetupSnapshotState.current();
        return apply(patch, current, current == null ? 0L : current.configRevision(),
            callback);
    }

    public static boolean apply(SetupPatch patch, SetupSnapshotPayload base,
            long expectedConfigRevision, Consumer<SetupApplyResultPayload> callback) {
        RoomView room = ClientRoomState.view();
        // Every refusal shows the same popup and sends nothing, whether the cause is an
        // outstanding operation, no base, no room or no edit right.
        if (pending()
                || base == null
                || room == null
                || !room.capabilities().editSetup()) {
            ClientUiState.showPopup(Component.translatable(
                "screen.veiled.setup.operation_pending"), 80L);
            return false;
        }
        // All revisions come from the base snapshot except the config revision, which the caller
        // supplies; a fresh random operation id lets receive tell this result apart from others.
        pending = new ApplySetupPayload(
            base.roomEpoch(),
            UUID.randomUUID(),
            expectedConfigRevision,
            base.editorContextRevision(),
            base.rosterRevision(),
            patch
        );
        completion = callback;
        ClientPlayNetworking.send(pending);
        return true;
    }

    /** Resends only the current operation. */
    public static void retry() {
        RoomView room = ClientRoomState.view();
        // Resends the same payload with its original operation id, and only while its room epoch
        // is still current and editing is still allowed.
        if (pending != null && room != null
                && room.capabilities().editSetup()
                && room.roomEpoch().equals(pending.roomEpoch())) {
            ClientPlayNetworking.send(pending);
        }
    }

    public static void receive(SetupApplyResultPayload result) {
        // Results for another epoch or operation, or arriving when nothing is in flight, are
        // dropped without side effects.
        if (pending == null
                || !pending.roomEpoch().equals(result.roomEpoch())
                || !pending.operationId().equals(result.operationId())) {
            return;
        }
        // State is cleared before the callback runs, so the callback may start a new apply without
        // being refused as pending.
        Consumer<SetupApplyResultPayload> callback = completion;
        pending = null;
        completion = null;
        // Only an applied result starts the snapshot wait; any other status leaves the previous
        // acknowledged revision in place.
        if (result.status() == SetupApplyResultPayload.Status.APPLIED) {
            acknowledgedRevision = result.configRevision();
        }
        if (callback != null) {
            callback.accept(result);
        }
        ClientUiRefresh.request(Minecraft.getInstance(), Set.of(UiDomain.SETUP));
        // A popup appears only when the result carries a non-empty error key, with its arguments
        // passed into the translation.
        if (!result.errorKey().isEmpty()) {
            ClientUiState.showPopup(Component.translatable(
                result.errorKey(), result.errorArguments().toArray()), 100L);
        }
    }

    /**
     * Drops the in-flight request without calling its callback and ends any snapshot wait.
     */
    public static void clear() {
        pending = null;
        completion = null;
        acknowledgedRevision = -1L;
    }

    /** Converts a typed setup mutation packet into a patch and stages it on the dashboard model. */
    public static void send(CustomPacketPayload payload) {
        // Each case fills exactly one slot of the patch and leaves the others null or empty, so
        // the staged patch carries only that change.
        SetupPatch patch = switch (payload) {
            case SelectMatchMapPayload mutation -> new SetupPatch(
                new SetupPatch.MapSelection(mutation.mapId(), mutation.clearOverrides()),
                null, null, null, null, List.of(), false, List.of());
            case ApplyMatchPresetPayload mutation -> new SetupPatch(
                null, mutation.presetId(), null, null, null, List.of(), false, List.of());
            case ApplyRosterPresetPayload mutation -> new SetupPatch(
                null, null, mutation.presetId(), null, null, List.of(), false, List.of());
            case SetRosterCountsPayload mutation -> new SetupPatch(
                null, null, null, new RosterCounts(mutation.villagers(), mutation.burdeners(),
                    mutation.accomplices(), mutation.instigators(), mutation.neutrals()),
                null, List.of(), false, List.of());
            case SetRoleEnabledPayload mutation -> new SetupPatch(
                null, null, null, null, null, List.of(new SetupPatch.RoleChange(
                    mutation.roleId(), mutation.enabled())), false, List.of());
            case RolePoolOperationPayload mutation -> new SetupPatch(
                null, null, null, null, mutation.operation(), List.of(), false, List.of());
            case ApplyGameSettingOverridesPayload mutation -> SetupPatch.settings(mutation.changes());
            // Any other payload type throws IllegalArgumentException, so callers may pass only the
            // mutation packets listed above.
            default -> throw new IllegalArgumentException("Not a setup mutation");
        };
        SetupDashboardModel.get().stage(patch);
    }
}
