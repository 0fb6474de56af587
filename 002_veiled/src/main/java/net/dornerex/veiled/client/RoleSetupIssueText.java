/*
 * Builds the translated validation message for a role setup issue.
 */
package net.dornerex.veiled.client;

import net.dornerex.veiled.network.view.RoleSetupIssueView;
import net.minecraft.network.chat.Component;

/** Maps role setup issues to translated validation messages. */
public final class RoleSetupIssueText {
    private RoleSetupIssueText() {
    }

    public static Component message(RoleSetupIssueView issue) {
        // Synergy codes go to SynergyIssueText, which localizes its own role arguments.
        if (issue.code().startsWith("roster.synergy.")) {
            return SynergyIssueText.message(issue.code(), issue.arguments());
        }
        var arguments = issue.arguments().toArray();
        // For these two codes the first argument is a role id, which is replaced by its localized
        // name. Other arguments pass through unchanged.
        if ((issue.code().equals("roster.unknown_role")
                || issue.code().equals("roster.impossible")) && arguments.length > 0) {
            arguments[0] = ClientText.role(issue.arguments().getFirst());
        }
        return Component.translatable("validation.veiled." + issue.code(), arguments);
    }
}
