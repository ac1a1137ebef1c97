// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent: a shield block with
// the damage it takes.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class LivingShieldBlockEvent extends Event {
    private final LivingEntity blocker;
    private final DamageSource source;
    private final boolean originalBlock;
    private float shieldDamage;

    /**
     * blockedDamage only seeds the shield damage; NeoForge's event also keeps getBlockedDamage and
     * lets setBlocked cancel the block.
     */
    public LivingShieldBlockEvent(LivingEntity blocker, DamageSource source, float blockedDamage, boolean originalBlock) {
        this.blocker = blocker;
        this.source = source;
        this.originalBlock = originalBlock;
        this.shieldDamage = blockedDamage;
    }

    public LivingEntity getEntity() { return blocker; }
    public DamageSource getDamageSource() { return source; }
    public boolean getOriginalBlock() { return originalBlock; }
    public float shieldDamage() { return shieldDamage; }
    public void setShieldDamage(float shieldDamage) { this.shieldDamage = shieldDamage; }
}
