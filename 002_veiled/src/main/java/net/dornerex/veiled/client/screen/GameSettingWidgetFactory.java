/*
 * Chooses an editor by setting type: a toggle button for BOOLEAN, a button cycling through allowed
 * values for CHOICE, and a text box for everything else. Every editor reports its new value as
 * text through onChange. validInput is the shared parse check that the draft also uses to judge
 * edits.
 */
package net.dornerex.veiled.client.screen;

import java.util.function.Consumer;

import net.dornerex.veiled.config.GameSettingDefinition;
import net.dornerex.veiled.config.GameSettingType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/// Builds the editing widget that matches a setting's type.
final class GameSettingWidgetFactory {
	private GameSettingWidgetFactory() {
	}

	/**
	 * Pairs the widget with its current text and validity. setEnabled toggles the widget's active
	 * flag.
	 */
	interface SettingValueEditor {
		String value();

		boolean valid();

		AbstractWidget widget();

		default void setEnabled(boolean enabled) {
			widget().active = enabled;
		}
	}

	/**
	 * Input is valid when parsing succeeds and, if the result is a Double, it is finite, so NaN
	 * and infinities are rejected. Any runtime exception from parsing counts as invalid.
	 */
	static boolean validInput(GameSettingDefinition definition, String raw) {
		try {
			var parsed = definition.parse(raw);
			return !(parsed instanceof Double number) || Double.isFinite(number);
		} catch (RuntimeException invalid) {
			return false;
		}
	}

	static SettingValueEditor create(
		GameSettingDefinition definition,
		String initialValue,
		int x,
		int y,
		int width,
		Consumer<String> onChange
	) {
		if (definition.type() == GameSettingType.BOOLEAN) return new SettingValueEditor() {
			private String value = initialValue;
			private final Button widget = Button.builder(label(), button -> {
					// Any text other than "true", ignoring case, flips to "true".
					value = Boolean.toString(!Boolean.parseBoolean(value));
					button.setMessage(label());
					onChange.accept(value);
				}).bounds(x, y, width, 20).build();

			{
				// Runs after the field initialisers, so the button already exists.
				GameSettingText.tooltip(definition).ifPresent(text -> widget.setTooltip(Tooltip.create(text)));
			}

			private Component label() {
				return Component.translatable(Boolean.parseBoolean(value)
					? "screen.veiled.settings.enabled" : "screen.veiled.settings.disabled");
			}

			@Override
			public String value() {
				return value;
			}

			@Override
			public boolean valid() {
				return validInput(definition, value);
			}

			@Override
			public AbstractWidget widget() {
				return widget;
			}
		};

		if (definition.type() == GameSettingType.CHOICE) return new SettingValueEditor() {
			private String value = initialValue;
			private final Button widget = Button.builder(label(), button -> {
					var choices = definition.allowedValues();
					// Advances to the next allowed value, wrapping around. With 3 choices, index 2
					// goes back to 0, and a value not in the list has index -1, which moves to the
					// first choice.
					value = choices.get((choices.indexOf(value) + 1) % choices.size());
					button.setMessage(label());
					onChange.accept(value);
				}).bounds(x, y, width, 20).build();

			{
				GameSettingText.tooltip(definition).ifPresent(text -> widget.setTooltip(Tooltip.create(text)));
			}

			private Component label() {
				return GameSettingText.choice(definition, value);
			}

			@Override
			public String value() {
				return value;
			}

			@Override
			public boolean valid() {
				return validInput(definition, value);
			}

			@Override
			public AbstractWidget widget() {
				return widget;
			}
		};

		EditBox field = new EditBox(Minecraft.getInstance().font, x, y, width, 20,
			Component.translatable(GameSettingText.labelKey(definition)));
		field.setMaxLength(256);
		field.setValue(initialValue);
		// Every keystroke passes the box's full text to onChange.
		field.setResponder(onChange);
		GameSettingText.tooltip(definition).ifPresent(text -> field.setTooltip(Tooltip.create(text)));
		return new SettingValueEditor() {
			@Override
			public String value() {
				return field.getValue();
			}

			@Override
			public boolean valid() {
				return validInput(definition, value());
			}

			@Override
			public AbstractWidget widget() {
				return field;
			}
		};
	}
}
