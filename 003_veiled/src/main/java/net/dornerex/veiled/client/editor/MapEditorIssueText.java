/*
 * Builds the localized text for one validation issue from the key "validation.veiled." plus the
 * issue code, filled with the issue's arguments. The HUD uses it for the focused marker's issues.
 */
package net.dornerex.veiled.client.editor;

import net.dornerex.veiled.network.view.cartography.MapEditorIssueView;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class MapEditorIssueText {
    private MapEditorIssueText() {}

    public static Component message(MapEditorIssueView issue) {
        MutableComponent message = Component.translatable(
                "validation.veiled." + issue.code(), issue.arguments().toArray());
        // A located issue gets a second line with its x, y and z coordinates.
        if (issue.location() != null) {
            message.append("\n")
                    .append(Component.translatable(
                            "hud.veiled.notification.location",
                            issue.location().x(),
                            issue.location().y(),
                            issue.location().z()));
        }
        return message;
    }
}
