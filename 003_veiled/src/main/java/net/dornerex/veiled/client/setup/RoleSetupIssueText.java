/*
 * Turns a role setup issue into translated text under the validation.veiled prefix, handing
 * synergy codes to SynergyIssueText.
 */
package net.dornerex.veiled.client.setup;

import net.dornerex.veiled.client.presentation.ClientText;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupIssueView;
import net.minecraft.network.chat.Component;

/** Converts opaque setup diagnostics into localized, interpolated UI text. */
public final class RoleSetupIssueText {
    private RoleSetupIssueText() {}

    public static Component message(RoleSetupIssueView issue) {
        if (issue.code().startsWith("roster.synergy.")) {
            return SynergyIssueText.message(issue.code(), issue.arguments());
        }
        Object[] arguments = issue.arguments().toArray();
        // For these two codes, the first argument is a role id and is replaced by its display
        // text; other codes keep their arguments as given. The cast requires that argument to be a
        // String.
        if ((issue.code().equals("roster.unknown_role")
                || issue.code().equals("roster.impossible"))
                && arguments.length > 0) {
            arguments[0] = ClientText.role((String) issue.arguments().getFirst());
        }
        return Component.translatable("validation.veiled." + issue.code(), arguments);
    }
}
