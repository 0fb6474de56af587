package net.dornerex.veiled.game.content.role.definition;

/** Roles of the Goon family are displayed as NEUTRAL. */
public final class RoleDisplay {
    private RoleDisplay() {}

    public static String archetype(String roleId, String actualArchetype) {
        // roleId must be non-null, because GOON is a Set.of set and its contains throws on null.
        return RoleFamilies.GOON.contains(roleId) ? "NEUTRAL" : actualArchetype;
    }
}
