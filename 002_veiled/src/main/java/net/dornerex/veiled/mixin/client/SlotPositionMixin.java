/*
 * Lets client screens move a slot after construction by making Slot implement SlotPositionAccess.
 */
package net.dornerex.veiled.mixin.client;

import net.dornerex.veiled.client.screen.SlotPositionAccess;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Slot.class)
public abstract class SlotPositionMixin implements SlotPositionAccess {
    @Shadow @Final @Mutable public int x;
    @Shadow @Final @Mutable public int y;

    @Override public void veiled$setPosition(int x, int y) { this.x = x; this.y = y; }
}
