/*
 * Exposes the private int selectCursor of MultilineTextField through a getter so code outside the
 * class can read it.
 */
package net.dornerex.veiled.mixin.client.notebook;

import net.minecraft.client.gui.components.MultilineTextField;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultilineTextField.class)
public interface MultilineTextFieldAccessor {
    @Accessor("selectCursor") int veiled$selectCursor();
}
