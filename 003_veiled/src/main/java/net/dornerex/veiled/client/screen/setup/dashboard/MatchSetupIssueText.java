/*
 * Turns a setup issue into player text by checking its code and destination in turn. Synergy codes
 * go to a separate helper. Named tutorial codes get their arguments joined into one
 * comma-separated argument. Map-maintenance issues get a translated label in front, and every
 * other issue is translated under the validation prefix with its arguments passed separately.
 */
package net.dornerex.veiled.client.screen.setup.dashboard;

import net.dornerex.veiled.client.setup.SynergyIssueText;
import net.dornerex.veiled.network.view.setup.room.MatchSetupIssueView;
import net.dornerex.veiled.network.view.setup.room.SetupIssueDestination;
import net.minecraft.network.chat.Component;

/// Renders setup-validation keys into translated player text.
public final class MatchSetupIssueText {
    private MatchSetupIssueText() {}

    public static Component message(MatchSetupIssueView issue) {
        // The checks run in order, so synergy and named tutorial codes take their own form even
        // when the destination is map maintenance.
        if (issue.code().startsWith("roster.synergy.")) {
            return SynergyIssueText.message(issue.code(), issue.arguments());
        }
        // Example: arguments "a" and "b" become the single argument "a, b".
        if (issue.code().startsWith("room.tutorial.") && issue.code().endsWith(".named")) {
            return Component.translatable(
                    "validation.veiled." + issue.code(),
                    String.join(", ", issue.arguments()));
        }
        // Maintenance issues are prefixed with the admin maintenance label.
        if (issue.destination() == SetupIssueDestination.MAP_MAINTENANCE) {
            return Component.translatable("screen.veiled.setup.admin_maintenance")
                    .append(": ").append(Component.translatable(
                            "validation.veiled." + issue.code(), issue.arguments().toArray()));
        }
        // The fallback passes each argument as its own format argument.
        return Component.translatable("validation.veiled." + issue.code(), issue.arguments().toArray());
    }
}
