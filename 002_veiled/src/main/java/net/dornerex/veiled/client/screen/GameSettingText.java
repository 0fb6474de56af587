/*
 * Turns camelCase setting ids into translation keys for labels and choice values. It also
 * assembles the optional tooltip that the list screen and widget factory show.
 */
package net.dornerex.veiled.client.screen;

import java.util.Locale;
import java.util.Optional;

import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.config.GameSettingType;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/// Translation keys and tooltips for game settings.
final class GameSettingText {
	private GameSettingText() {
	}

	static String snakeCase(String id) {
		// An underscore goes between a lower-case letter or digit and a following capital, then
		// everything is lowercased: "maxPlayers2X" becomes "max_players2_x".
		return id.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
	}

	static String labelKey(GameSettingDefinition definition) {
		return "setting.veiled." + snakeCase(definition.id());
	}

	static Component choice(GameSettingDefinition definition, String value) {
		// The lowercased value is appended as a final key segment after the setting's label key.
		return Component.translatable("setting.veiled." + snakeCase(definition.id())
			+ "." + value.toLowerCase(Locale.ROOT));
	}

	/**
	 * The tooltip joins the setting's own tooltip key, used only if the language defines it, and
	 * the duration hint for TICKS settings, separated by a blank line. It is empty when neither
	 * applies.
	 */
	static Optional<Component> tooltip(GameSettingDefinition definition) {
		MutableComponent result = Component.empty();
		boolean any = false;
		String semanticKey = labelKey(definition) + ".tooltip";
		if (Language.getInstance().has(semanticKey)) {
			result.append(Component.translatable(semanticKey));
			any = true;
		}
		if (definition.type() == GameSettingType.TICKS) {
			if (any) result.append("\n\n");
			result.append(Component.translatable("screen.veiled.game_settings.duration_hint"));
			any = true;
		}
		return any ? Optional.of(result) : Optional.empty();
	}
}
