/*
 * Keeps the newest match setup view; update ignores older revisions and identical views, and clear
 * forgets the stored view.
 */
package net.dornerex.veiled.client;

import net.dornerex.veiled.network.view.MatchSetupView;

public final class ClientMatchSetupState {
    private static MatchSetupView view;

    private ClientMatchSetupState() {
    }

    public static MatchSetupView view() {
        return view;
    }

    /** Ignores older revisions and reports whether the stored view changed. */
    public static boolean update(MatchSetupView incoming) {
        if (view != null && incoming.revision() < view.revision()) return false;
        // A view with the same revision but different contents still replaces the stored one.
        if (incoming.equals(view)) return false;
        view = incoming;
        return true;
    }

    public static void clear() {
        view = null;
    }
}
