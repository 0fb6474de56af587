/*
 * Holds the translation keys for a role's name, timing, ability and after-death text.
 */
package net.dornerex.veiled.game.content.role.definition;

/** Translation keys used by a role. */
public record RoleTextKeys(
        String name,
        String timing,
        String ability,
        String afterDeath) {

    /**
     * Builds keys under role.veiled.<id>.; for example, id "clock" gives role.veiled.clock.name,
     * and timing is passed through unchanged.
     */
    public static RoleTextKeys veiled(String id, String timing) {
        String root = "role.veiled." + id + '.';
        return new RoleTextKeys(root + "name", timing, root + "ability", root + "after_death");
    }

    public static RoleTextKeys veiled(String id, String timing, String afterDeath) {
        String root = "role.veiled." + id + '.';
        return new RoleTextKeys(root + "name", timing, root + "ability", afterDeath);
    }

    public static final RoleTextKeys NONE = new RoleTextKeys("", "", "", "");
}
