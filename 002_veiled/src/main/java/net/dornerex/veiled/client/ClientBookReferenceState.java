/*
 * Caches the latest book reference view and finds its roles by id.
 */
package net.dornerex.veiled.client;

import java.util.Optional;

import net.dornerex.veiled.network.view.BookReferenceView;
import net.dornerex.veiled.network.view.RolePublicView;

public final class ClientBookReferenceState {
    private static BookReferenceView view;

    private ClientBookReferenceState() {
    }

    public static BookReferenceView view() {
        return view;
    }

    public static boolean update(BookReferenceView incoming) {
        // An older revision is rejected with false. An equal or newer one replaces the view and
        // returns true.
        if (view != null && incoming.revision() < view.revision()) {
            return false;
        }
        view = incoming;
        return true;
    }

    public static Optional<RolePublicView> role(String roleId) {
        // Gives the first role whose id matches, and empty when no view has arrived yet.
        return view == null
                ? Optional.empty()
                : view.roles().stream()
                        .filter(role -> role.id().equals(roleId))
                        .findFirst();
    }

    public static void clear() {
        view = null;
    }
}
