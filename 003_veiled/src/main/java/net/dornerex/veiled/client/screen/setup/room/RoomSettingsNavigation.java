/*
 * Every child-screen switch is guarded by current(), so a room screen that is no longer the
 * navigation root, or that has no room view, opens nothing. Both open and chat wrap the new screen
 * with RoomNavigation.roomChild, passing the room screen along.
 */
package net.dornerex.veiled.client.screen.setup.room;

import net.dornerex.veiled.client.onboarding.OnboardingSettingsScreen;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.options.AccessibilityOptionsScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.gui.screens.options.controls.ControlsScreen;

/** Opens vanilla option, onboarding and chat screens as children of the current room screen. */
final class RoomSettingsNavigation {
    enum Destination { SOUNDS, ACCESSIBILITY, CONTROLS, TUTORIAL }

    private RoomSettingsNavigation() {}

    /**
     * True only when room navigation is required, a room view exists and the given screen is still
     * the registered root.
     */
    private static boolean current(PrivateRoomScreen root) {
        return RoomNavigation.required() && ClientRoomState.view() != null && RoomNavigation.root() == root;
    }

    static void open(PrivateRoomScreen root, Destination destination) {
        if (!current(root)) return;
        var client = Minecraft.getInstance();
        // Each child is constructed with root as its parent screen, and the switch covers every
        // Destination constant.
        client.gui.setScreen(RoomNavigation.roomChild(root, switch (destination) {
            case SOUNDS -> new SoundOptionsScreen(root, client.options);
            case ACCESSIBILITY -> new AccessibilityOptionsScreen(root, client.options);
            case CONTROLS -> new ControlsScreen(root, client.options);
            case TUTORIAL -> new OnboardingSettingsScreen(root);
        }));
    }

    static void chat(PrivateRoomScreen root) {
        if (current(root)) Minecraft.getInstance().gui.setScreen(RoomNavigation.roomChild(root, new ChatScreen("", false)));
    }
}
