// Stand-in for Minecraft's EntityType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity;

/** A kind of entity: its name key, size and a few traits. */
public final class EntityType<T extends Entity> {
    private final String descriptionId;
    private final EntityDimensions dimensions;
    private final boolean canSerialize;
    private final boolean fireImmune;

    public EntityType(String descriptionId, EntityDimensions dimensions, boolean canSerialize, boolean fireImmune) {
        this.descriptionId = descriptionId;
        this.dimensions = dimensions;
        this.canSerialize = canSerialize;
        this.fireImmune = fireImmune;
    }

    public String getDescriptionId() { return descriptionId; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public boolean canSerialize() { return canSerialize; }
    public boolean fireImmune() { return fireImmune; }
}
