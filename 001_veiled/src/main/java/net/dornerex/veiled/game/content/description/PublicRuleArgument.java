/*
 * A closed set of named values that fill in a public rule's text: a role reference, a whole number
 * or a translation key. Because the interface is sealed, callers can switch over the three record
 * kinds exhaustively.
 */
package net.dornerex.veiled.game.content.description;

public sealed interface PublicRuleArgument permits
        PublicRuleArgument.RoleValue,
        PublicRuleArgument.NumberValue,
        PublicRuleArgument.TranslationValue {

    String name();

    record RoleValue(String name, String roleId) implements PublicRuleArgument {}

    record NumberValue(String name, int value) implements PublicRuleArgument {}

    record TranslationValue(String name, String translationKey) implements PublicRuleArgument {}
}
