/*
 * Formats a synergy validation message, replacing role-id arguments with localized role names.
 */
package net.dornerex.veiled.client;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Localizes synergy issue messages, translating their role arguments. */
public final class SynergyIssueText {
    private SynergyIssueText() {
    }

    public static Component message(String code, List<String> arguments) {
        var localized = arguments.toArray();
        if (code.startsWith("roster.synergy.") && localized.length > 0) {
            localized[0] = ClientText.role(arguments.getFirst());
        }
        // Hunter-snitch codes also carry a role in the second argument; any further arguments stay
        // as given.
        if (code.startsWith("roster.synergy.hunter_snitch.") && localized.length > 1) {
            localized[1] = ClientText.role(arguments.get(1));
        }
        return Component.translatable("validation.veiled." + code, localized);
    }
}
