/*
 * Exposes the private type field of TrapDoorBlock, its BlockSetType, through a mixin accessor so
 * that other code can read it.
 */
package net.dornerex.veiled.mixin.editor;

import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.properties.BlockSetType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TrapDoorBlock.class)
public interface TrapDoorBlockAccess {
	@Accessor("type")
	BlockSetType veiled$type();
}
