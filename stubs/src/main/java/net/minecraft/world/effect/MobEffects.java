// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: the effects the mod applies.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = effect("slowness");
    public static final Holder<MobEffect> MOVEMENT_SPEED = effect("speed");
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = effect("resistance");

    private MobEffects() {}

    private static Holder<MobEffect> effect(String path) {
        // Holders are made outside any registry here, unlike the game, where they are registry
        // entries.
        return new Holder.Reference<>(ResourceKey.create(Registries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(path)), new MobEffect());
    }
}
