/*
 * Builds display text for a validation issue from a translation key formed from its code, plus its
 * arguments.
 */
package net.dornerex.veiled.client;

import net.dornerex.veiled.network.view.MapEditorIssueView;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class MapEditorIssueText {
    private MapEditorIssueText() {
    }

    public static Component message(MapEditorIssueView issue) {
        MutableComponent text = Component.translatable(
                "validation.veiled." + issue.code(), issue.arguments().toArray());
        // When a location is present, a second line gives its x, y and z through the notification
        // location key.
        if (issue.location() != null) {
            text.append("\n").append(Component.translatable(
                    "hud.veiled.notification.location", issue.location().x(), issue.location().y(),
                    issue.location().z()));
        }
        return text;
    }
}
