/*
 * Adds SlotPositionAccess to every Slot so screen code can move a slot after construction by
 * writing its x and y directly.
 */
package net.dornerex.veiled.mixin.client.presentation;

import net.dornerex.veiled.client.screen.SlotPositionAccess;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets a screen move slots Minecraft lays out once. This changes presentation only.
 */
@Mixin(Slot.class)
public abstract class SlotPositionMixin implements SlotPositionAccess {
    /**
     * Mutable strips the final modifier so veiled$setPosition may assign these shadowed Slot
     * fields.
     */
    @Shadow @Final @Mutable public int x;
    @Shadow @Final @Mutable public int y;

    @Override
    public void veiled$setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
}
