/*
 * Keeps roles whose translated name or id contains the query, ignoring case, then sorts them by
 * translated name with the id breaking ties.
 */
package net.dornerex.veiled.client.screen.setup.roster;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;

/** Filters roles by translated name or id and sorts them by translated name. */
public final class RolePickerSearch {
    private RolePickerSearch() {}

    public static List<RolePublicView> filter(
            Collection<RolePublicView> roles,
            String query,
            Function<RolePublicView, String> translatedName) {
        // Stripping and lowercasing with Locale.ROOT makes a blank query keep every role; e.g. "
        // Wolf " becomes "wolf" and matches a translated name "Werewolf".
        String normalized = query.strip().toLowerCase(Locale.ROOT);
        return roles.stream()
                .filter(role -> normalized.isEmpty()
                        || translatedName.apply(role).toLowerCase(Locale.ROOT).contains(normalized)
                        || role.id().toLowerCase(Locale.ROOT).contains(normalized))
                .sorted(Comparator.comparing(translatedName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(RolePublicView::id))
                .toList();
    }
}
