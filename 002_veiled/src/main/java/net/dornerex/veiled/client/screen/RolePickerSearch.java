/*
 * Filters roles by a case-insensitive substring match against the translated name or the id, and
 * sorts the matches by translated name and then by id. A blank or whitespace-only query keeps
 * every role.
 */
package net.dornerex.veiled.client.screen;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import net.dornerex.veiled.network.view.RolePublicView;

/** Stateless role-picker ordering and filtering. */
final class RolePickerSearch {
  private RolePickerSearch() {}

  static List<RolePublicView> filter(
      Collection<RolePublicView> roles, String query, Function<RolePublicView, String> translatedName) {
    String normalized = query.strip().toLowerCase(Locale.ROOT);
    // Names that are equal when case is ignored are ordered by id, which gives them a fixed order.
    return roles.stream()
        .filter(
            role ->
                normalized.isEmpty()
                    || translatedName.apply(role).toLowerCase(Locale.ROOT).contains(normalized)
                    || role.id().toLowerCase(Locale.ROOT).contains(normalized))
        .sorted(
            Comparator.comparing(translatedName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(RolePublicView::id))
        .toList();
  }
}
