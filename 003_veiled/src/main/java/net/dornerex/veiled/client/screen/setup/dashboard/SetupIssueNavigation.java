/*
 * Routes a match-setup issue to the screen where it can be fixed. When room navigation is required
 * and the issue is resolvable, the private room root shows it. Otherwise participant, map and
 * preset issues open the matching dashboard section, role issues open roster setup, and
 * game-setting issues open either the owning role's filtered setting list or the setting's
 * section. Map maintenance, runtime and no-destination issues open nothing.
 */
package net.dornerex.veiled.client.screen.setup.dashboard;

import net.dornerex.veiled.client.screen.book.screen.RoleInfoScreen;
import net.dornerex.veiled.client.screen.setup.room.PrivateRoomScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.setup.roster.RosterSetupScreen;
import net.dornerex.veiled.client.screen.setup.settings.GameSettingListScreen;
import net.dornerex.veiled.client.screen.setup.settings.SetupGameSettingsScreen;
import net.dornerex.veiled.client.setup.ClientSetupSnapshotState;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.network.view.setup.room.MatchSetupIssueView;
import net.dornerex.veiled.network.view.setup.room.SetupIssueDestination;
import net.dornerex.veiled.network.view.setup.roster.RoleSetupEntryView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Opens the screen where a match setup issue can be resolved. */
final class SetupIssueNavigation {
    private SetupIssueNavigation() {
    }

    /**
     * Lists which destinations have a screen reachable from here.
     */
    static boolean canOpen(MatchSetupIssueView issue) {
        return switch (issue.destination()) {
            case PARTICIPANTS, MAP_SELECTION, PRESET_SELECTION, ROLES, GAME_SETTING -> true;
            case MAP_MAINTENANCE, RUNTIME, NONE -> false;
        };
    }

    static void open(Screen back, MatchSetupIssueView issue) {
        Minecraft client = Minecraft.getInstance();

        // The back screen is passed along so the room root can return to it.
        if (RoomNavigation.required() && canOpen(issue)) {
            PrivateRoomScreen root = RoomNavigation.root();
            client.gui.setScreen(root);
            root.showIssue(back, issue);
            return;
        }

        switch (issue.destination()) {
            case PARTICIPANTS, MAP_SELECTION, PRESET_SELECTION -> {
                // An already open dashboard is reused so its state is kept; otherwise a new one is
                // created.
                SetupDashboardScreen root = back instanceof SetupDashboardScreen setup
                    ? setup
                    : new SetupDashboardScreen();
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
                // `GameSettingCatalog.require` is given the issue path as the setting key.
                GameSettingDefinition definition =
                    GameSettingCatalog.require(issue.path());

                // A setting owned by a role opens a list filtered to that role's settings with the
                // issue's setting highlighted. Its parent is the role's info screen when the
                // snapshot has that role, otherwise the back screen.
                if (definition.ownerRoleId().isPresent()) {
                    String roleId = definition.ownerRoleId().orElseThrow();
                    RoleSetupEntryView role = ClientSetupSnapshotState.entry(roleId).orElse(null);
                    Screen parent = role == null
                        ? back
                        : new RoleInfoScreen(back, role.role());
                    client.gui.setScreen(new GameSettingListScreen(parent,
                        Component.translatable("screen.veiled.setup.game_settings"),
                        key -> key.ownerRoleId().filter(roleId::equals).isPresent())
                        .highlight(issue.path()));
                    // Leaves the switch so the section screen below is not opened as well.
                    break;
                }

                // Settings not owned by a role open their own section with the issue's path passed
                // along.
                client.gui.setScreen(new SetupGameSettingsScreen(back, definition.section(), issue.path()));
            }
            case MAP_MAINTENANCE, RUNTIME, NONE -> {
            }
        }
    }
}
