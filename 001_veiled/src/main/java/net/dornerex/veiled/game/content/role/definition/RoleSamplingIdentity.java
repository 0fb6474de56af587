package net.dornerex.veiled.game.content.role.definition;

/** Canonical role identity for sampling weights. */
public final class RoleSamplingIdentity {
    private RoleSamplingIdentity() {}

    /** Members of one role family share a sampling identity. */
    public static String of(String roleId) {
        // Members of a family map to one shared identity and so share one sampling weight. Ids
        // outside these families keep their own identity.
        if (RoleFamilies.GOON.contains(roleId)) return "goon";
        if (RoleFamilies.POTENTIAL_MAN.contains(roleId)) return "potential_man";
        return roleId;
    }
}
