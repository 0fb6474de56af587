/*
 * Produces new waiting-lobby roster values from the content catalog and never changes the one
 * passed in. applyPreset yields a preset-linked roster. Every other edit goes through customized,
 * which drops the source preset and automatic adaptation.
 */
package net.dornerex.veiled.config;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dornerex.veiled.game.ContentCatalog;
import net.dornerex.veiled.game.role.RosterCounts;

/** Edits to the waiting lobby's roster configuration. */
public final class WaitingRosterConfigurationEditor {
    private final ContentCatalog content;

    public WaitingRosterConfigurationEditor(ContentCatalog content) {
        this.content = content;
    }

    public WaitingRosterConfig applyPreset(String presetId, int playerCount) {
        RosterPreset preset = content.preset(presetId);
        // Checked before resolving, so a preset lacking this player count fails with a message
        // naming both the preset and the count.
        if (!preset.supports(playerCount)) {
            throw new IllegalArgumentException("Preset '" + presetId + "' does not support "
                    + playerCount + " players");
        }
        return new WaitingRosterConfig(content.resolvePreset(preset, playerCount), preset.id());
    }

    public WaitingRosterConfig setRoleEnabled(WaitingRosterConfig current, String roleId,
                                              boolean enabled) {
        // The result is not used; the lookup runs before the roster is touched.
        content.role(roleId);
        // A LinkedHashSet keeps the existing order and appends a newly enabled role. Enabling a
        // present role or disabling an absent one leaves the set as it was but still detaches the
        // preset.
        Set<String> roles = new LinkedHashSet<>(current.configuration().possibleRoleIds());
        if (enabled) roles.add(roleId); else roles.remove(roleId);
        return current.customized(current.configuration().withPossibleRoleIds(roles));
    }

    public WaitingRosterConfig setCounts(WaitingRosterConfig current, RosterCounts counts) {
        return current.customized(current.configuration().withCounts(counts));
    }

    public WaitingRosterConfig enableAll(WaitingRosterConfig current) {
        return current.customized(current.configuration()
                .withPossibleRoleIds(Set.copyOf(content.roles().keySet())));
    }

    public WaitingRosterConfig disableAll(WaitingRosterConfig current) {
        return current.customized(current.configuration().withPossibleRoleIds(Set.of()));
    }
}
