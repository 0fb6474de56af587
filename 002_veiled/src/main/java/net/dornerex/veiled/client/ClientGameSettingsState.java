/*
 * Caches the latest game settings view.
 */
package net.dornerex.veiled.client;

import net.dornerex.veiled.network.view.GameSettingsView;

public final class ClientGameSettingsState {
    private static GameSettingsView view;

    private ClientGameSettingsState() {
    }

    public static boolean update(GameSettingsView next) {
        // Returns true only when a change is stored. An older revision or an equal view returns
        // false, so callers can react only to real changes.
        if (view != null && next.revision() < view.revision()) {
            return false;
        }
        if (next.equals(view)) {
            return false;
        }
        view = next;
        return true;
    }

    public static GameSettingsView view() {
        return view;
    }

    public static void clear() {
        view = null;
    }
}
