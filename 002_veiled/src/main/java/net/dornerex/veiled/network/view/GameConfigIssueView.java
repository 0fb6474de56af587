package net.dornerex.veiled.network.view;

import java.util.List;

/** UI-facing version of a config issue. */
public record GameConfigIssueView(String code, String settingId, List<String> arguments) {
    public GameConfigIssueView {
        // arguments must be non-null and free of nulls. Later changes to the caller's list do not
        // show here.
        arguments = List.copyOf(arguments);
    }
}
