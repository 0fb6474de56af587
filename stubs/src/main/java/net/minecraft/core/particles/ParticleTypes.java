// Stand-in for Minecraft's ParticleTypes (host game, not served by any registry); written from this mod's callers.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

/** The vanilla particles this mod shows. */
public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = of("end_rod");
    public static final SimpleParticleType FLAME = of("flame");
    public static final SimpleParticleType SOUL_FIRE_FLAME = of("soul_fire_flame");
    public static final SimpleParticleType HAPPY_VILLAGER = of("happy_villager");
    public static final SimpleParticleType WAX_ON = of("wax_on");
    public static final SimpleParticleType WAX_OFF = of("wax_off");
    public static final SimpleParticleType CRIT = of("crit");

    private ParticleTypes() {
    }

    private static SimpleParticleType of(String name) {
        return new SimpleParticleType(Identifier.withDefaultNamespace(name));
    }
}
