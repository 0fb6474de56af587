/*
 * Produces new WaitingRosterConfig values from a ContentCatalog. It can apply a preset for a
 * player count, toggle a role, set counts, or enable or disable every role. Applying a preset
 * records its id, so the result adapts automatically. Every other edit goes through customized,
 * which clears that link, so a hand-tuned roster is no longer tied to a preset.
 */
package net.dornerex.veiled.config.model;

import java.util.LinkedHashSet;
import java.util.Set;

import net.dornerex.veiled.config.presets.RosterPreset;
import net.dornerex.veiled.game.content.ContentCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;

public final class WaitingRosterConfigurationEditor {
    private final ContentCatalog content;

    public WaitingRosterConfigurationEditor(
            ContentCatalog content) {
        this.content = content;
    }

    public WaitingRosterConfig applyPreset(
            String presetId,
            int playerCount) {
        RosterPreset preset =
                content.preset(presetId);

        // A preset that cannot serve the player count is refused before resolution. The message
        // names both the preset and the count.
        if (!preset.supports(playerCount)) {
            throw new IllegalArgumentException(
                    "Preset '"
                            + presetId
                            + "' does not support "
                            + playerCount
                            + " players");
        }

        return new WaitingRosterConfig(
                content.resolvePreset(
                        preset,
                        playerCount),
                preset.id());
    }

    public WaitingRosterConfig setRoleEnabled(
            WaitingRosterConfig current,
            String roleId,
            boolean enabled) {
        // Looks the role up in the catalog before any editing. The returned value is not used.
        content.role(roleId);

        // Editing a LinkedHashSet copy keeps the current order and leaves the configuration's own
        // set untouched.
        Set<String> roles =
                new LinkedHashSet<>(
                        current.configuration()
                                .possibleRoleIds());

        // Roles in the GOON or POTENTIAL_MAN family toggle together: switching any member adds or
        // removes the whole family. Any other role toggles alone. GOON is checked first, so a role
        // in both families follows GOON.
        Set<String> family =
                RoleFamilies.GOON.contains(roleId)
                        ? RoleFamilies.GOON
                        : RoleFamilies.POTENTIAL_MAN.contains(roleId)
                        ? RoleFamilies.POTENTIAL_MAN
                        : Set.of(roleId);

        if (enabled) {
            roles.addAll(family);
        } else {
            roles.removeAll(family);
        }

        return current.customized(
                current.configuration()
                        .withPossibleRoleIds(roles));
    }

    public WaitingRosterConfig setCounts(
            WaitingRosterConfig current,
            RosterCounts counts) {
        return current.customized(
                current.configuration()
                        .withCounts(counts));
    }

    /**
     * Replaces the possible set with every role id the catalog knows, rather than adding to the
     * current set. disableAll likewise replaces it with an empty set.
     */
    public WaitingRosterConfig enableAll(
            WaitingRosterConfig current) {
        return current.customized(
                current.configuration()
                        .withPossibleRoleIds(
                                Set.copyOf(
                                        content.roles()
                                                .keySet())));
    }

    public WaitingRosterConfig disableAll(
            WaitingRosterConfig current) {
        return current.customized(
                current.configuration()
                        .withPossibleRoleIds(Set.of()));
    }
}
