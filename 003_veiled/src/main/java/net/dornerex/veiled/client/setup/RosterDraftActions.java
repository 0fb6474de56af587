/*
 * Checks and stages single-role roster edits on a SetupDashboardModel: one-step archetype count
 * changes and enabling or disabling one role. Each action returns null when it staged a patch;
 * otherwise it stages nothing and returns the reason as text. Counts and enabled state are read
 * through the model rather than the snapshot.
 */
package net.dornerex.veiled.client.setup;

import java.util.Arrays;
import java.util.List;

import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPatch;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupEntryView;
import net.dornerex.veiled.network.view.setup.roster.RosterSetupView;
import net.minecraft.network.chat.Component;

/**
 * Role-specific roster edits, staged through the shared setup dashboard model.
 */
public final class RosterDraftActions {
    private RosterDraftActions() {}

    /**
     * Looks up the role in the model's roster view by id; null when there is no view or no match.
     */
    public static RoleSetupEntryView entry(SetupDashboardModel model, String roleId) {
        RosterSetupView view = model.rosterView();
        return view == null ? null : view.roles().stream()
            .filter(value -> value.role().id().equals(roleId))
            .findFirst()
            .orElse(null);
    }

    public static Component countBlockedReason(
            SetupDashboardModel model, RoleArchetype archetype, int delta) {
        // Only +1 or -1 is allowed; any other delta is a caller error, not a user-facing reason.
        if (delta != -1 && delta != 1) {
            throw new IllegalArgumentException("Expected a single count step");
        }
        // The checks run in order: a model-level block wins, then a missing roster view reads as
        // still loading, and only then are bounds checked.
        Component blocked = model.editBlockedReason();
        if (blocked != null) return blocked;
        if (model.rosterView() == null) {
            return Component.translatable("screen.veiled.setup.loading");
        }
        // The count is widened to long before adding, so the bound checks cannot overflow. With a
        // count of 4096 and delta 1, next is 4097 and the limit reason is returned; with 0 and -1,
        // next is -1 and the minimum reason is returned.
        long next = (long) model.count(archetype) + delta;
        if (next < 0L) {
            return Component.translatable("screen.veiled.roster.count_minimum");
        }
        if (next > 4096L) {
            return Component.translatable(
                "screen.veiled.roster.count_limit", 4096);
        }
        return null;
    }

    /**
     * Stages one count change and returns null, or returns the reason no state changed.
     */
    public static Component changeCount(
            SetupDashboardModel model, RoleArchetype archetype, int delta) {
        Component blocked = countBlockedReason(model, archetype, delta);
        if (blocked != null) return blocked;
        // Copies every archetype's count by ordinal, bumps the one being changed and rebuilds a
        // full RosterCounts, so the patch sets all five counts together.
        int[] values = Arrays.stream(RoleArchetype.values()).mapToInt(model::count).toArray();
        values[archetype.ordinal()] += delta;
        RosterCounts counts = new RosterCounts(
            values[RoleArchetype.VILLAGER.ordinal()],
            values[RoleArchetype.BURDENER.ordinal()],
            values[RoleArchetype.ACCOMPLICE.ordinal()],
            values[RoleArchetype.INSTIGATOR.ordinal()],
            values[RoleArchetype.NEUTRAL.ordinal()]
        );
        model.stage(new SetupPatch(null, null, null, counts, null, List.of(), false, List.of()));
        return null;
    }

    /**
     * Stages the inverse of the role's projected enabled state and returns null, or returns
     * why it was rejected.
     */
    public static Component toggleRole(SetupDashboardModel model, String roleId) {
        Component blocked = model.editBlockedReason();
        if (blocked != null) return blocked;
        RoleSetupEntryView current = entry(model, roleId);
        if (current == null) {
            return Component.translatable("screen.veiled.roster.role_unavailable");
        }
        // Stages the opposite of model.enabled for the entry, so repeated toggles alternate
        // against the model's current view.
        model.stage(new SetupPatch(null, null, null, null, null,
            List.of(new SetupPatch.RoleChange(roleId, !model.enabled(current))), false, List.of()));
        return null;
    }
}
