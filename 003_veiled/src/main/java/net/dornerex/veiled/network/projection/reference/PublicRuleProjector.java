/*
 * Converts public role rules into network views, keeping each rule's owner role id, rule id and
 * arguments in their given order. Each argument is mapped by its variant to the matching view
 * factory.
 */
package net.dornerex.veiled.network.projection.reference;

import net.dornerex.veiled.game.content.description.PublicRoleRule;
import net.dornerex.veiled.game.content.description.PublicRuleArgument;
import net.dornerex.veiled.network.view.reference.PublicRoleRuleView;
import net.dornerex.veiled.network.view.reference.PublicRuleArgumentView;

/** Projects public role-rule facts into network views. */
public final class PublicRuleProjector {
    private PublicRuleProjector() {
    }

    public static java.util.List<PublicRoleRuleView> project(final java.util.List<PublicRoleRule> rules) {
        // Input order is preserved; unlike BookReferenceProjector, no sorting happens here.
        return rules.stream().map(PublicRuleProjector::project).toList();
    }

    public static PublicRoleRuleView project(final PublicRoleRule rule) {
        return new PublicRoleRuleView(rule.ownerRoleId(), rule.ruleId(), rule.arguments().stream()
            .map(PublicRuleProjector::argument).toList());
    }

    private static PublicRuleArgumentView argument(final PublicRuleArgument argument) {
        // The switch has no default, so it compiles only while these three cases cover every
        // permitted PublicRuleArgument variant. A new variant needs a case here.
        return switch (argument) {
            case PublicRuleArgument.NumberValue value -> PublicRuleArgumentView.number(value.name(), value.value());
            case PublicRuleArgument.RoleValue value -> PublicRuleArgumentView.role(value.name(), value.roleId());
            case PublicRuleArgument.TranslationValue value -> PublicRuleArgumentView.translation(value.name(), value.translationKey());
        };
    }
}
