/*
 * Exposes MultiLineEditBox's private textField so other code can reach the box's underlying
 * MultilineTextField.
 */
package net.dornerex.veiled.mixin.client.notebook;

import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiLineEditBox.class)
public interface MultiLineEditBoxAccessor {
    @Accessor("textField") MultilineTextField veiled$textField();
}
