/*
 * Opens the settings list screen on a GameSettingsPage, defaulting to the timing section with
 * nothing highlighted.
 */
package net.dornerex.veiled.client.screen.setup.settings;

import net.dornerex.veiled.config.settings.GameSettingSection;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SetupGameSettingsScreen extends GameSettingListScreen {
  public SetupGameSettingsScreen(Screen back) { this(back, GameSettingSection.TIMING, null); }
  /**
   * Section and highlight go straight to the page; a section outside its list shows all settings.
   */
  public SetupGameSettingsScreen(Screen back, GameSettingSection section, String highlightedSettingId) { super(back, Component.translatable("screen.veiled.setup.game_settings"), new GameSettingsPage(section, highlightedSettingId)); }
}
