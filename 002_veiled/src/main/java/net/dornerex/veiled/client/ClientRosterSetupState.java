/*
 * Keeps the newest roster setup view; update ignores older revisions and unchanged views and
 * reports whether it stored the incoming one. entry looks up one role's setup by role id.
 */
package net.dornerex.veiled.client;

import java.util.Optional;

import net.dornerex.veiled.network.view.RoleSetupEntryView;
import net.dornerex.veiled.network.view.RosterSetupView;

public final class ClientRosterSetupState {
    private static RosterSetupView view;

    private ClientRosterSetupState() {
    }

    public static RosterSetupView view() {
        return view;
    }

    /** Ignores older revisions and reports whether the stored view changed. */
    public static boolean update(RosterSetupView incoming) {
        if (view != null && incoming.revision() < view.revision()) return false;
        if (incoming.equals(view)) return false;
        view = incoming;
        return true;
    }

    public static Optional<RoleSetupEntryView> entry(String roleId) {
        if (view == null) return Optional.empty();
        // Returns the first entry whose role id matches; the result is empty when there is no view
        // or no match.
        return view.roles().stream().filter(entry -> entry.role().id().equals(roleId)).findFirst();
    }

    public static void clear() {
        view = null;
    }
}
