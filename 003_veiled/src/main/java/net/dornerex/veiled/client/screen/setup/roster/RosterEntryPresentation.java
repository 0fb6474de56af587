/*
 * Eligibility wording depends on validationCurrent: a disabled entry always reads disabled, and
 * only fresh validation exposes the entry's impossible, guaranteed or possible flags.
 */
package net.dornerex.veiled.client.screen.setup.roster;

import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardModel;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.network.payload.setup.snapshot.SetupPreviewProtocol;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupEntryView;
import net.minecraft.network.chat.Component;

/** Shared freshness and eligibility wording for roster entries. */
public final class RosterEntryPresentation {
    private RosterEntryPresentation() {}

    public static boolean validationCurrent(SetupDashboardModel model) {
        // Results count only when snapshot revisions are current; with no local edits, that
        // suffices, while edited state also needs a preview carrying roster data and no model
        // error.
        if (!ClientSetupSnapshotState.revisionsCurrent()) return false;
        if (!model.dirty()) return true;
        SetupPreviewProtocol.Result preview = model.preview();
        return preview != null && preview.roster()!=null && model.error()==null;
    }

    public static Component eligibility(SetupDashboardModel model, RoleSetupEntryView entry) {
        if (!model.enabled(entry)) return Component.translatable("screen.veiled.roster_setup.disabled");
        // Stale validation reads as checking while no error is set, and as unavailable otherwise.
        if (!validationCurrent(model)) return Component.translatable(model.error()==null
                ? "screen.veiled.roster_setup.checking" : "screen.veiled.roster.validation_unavailable");
        return Component.translatable("screen.veiled.roster_setup."
                + (entry.impossible() ? "impossible" : entry.guaranteed() ? "guaranteed" : "possible"));
    }

    public static Component toggleTooltip(SetupDashboardModel model, RoleSetupEntryView entry) {
        // A reason why editing is blocked replaces the enable or disable hint.
        Component blocked = model.editBlockedReason();
        if (blocked != null) return blocked;
        return Component.translatable(model.enabled(entry)
                ? "tooltip.veiled.roster.role.disable" : "tooltip.veiled.roster.role.enable");
    }
}
