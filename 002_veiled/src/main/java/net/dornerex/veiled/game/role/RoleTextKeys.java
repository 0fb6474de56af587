/*
 * Groups a role's translation keys; the veiled factories derive the name and ability keys from the
 * role id and pass timing through unchanged.
 */
package net.dornerex.veiled.game.role;

public record RoleTextKeys(
		String name,
		String timing,
		String ability,
		String afterDeath
) {
	public static RoleTextKeys veiled(String id, String timing) {
		var root = "role.veiled." + id + ".";
		return new RoleTextKeys(root + "name", timing, root + "ability", root + "after_death");
	}
	
	/**
	 * Same as above, except the caller supplies the after-death key instead of it being derived.
	 */
	public static RoleTextKeys veiled(String id, String timing, String afterDeath) {
		var root = "role.veiled." + id + ".";
		return new RoleTextKeys(root + "name", timing, root + "ability", afterDeath);
	}
	
	public static final RoleTextKeys NONE = new RoleTextKeys("", "", "", "");
}
