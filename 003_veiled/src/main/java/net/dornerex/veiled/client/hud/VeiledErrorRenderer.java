/*
 * Builds the wrapped text and the dismiss button shared by the error panel and the error screen,
 * so both show a notice the same way.
 */
package net.dornerex.veiled.client.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared rendering for error notices.
 */

public final class VeiledErrorRenderer {
    private VeiledErrorRenderer() {
    }

    /**
     * Wraps the operation, then the summary, then each detail, and puts a blank line before every
     * part after the first. An operation and detail of one line each and a two-line summary give 1
     * + 1 + 2 + 1 + 1 = 6 lines. The returned list is unmodifiable.
     */
    public static List<FormattedCharSequence> lines(Font font, ClientUiState.ErrorNotice notice, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(font.split(notice.operation(), width));
        lines.add(FormattedCharSequence.EMPTY);
        lines.addAll(font.split(notice.summary(), width));
        for (Component detail : notice.details()) {
            lines.add(FormattedCharSequence.EMPTY);
            lines.addAll(font.split(detail, width));
        }
        return List.copyOf(lines);
    }

    /**
     * The button is 20 pixels high; it dismisses by the id captured at creation, then runs
     * afterDismiss.
     */
    public static Button dismissButton(long noticeId, int x, int y, int width, Runnable afterDismiss) {
        return Button.builder(Component.translatable("hud.veiled.notification.dismiss"), ignored -> {
            ClientUiState.dismissError(noticeId);
            afterDismiss.run();
        }).bounds(x, y, width, 20).build();
    }
}
