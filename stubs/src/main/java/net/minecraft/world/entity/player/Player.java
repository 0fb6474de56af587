// Stand-in for Minecraft's Player (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A player body: account, inventory, open menu, food and game mode. */
public class Player extends Avatar {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final FoodData foodData = new FoodData();

    public Player(Level level, GameProfile gameProfile) {
        super(level, 0.6F, 1.8F, 20.0F);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    /** The current game mode; survival unless a subclass knows better. */
    public GameType gameMode() {
        return GameType.SURVIVAL;
    }

    public boolean isCreative() { return gameMode() == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode() == GameType.SPECTATOR; }

    /** Whether the player may break and place blocks. */
    public boolean mayBuild() { return !gameMode().isBlockPlacingRestricted(); }

    public boolean isDiscrete() { return isShiftKeyDown(); }

    /** Whether this player may hurt the other: not when both are on a team that forbids friendly fire. */
    public boolean canHarmPlayer(Player other) {
        if (level() == null || level().getServer() == null) return true;
        var scoreboard = level().getServer().getScoreboard();
        var team = scoreboard.getPlayersTeam(getScoreboardName());
        return team == null || team != scoreboard.getPlayersTeam(other.getScoreboardName()) || team.isAllowFriendlyFire();
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    /** The attribute's value; stand-in players have no modifiers, so its default. */
    public double getAttributeValue(Holder<Attribute> attribute) {
        return attribute.value().getDefaultValue();
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    /** Whether the block is within reach of the eyes, plus the margin. */
    public boolean isWithinBlockInteractionRange(BlockPos pos, double margin) {
        double reach = blockInteractionRange() + margin;
        return new AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    /** Touching another entity: an item lying there is picked up. */
    private void touch(Entity entity) {
        if (entity instanceof ItemEntity item) item.playerTouch(this);
    }

    /** Touches every entity that overlaps this player's box. */
    public void touchNearbyEntities() {
        if (level() == null) return;
        for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0))) touch(entity);
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }
}
