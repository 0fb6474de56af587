/*
 * Turns a setup issue into display text. Synergy codes are handed to SynergyIssueText, and map
 * maintenance issues get a prefix. Everything else becomes a validation.veiled key with the
 * issue's arguments.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.client.SynergyIssueText;
import net.dornerex.veiled.network.view.MatchSetupIssueView;
import net.dornerex.veiled.network.view.SetupIssueDestination;
import net.minecraft.network.chat.Component;

public final class MatchSetupIssueText {
    private MatchSetupIssueText() {
    }

    public static Component message(final MatchSetupIssueView issue) {
        // The synergy prefix is checked first, so a synergy issue never receives the maintenance
        // prefix.
        if (issue.code().startsWith("roster.synergy.")) {
            return SynergyIssueText.message(issue.code(), issue.arguments());
        }
        if (issue.destination() == SetupIssueDestination.MAP_MAINTENANCE) {
            return Component.translatable("screen.veiled.setup.admin_maintenance").append(": ")
                    .append(Component.translatable("validation.veiled." + issue.code(), issue.arguments().toArray()));
        }
        return Component.translatable("validation.veiled." + issue.code(), issue.arguments().toArray());
    }
}
