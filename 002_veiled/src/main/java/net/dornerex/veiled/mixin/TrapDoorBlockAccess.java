/*
 * Mixin accessor for TrapDoorBlock's type field, read by casting a trapdoor block to this
 * interface.
 */
package net.dornerex.veiled.mixin;

import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.properties.BlockSetType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TrapDoorBlock.class)
public interface TrapDoorBlockAccess {
    @Accessor("type") BlockSetType veiled$type();
}
