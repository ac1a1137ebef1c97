// Stand-in for Minecraft's net.minecraft.world.entity.Mob: a hostile mob that attacks with a fixed damage.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    private float attackDamage = 3F;

    public Mob(Level level) {
        super(level);
    }

    public void setAttackDamage(float attackDamage) { this.attackDamage = attackDamage; }

    /** One melee attack on the target; true when it was hurt. */
    public boolean doHurtTarget(Entity target) {
        return target instanceof LivingEntity living
                && living.hurt(new DamageSource(DamageTypes.MOB_ATTACK, this), attackDamage);
    }
}
