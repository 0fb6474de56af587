/*
 * Builds the translated message for a roster synergy issue code, replacing role id arguments with
 * their display names.
 */
package net.dornerex.veiled.client.setup;

import java.util.List;

import net.dornerex.veiled.client.presentation.ClientText;
import net.minecraft.network.chat.Component;

/** Formats compact synergy diagnostics without exposing raw translation keys. */
public final class SynergyIssueText {
    private SynergyIssueText() {}

    public static Component message(String code, List<String> arguments) {
        Object[] localized = arguments.toArray();
        // The first argument of any synergy code is taken as a role id and localized.
        if (code.startsWith("roster.synergy.") && localized.length > 0) {
            localized[0] = ClientText.role(arguments.getFirst());
        }
        // Hunter diagnostics also name a second role
        if (code.startsWith("roster.synergy.hunter_") && localized.length > 1) {
            localized[1] = ClientText.role(arguments.get(1));
        }
        // All remaining arguments pass through unchanged, and the key is the code under the
        // validation.veiled prefix.
        return Component.translatable("validation.veiled." + code, localized);
    }
}
