/*
 * Formats a role's public view as colored chat components. The archetype shown comes from
 * RoleDisplay, given the role id and its stated archetype. That displayed archetype drives both
 * the archetype label and the color of the role name. Team and timing text get their own fixed
 * styles.
 */
package net.dornerex.veiled.client.presentation;

import java.util.Locale;

import net.dornerex.veiled.game.content.role.definition.RoleDisplay;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class VeiledRoleText {
    private VeiledRoleText() {
    }

    public static ChatFormatting archetypeColor(String archetype) {
        // Matching is case-sensitive on the upper-case names. Any other string falls back to
        // white, while a null one throws.
        return switch (archetype) {
            case "VILLAGER" -> ChatFormatting.DARK_AQUA;
            case "BURDENER" -> ChatFormatting.GOLD;
            case "ACCOMPLICE" -> ChatFormatting.RED;
            case "INSTIGATOR" -> ChatFormatting.DARK_RED;
            case "NEUTRAL" -> ChatFormatting.DARK_GRAY;
            default -> ChatFormatting.WHITE;
        };
    }

    public static ChatFormatting teamColor(String team) {
        return switch (team) {
            case "GOOD" -> ChatFormatting.DARK_GREEN;
            case "BAD" -> ChatFormatting.RED;
            default -> ChatFormatting.WHITE;
        };
    }

    public static MutableComponent roleName(RolePublicView role) {
        // The role's name is used directly as the translation key.
        return Component.translatable(role.name())
                .withStyle(archetypeColor(displayArchetype(role)));
    }

    public static String displayArchetype(RolePublicView role) {
        return RoleDisplay.archetype(role.id(), role.archetype());
    }

    public static MutableComponent archetype(RolePublicView role) {
        return Component.translatable("archetype.veiled."
                + displayArchetype(role).toLowerCase(Locale.ROOT))
                .withStyle(archetypeColor(displayArchetype(role)));
    }

    public static MutableComponent team(RolePublicView role) {
        // The key is lowercased, but the color lookup uses the team string unchanged, so only
        // upper-case "GOOD" and "BAD" get team colors.
        return Component.translatable("team.veiled." + role.team().toLowerCase(Locale.ROOT))
                .withStyle(teamColor(role.team()));
    }

    public static MutableComponent timing(RolePublicView role) {
        // The timing string is used as the translation key and is always shown gold and bold.
        return Component.translatable(role.timing())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }
}
