/*
 * Classifies a role for the current book reference as guaranteed, possible or reference-only, and
 * supplies the coloured suffix and the tooltip for each class.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.network.view.BookReferenceView;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

enum RoleBookEligibility {
    GUARANTEED("guaranteed", "★", ChatFormatting.GOLD),
    POSSIBLE("possible", "◇", ChatFormatting.GRAY),
    REFERENCE_ONLY("reference", "○", ChatFormatting.GRAY);

    private final String id;
    private final String marker;
    private final ChatFormatting color;

    RoleBookEligibility(String id, String marker, ChatFormatting color) {
        this.id = id;
        this.marker = marker;
        this.color = color;
    }

    /**
     * The compact form shows the marker after a space; the full form uses a translation key built
     * from the id.
     */
    Component suffix(boolean compact) {
        MutableComponent text = compact
                ? Component.literal(" " + marker)
                : Component.translatable("role_book.veiled.eligibility." + id);
        return text.withStyle(color)
                // The suffix is never struck through, even when the surrounding text is.
                .withStyle(style -> style.withStrikethrough(false));
    }

    Component tooltip() {
        return Component.translatable("role_book.veiled.eligibility." + id + ".tooltip");
    }

    /**
     * Guaranteed is checked first, so a role in both sets counts as guaranteed, and a role in
     * neither set is reference-only.
     */
    static RoleBookEligibility of(BookReferenceView view, String roleId) {
        if (view.guaranteedRoleIds().contains(roleId)) {
            return GUARANTEED;
        }
        if (view.availableRoleIds().contains(roleId)) {
            return POSSIBLE;
        }
        return REFERENCE_ONLY;
    }
}
