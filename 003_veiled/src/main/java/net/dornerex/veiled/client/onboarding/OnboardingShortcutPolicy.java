/*
 * Decides whether the onboarding shortcut may react to a key event. The event must match the
 * mapping, the current screen must not be capturing menu input, the key must not be reserved, and
 * the binding must be usable. A binding is usable only if it is bound, is not claimed by the
 * voice-chat UI adapter or the reserved key list, and no other key mapping in the game options
 * matches the same key.
 */
package net.dornerex.veiled.client.onboarding;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.dornerex.veiled.client.MenuInputCapture;
import net.dornerex.veiled.client.voice.SvcClientUiAdapter;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

final class OnboardingShortcutPolicy {
    private OnboardingShortcutPolicy() {}

    static boolean mayHandle(Screen screen, KeyEvent event, KeyMapping shortcut) {
        return shortcut.matches(event) && (screen == null || !MenuInputCapture.captured(screen))
                && !reserved(event) && available(shortcut);
    }

    /**
     * A mouse binding is checked through the voice adapter as a synthetic button event. A keyboard
     * binding is checked through reserved with a synthetic key event.
     */
    static boolean available(KeyMapping shortcut) {
        if (shortcut.isUnbound()) return false;
        InputConstants.Key key = KeyMappingHelper.getBoundKeyOf(shortcut);
        if (key.getType() == InputConstants.Type.MOUSE) {
            if (SvcClientUiAdapter.reservesTutorialInput(new MouseButtonEvent(0, 0, new MouseButtonInfo(key.getValue(), 0)))) {
                return false;
            }
        } else if (reserved(new KeyEvent(key.getValue(), 0, 0))) return false;
        // Any other mapping on the same key makes the shortcut unavailable, so it never shares a
        // key.
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping != shortcut && mapping.matches(key)) return false;
        }
        return true;
    }

    /**
     * Voice adapter claims and focus-cycling keys are reserved first, then a fixed set of key
     * codes.
     */
    private static boolean reserved(KeyEvent event) {
        if (SvcClientUiAdapter.reservesTutorialInput(event) || event.isCycleFocus()) return true;
        return switch (event.key()) {
            case 40, 41, 44, 88 -> true;
            default -> false;
        };
    }
}
