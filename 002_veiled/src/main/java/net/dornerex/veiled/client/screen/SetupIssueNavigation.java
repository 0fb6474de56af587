/*
 * Maps a setup issue's destination to the screen where it can be addressed. canOpen and open
 * agree: the five destinations that canOpen accepts each open a screen, and the other three do
 * nothing in open.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.client.ClientRosterSetupState;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.network.view.MatchSetupIssueView;
import net.dornerex.veiled.network.view.RoleSetupEntryView;
import net.dornerex.veiled.network.view.SetupIssueDestination;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class SetupIssueNavigation {
    private SetupIssueNavigation() {
    }

    static boolean canOpen(MatchSetupIssueView issue) {
        return switch (issue.destination()) {
            case PARTICIPANTS, MAP_SELECTION, PRESET_SELECTION, ROLES, GAME_SETTING -> true;
            case MAP_MAINTENANCE, RUNTIME, NONE -> false;
        };
    }

    static void open(Screen back, MatchSetupIssueView issue) {
        Minecraft client = Minecraft.getInstance();
        switch (issue.destination()) {
            case PARTICIPANTS, MAP_SELECTION, PRESET_SELECTION -> {
                // Reuses the screen it came from when that is a MatchSetupScreen, and shows it
                // before choosing its tab.
                MatchSetupScreen root = back instanceof MatchSetupScreen setup
                        ? setup : new MatchSetupScreen();
                client.gui.setScreen(root);
                if (issue.destination() == SetupIssueDestination.PARTICIPANTS) {
                    root.showParticipants();
                } else if (issue.destination() == SetupIssueDestination.PRESET_SELECTION) {
                    root.showPresets();
                } else {
                    root.showMaps();
                }
            }
            case ROLES -> client.gui.setScreen(new RosterSetupScreen(back));
            case GAME_SETTING -> {
                GameSettingDefinition definition = GameSettingCatalog.require(issue.path());
                // A role-owned setting opens a generic list limited to that role's settings. Its
                // parent is that role's info screen when the role is in the client roster state,
                // and the caller's screen otherwise.
                if (definition.ownerRoleId().isPresent()) {
                    String roleId = definition.ownerRoleId().orElseThrow();
                    RoleSetupEntryView role = ClientRosterSetupState.entry(roleId).orElse(null);
                    Screen parent = role == null ? back : new RoleInfoScreen(back, role.role());
                    client.gui.setScreen(new GameSettingListScreen(parent,
                            Component.translatable("screen.veiled.setup.game_settings"),
                            key -> key.ownerRoleId().filter(roleId::equals).isPresent())
                            .highlight(issue.path()));
                } else {
                    // A global setting opens the game settings screen at its own section with that
                    // setting highlighted.
                    client.gui.setScreen(new SetupGameSettingsScreen(back, definition.section(), issue.path()));
                }
            }
            case MAP_MAINTENANCE, RUNTIME, NONE -> {
            }
        }
    }
}
