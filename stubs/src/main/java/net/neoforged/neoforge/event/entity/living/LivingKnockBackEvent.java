// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Has no direction ratios or original strength, unlike NeoForge's event.
 */
public class LivingKnockBackEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    private float strength;

    public LivingKnockBackEvent(LivingEntity entity, float strength) {
        this.entity = entity;
        this.strength = strength;
    }

    public LivingEntity getEntity() { return entity; }
    public float getStrength() { return strength; }
    public void setStrength(float strength) { this.strength = strength; }
}
