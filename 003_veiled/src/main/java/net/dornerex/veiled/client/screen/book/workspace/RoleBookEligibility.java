/*
 * Classifies a role against a book reference view and supplies its coloured label and tooltip. of
 * checks guaranteed ids before available ids, so a role in both is GUARANTEED; roles in neither
 * are REFERENCE_ONLY.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import net.dornerex.veiled.network.view.reference.BookReferenceView;

/** Client text for guaranteed, possible, and reference-only roles. */
enum RoleBookEligibility {
    GUARANTEED("guaranteed", "★", net.minecraft.ChatFormatting.GOLD),
    POSSIBLE("possible", "◇", net.minecraft.ChatFormatting.GRAY),
    REFERENCE_ONLY("reference", "○", net.minecraft.ChatFormatting.GRAY);

    private final String id;
    private final String marker;
    private final net.minecraft.ChatFormatting color;

    RoleBookEligibility(String id, String marker, net.minecraft.ChatFormatting color) {
        this.id = id;
        this.marker = marker;
        this.color = color;
    }

    /**
     * Compact form is a space plus the marker symbol; full form is the translated label keyed by
     * id. Both are coloured, and strikethrough is forced off so the suffix is never struck through
     * by surrounding style.
     */
    net.minecraft.network.chat.Component suffix(boolean compact) {
        return (compact
                ? net.minecraft.network.chat.Component.literal(" " + marker)
                : net.minecraft.network.chat.Component.translatable("role_book.veiled.eligibility." + id))
                .withStyle(color).withStyle(style -> style.withStrikethrough(false));
    }

    /**
     * The tooltip key is the full label key with ".tooltip" appended.
     */
    net.minecraft.network.chat.Component tooltip() {
        return net.minecraft.network.chat.Component.translatable("role_book.veiled.eligibility." + id + ".tooltip");
    }

    static RoleBookEligibility of(BookReferenceView view, String roleId) {
        if (view.guaranteedRoleIds().contains(roleId)) return GUARANTEED;
        if (view.availableRoleIds().contains(roleId)) return POSSIBLE;
        return REFERENCE_ONLY;
    }
}
