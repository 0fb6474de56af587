/*
 * A named rule argument whose value is always a string tagged with a kind. The three factories
 * each set the matching kind, so callers need not pair the kind and value themselves.
 */
package net.dornerex.veiled.network.view;

/** A structured public parameter. */
public record PublicRuleArgumentView(String name, PublicRuleArgumentKind kind, String value) {
    /**
     * The int is stored as decimal text, so 3 becomes "3", and a reader must parse it back.
     */
    public static PublicRuleArgumentView number(String name, int value) { return new PublicRuleArgumentView(name, PublicRuleArgumentKind.NUMBER, Integer.toString(value)); }
    public static PublicRuleArgumentView role(String name, String roleId) { return new PublicRuleArgumentView(name, PublicRuleArgumentKind.ROLE, roleId); }
    public static PublicRuleArgumentView translation(String name, String key) { return new PublicRuleArgumentView(name, PublicRuleArgumentKind.TRANSLATION, key); }
}
