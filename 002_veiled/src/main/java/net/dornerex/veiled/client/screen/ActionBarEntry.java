/*
 * Shared contract for every kind of action bar row. Screens read the name, description, target
 * spec, visual state and interactivity through it, without knowing the concrete row type. The
 * sealed list fixes which four record types can appear.
 */
package net.dornerex.veiled.client.screen;

import java.util.Locale;

import net.dornerex.veiled.game.ability.TargetSpec;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/// Client-side view model for one action bar row.
sealed interface ActionBarEntry permits AbilityActionBarEntry, PromptActionBarEntry, NominationActionBarEntry,
        EarlyEndActionBarEntry {
    Component name();

    Component description();

    String presentationId();

    TargetSpec targetSpec();

    ActionBarVisualState visualState();

    String shortLabel();

    boolean interactive();

    /**
     * A dedicated key gui.veiled.action_short.<id> wins when the language has it; otherwise the
     * row name is used. The result is the first two characters, uppercased with ROOT: a name
     * "Kill" gives "KI", a one-character label stays one character, and an empty label gives "".
     */
    static String shortLabel(String id, Component name) {
        var key = "gui.veiled.action_short." + id;
        var label = Language.getInstance().has(key) ? Component.translatable(key).getString() : name.getString();
        return label.substring(0, Math.min(2, label.length())).toUpperCase(Locale.ROOT);
    }
}
