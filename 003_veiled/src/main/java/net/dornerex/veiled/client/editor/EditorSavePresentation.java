/*
 * Turns an EditorSaveProgress into translatable chat text; null progress gives null. The key picks
 * the label from the origin and purpose, the running phase or final outcome, and any committed
 * revision is appended at the end.
 */
package net.dornerex.veiled.client.editor;

import java.util.Locale;

import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/// Formats save progress as translatable text.
public final class EditorSavePresentation {
    private EditorSavePresentation() {}

    public static Component text(EditorSaveProgress progress) {
        if (progress == null) return null;
        // Automatic checkpoints are labelled "automatic" whatever their purpose; other saves are
        // "draft" or "publish".
        String kind = progress.origin() == EditorSaveProgress.Origin.AUTOMATIC_CHECKPOINT
                ? "automatic"
                : progress.purpose() == EditorSaveProgress.Purpose.DRAFT
                ? "draft" : "publish";

        // While running, the result reads as the label, a colon, then a phase key built from the
        // lower-cased phase name.
        if (progress.outcome() == EditorSaveProgress.Outcome.RUNNING) {
            return Component.translatable("screen.veiled.map_editor.progress." + kind)
                    .append(": ")
                    .append(Component.translatable("screen.veiled.map_editor.phase."
                            + progress.phase().name().toLowerCase(Locale.ROOT)));
        }

        // Example: a succeeded draft gives "draft_saved", and a failure that needs recovery gives
        // "reconciliation_required". Any other outcome uses its lower-cased name.
        String key = switch (progress.outcome()) {
            case SUCCEEDED -> kind + "_saved";
            case FAILED -> progress.finalization() == EditorSaveProgress.Finalization.RECOVERY_REQUIRED
                    ? "reconciliation_required"
                    : progress.outcome().name().toLowerCase(Locale.ROOT);
            default -> progress.outcome().name().toLowerCase(Locale.ROOT);
        };
        MutableComponent result = Component.translatable("screen.veiled.map_editor.progress." + key);
        // The revision key is appended with the committed revision as its argument.
        return progress.committedRevision() == null
                ? result
                : result.append(Component.translatable("screen.veiled.map_editor.progress.revision",
                progress.committedRevision()));
    }
}
