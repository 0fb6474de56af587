/*
 * Turns the string fields of a RolePublicView into styled, translatable chat components. Archetype
 * and team strings pick colours from fixed tables, and unknown values fall back to white.
 * Archetype and team are lowercased into translation keys, while name and timing are used directly
 * as keys.
 */
package net.dornerex.veiled.client;

import java.util.Locale;

import net.dornerex.veiled.network.view.RolePublicView;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Shared client-side translation and colours for public role presentation. */
public final class VeiledRoleText {
    private VeiledRoleText() {}

    public static ChatFormatting archetypeColor(String archetype) {
        // The match is exact and case-sensitive, so "villager" gets the white default.
        return switch (archetype) {
            case "VILLAGER" -> ChatFormatting.DARK_AQUA;
            case "BURDENER" -> ChatFormatting.GOLD;
            case "ACCOMPLICE" -> ChatFormatting.RED;
            case "INSTIGATOR" -> ChatFormatting.DARK_RED;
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
        // The role name is coloured by archetype, not by team.
        return Component.translatable(role.name())
                .withStyle(archetypeColor(role.archetype()));
    }

    public static MutableComponent archetype(RolePublicView role) {
        // For example, "BURDENER" becomes key archetype.veiled.burdener in gold. Locale.ROOT keeps
        // the lowercasing the same under every system locale.
        return Component.translatable("archetype.veiled."
                + role.archetype().toLowerCase(Locale.ROOT))
                .withStyle(archetypeColor(role.archetype()));
    }

    public static MutableComponent team(RolePublicView role) {
        return Component.translatable("team.veiled."
                + role.team().toLowerCase(Locale.ROOT))
                .withStyle(teamColor(role.team()));
    }

    public static MutableComponent timing(RolePublicView role) {
        // Timing is always gold and bold, whatever the role.
        return Component.translatable(role.timing())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }
}
