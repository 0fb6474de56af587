/*
 * A settings issue given as a code, the setting it concerns and its arguments, stored as an
 * unmodifiable copy.
 */
package net.dornerex.veiled.network.view.setup.settings;

import java.util.List;

public record GameConfigIssueView(
        String code,
        String settingId,
        List<String> arguments
) {
    public GameConfigIssueView {
        arguments = List.copyOf(arguments);
    }
}
