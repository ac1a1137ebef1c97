// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: health, effects, attributes and equipment.
// hurt() posts LivingDamageEvent.Pre and .Post, and LivingDeathEvent on death, as the game does.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    /**
     * A plain field here; the game reads maximum health from the MAX_HEALTH attribute.
     */
    private float maxHealth = 20F;
    private float health = maxHealth;
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private InteractionHand usingHand;
    private boolean fallFlying;
    public float zza;

    protected LivingEntity(Level level) {
        super(level);
        // Only these two attributes are present, so getAttribute gives null for every other one.
        attributes.put(Attributes.ATTACK_SPEED, new AttributeInstance(Attributes.ATTACK_SPEED));
        attributes.put(Attributes.MOVEMENT_SPEED, new AttributeInstance(Attributes.MOVEMENT_SPEED));
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(maxHealth, health)); }
    public float getMaxHealth() { return maxHealth; }
    public void setMaxHealth(float maxHealth) { this.maxHealth = maxHealth; }
    public void heal(float amount) { if (health > 0) setHealth(health + amount); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    /**
     * Adds the effect, or updates a weaker or shorter one of the same kind; false when nothing changed.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        // Replaces the instance whole, without the game's canBeAffected check, effect events or
        // merge into the old instance.
        var old = effects.get(effect.getEffect());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) return false;
        effects.put(effect.getEffect(), effect);
        return true;
    }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }
    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }
    public void startUsingItem(InteractionHand hand) { usingHand = hand; }
    public ItemStack getUseItem() {
        if (usingHand == null) return ItemStack.EMPTY;
        return usingHand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }
    public boolean isFallFlying() { return fallFlying; }
    protected void setFallFlying(boolean fallFlying) { this.fallFlying = fallFlying; }

    /** True unless a solid block stands on the straight line between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        // Samples every tenth of a block and lets any non-air block stop sight; the game ray-casts
        // against block colliders and gives false beyond 128 blocks.
        int steps = (int) Math.ceil(from.distanceTo(to) * 10);
        for (int i = 1; i < steps; i++) {
            Vec3 point = from.add(to.subtract(from).scale((double) i / steps));
            var pos = net.minecraft.core.BlockPos.containing(point.x, point.y, point.z);
            if (!level().getBlockState(pos).isAir()) return false;
        }
        return true;
    }

    /** Damage as the game deals it: LivingDamageEvent.Pre may change the amount, then health drops. */
    public boolean hurt(DamageSource source, float amount) {
        // No armour, absorption, shields or hurt cooldown, and no LivingIncomingDamageEvent or
        // totem check, all of which the game applies.
        if (isInvulnerable() || isDeadOrDying() || level().isClientSide) return false;
        var pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount));
        float damage = pre.getNewDamage();
        if (damage > 0) setHealth(health - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, damage));
        if (isDeadOrDying()) NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
        return true;
    }

    @Override public void tick() {
        super.tick();
        effects.values().removeIf(effect -> !effect.tick());
    }
}
