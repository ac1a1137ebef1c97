// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: the attributes the mod modifies.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    public static final Holder<Attribute> ATTACK_SPEED = attribute("generic.attack_speed", 4.0);
    /**
     * The game's default is 0.7; 0.1 is the player's base value.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = attribute("generic.movement_speed", 0.1);

    private Attributes() {}

    private static Holder<Attribute> attribute(String path, double defaultValue) {
        return new Holder.Reference<>(ResourceKey.create(Registries.ATTRIBUTE, ResourceLocation.withDefaultNamespace(path)), new Attribute(defaultValue));
    }
}
