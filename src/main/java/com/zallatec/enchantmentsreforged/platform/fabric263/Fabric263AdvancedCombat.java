/*
 * Applies the mod's extra combat enchantments on the server. A melee swing first records its
 * attack charge. modifyDamage then adds the counterguard bonus and undertow, and afterDamage uses
 * the recorded charge for stagger and cleaving edge. Arrow hits go through projectileHit and
 * tryRicochet, and a shield block through shieldBlocked arms counterguard in a per-player
 * TemporaryState. Each server tick refreshes the vitality health bonus and lifts stagger penalties
 * once they are due. Effects against players apply only when the level allows PvP.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.platform.fabric263.mixin.AbstractArrowAccessor;
import com.zallatec.enchantmentsreforged.platform.fabric263.mixin.ArrowAccessor;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.Vec3;

public final class Fabric263AdvancedCombat {
    /**
     * Holds counterguard arming and hunters mark chains for each player. An entry is created on
     * first use and removed when that entity dies.
     */
    private static final Map<ServerPlayer, TemporaryState> STATE = new WeakHashMap<>();
    /**
     * Maps each staggered entity to the tickCount at which the tick handler lifts its attack-speed
     * penalty.
     */
    private static final Map<LivingEntity, Integer> STAGGER = new WeakHashMap<>();
    /**
     * Lets an arrow redirect at most once.
     */
    private static final Set<AbstractArrow> RICOCHET_USED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Holds players whose cleave is running. The extra hurt calls re-enter afterDamage with the
     * same attacker, and this guard stops them from cleaving again.
     */
    private static final Set<UUID> CLEAVE_GUARD = ConcurrentHashMap.newKeySet();
    /**
     * Each player's attack charge as the swing began, since the game resets it before the hit
     * lands. Fabric263Combat reads it too.
     */
    static final Map<Player, Float> CHARGE = new WeakHashMap<>();
    /**
     * Fixed ids let each modifier be found, replaced or removed rather than stacked.
     */
    private static final Identifier VITALITY_MODIFIER = Identifier.fromNamespaceAndPath(EnchantmentsReforgedFabric263.MOD_ID, "vitality_health");
    private static final Identifier STAGGER_MODIFIER = Identifier.fromNamespaceAndPath(EnchantmentsReforgedFabric263.MOD_ID, "stagger_attack_speed");

    private Fabric263AdvancedCombat() {
    }

    public static void register() {
        AttackEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            // Recorded before the hit resolves. The callback returns PASS, so the attack itself
            // carries on.
            if (!world.isClientSide()) CHARGE.put(player, player.getAttackStrengthScale(0.5F));
            return InteractionResult.PASS;
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register(Fabric263AdvancedCombat::afterDamage);
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                updateEquipment(player);
            }
            // An entry stays until the victim's tickCount reaches the stored tick. For a stagger
            // at tick 200 that is 230, when the penalty is removed and the entry dropped.
            STAGGER.entrySet().removeIf(entry -> {
                if (entry.getKey().tickCount < entry.getValue()) {
                    return false;
                }
                AttributeInstance speed = entry.getKey().getAttribute(Attributes.ATTACK_SPEED);
                if (speed != null) {
                    speed.removeModifier(STAGGER_MODIFIER);
                }
                return true;
            });
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> STATE.remove(entity));
    }

    /**
     * Only direct melee counts, because an arrow's direct entity is the arrow and not the player.
     * Any such hit spends the armed counterguard value, even when the bonus goes unused.
     */
    public static float modifyDamage(LivingEntity victim, DamageSource source, float amount) {
        if (!(source.getEntity() instanceof ServerPlayer attacker)
                || source.getDirectEntity() != attacker
                || victim == attacker
                || !pvpAllowed(attacker, victim)) {
            return amount;
        }
        TemporaryState state = state(attacker);
        int counter = state.consumeValue("counterguard", attacker.tickCount);
        if (counter > 0) {
            amount = Rules.addCappedDamageBonus(amount, counter, 1, 0.025, 0.12, 1.0);
        }
        int undertow = level(attacker, attacker.getMainHandItem(), "undertow");
        if (undertow > 0 && victim.isInWaterOrRain()) {
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30 + 10 * undertow, 0), attacker);
        }
        return amount;
    }

    private static void afterDamage(LivingEntity victim, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked) {
        if (!(source.getEntity() instanceof ServerPlayer attacker)
                || source.getDirectEntity() != attacker
                || victim == attacker
                || damageTaken <= 0.0F
                || !pvpAllowed(attacker, victim)) {
            return;
        }
        ItemStack weapon = attacker.getMainHandItem();
        int stagger = level(attacker, weapon, "stagger");
        // Needs a fully charged swing. The chance is 0.08 plus 0.12 per level, capped at 0.75, so
        // level 1 gives 20% and level 6 is capped. A repeat stagger keeps the single modifier but
        // restarts the 30-tick timer.
        if (stagger > 0 && CHARGE.getOrDefault(attacker, 0F) >= 1.0F
                && attacker.getRandom().nextFloat() < Math.min(0.75, 0.08 + 0.12 * stagger)) {
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 0), attacker);
            AttributeInstance speed = victim.getAttribute(Attributes.ATTACK_SPEED);
            if (speed != null && speed.getModifier(STAGGER_MODIFIER) == null) {
                // Minus 0.5 of base attack speed is half the victim's base value.
                speed.addTransientModifier(new AttributeModifier(STAGGER_MODIFIER, -0.5, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            STAGGER.put(victim, victim.tickCount + 30);
        }

        int cleave = level(attacker, weapon, "cleaving_edge");
        // Cleave needs a sword, full charge, and the attacker on the ground, not sprinting, out of
        // water and not falling. The guard's add fails while a cleave for this player is already
        // running.
        if (cleave <= 0
                || !weapon.is(ItemTags.SWORDS)
                || CHARGE.getOrDefault(attacker, 0F) < 1.0F
                || !attacker.onGround()
                || attacker.isSprinting()
                || attacker.isInWater()
                || attacker.fallDistance > 0.0
                || !CLEAVE_GUARD.add(attacker.getUUID())) {
            return;
        }
        try {
            // The radius is 2.75 at level 1 and stops at 3.25 from level 3. Only living entities
            // of the victim's exact type are hit.
            double radius = 2.5 + 0.25 * Math.min(3, cleave);
            for (LivingEntity other : attacker.level().getEntitiesOfClass(LivingEntity.class,
                    victim.getBoundingBox().inflate(radius),
                    e -> e != attacker && e != victim && e.isAlive()
                            && e.getType() == victim.getType()
                            && pvpAllowed(attacker, e))) {
                // Each extra target takes 10% of attack damage per level, up to level 2. Attack
                // damage 7 at level 2 gives 1.4. Because stagger is checked before the guard,
                // these hits can stagger too.
                other.hurt(attacker.damageSources().playerAttack(attacker),
                        (float) (attacker.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.10 * Math.min(2, cleave)));
            }
        } finally {
            // The finally block clears the guard even if a hurt call throws, so the player can
            // cleave again.
            CLEAVE_GUARD.remove(attacker.getUUID());
        }
    }

    public static void projectileHit(AbstractArrow arrow, LivingEntity victim) {
        if (!(arrow instanceof Arrow)
                || !(arrow.getOwner() instanceof ServerPlayer shooter)
                || arrow.level().isClientSide()
                || !pvpAllowed(shooter, victim)) {
            return;
        }
        // Levels come from the bow or crossbow that fired the arrow, whichever hand held it and
        // whatever is held now.
        ItemStack weapon = arrow.getWeaponItem();
        int huntersMark = level(shooter, weapon, "hunters_mark");
        // The chain lasts 100 ticks per hit and stops at 4 consecutive hits on one target. hits
        // stays 0 without hunters mark.
        int hits = huntersMark > 0 ? state(shooter).hit("hunters_mark", victim.getUUID(), shooter.tickCount, 100, 4) : 0;
        int longshot = level(shooter, weapon, "longshot");
        // Measured at the moment of impact, not at launch.
        double distance = shooter.distanceTo(victim);
        if (huntersMark > 0 || longshot > 0) {
            arrow.setBaseDamage(Rules.projectileDamage(((AbstractArrowAccessor) arrow).enchantmentsreforged$getBaseDamage(),
                    hits, huntersMark, 1.0, distance, longshot, 1.0));
        }
        int frostshot = level(shooter, weapon, "frostshot");
        if (frostshot > 0) {
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30 + 15 * frostshot, 0), shooter);
        }
        int pinning = level(shooter, weapon, "pinning");
        // Pinning applies Slowness II with a chance of 0.12 per level, capped at 0.70.
        if (pinning > 0 && Math.min(0.70, 0.12 * pinning) > shooter.getRandom().nextFloat()) {
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30 + 15 * pinning, 1), shooter);
        }

        int salvage = level(shooter, weapon, "salvage");
        int infinity = shooter.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace("infinity")))
                .map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, weapon))
                .orElse(0);
        int piercing = shooter.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Enchantments.PIERCING)
                .map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, weapon))
                .orElse(0);
        boolean tipped = arrow instanceof ArrowAccessor accessor && accessor.enchantmentsreforged$getPotionContents().hasEffects();
        // The exact class check excludes Arrow subclasses. Salvage also skips tipped arrows,
        // weapons with infinity or piercing, and creative players. The chance is 0.08 per level
        // capped at 0.35, so level 4 gives 0.32.
        if (arrow.getClass() == Arrow.class && salvage > 0 && !tipped && infinity == 0 && piercing == 0
                && !shooter.isCreative()
                && shooter.getRandom().nextFloat() < Math.min(0.35, 0.08 * salvage)) {
            arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        }
    }

    /**
     * Returns true only when the arrow was redirected. Unlike projectileHit, the ricochet level
     * comes from the shooter's current main-hand item. The chance is 0.22 per level, capped at
     * 0.65.
     */
    public static boolean tryRicochet(AbstractArrow arrow, LivingEntity originalTarget) {
        if (!(arrow instanceof Arrow) || arrow.level().isClientSide() || RICOCHET_USED.contains(arrow)) {
            return false;
        }
        if (!(arrow.getOwner() instanceof ServerPlayer shooter)) {
            return false;
        }
        int level = level(shooter, shooter.getMainHandItem(), "ricochet");
        if (level <= 0 || shooter.getRandom().nextFloat() >= Math.min(0.65, 0.22 * level)) {
            return false;
        }
        LivingEntity target = null;
        double best = Double.MAX_VALUE;
        // Picks the candidate with the smallest squared distance to the arrow, within 8 blocks of
        // the first target's box.
        for (LivingEntity candidate : arrow.level().getEntitiesOfClass(LivingEntity.class,
                originalTarget.getBoundingBox().inflate(8.0),
                e -> e != originalTarget && e != shooter && e.isAlive() && pvpAllowed(shooter, e))) {
            double distance = arrow.distanceToSqr(candidate);
            if (distance < best) {
                best = distance;
                target = candidate;
            }
        }
        if (target == null) {
            return false;
        }
        Vec3 aim = target.getBoundingBox().getCenter().subtract(arrow.position()).normalize();
        double speed = arrow.getDeltaMovement().length();
        // Keeps the arrow's speed but never lets it drop below 0.8.
        arrow.setDeltaMovement(aim.scale(Math.max(0.8, speed)));
        RICOCHET_USED.add(arrow);
        return true;
    }

    public static void shieldBlocked(ServerPlayer wearer, LivingEntity attacker) {
        if (attacker == null || !pvpAllowed(wearer, attacker)) {
            return;
        }
        // The level comes from the item being used as the block landed, which is the raised
        // shield. Level 2 arms a value of 2 for 120 ticks.
        int level = level(wearer, wearer.getUseItem(), "counterguard");
        if (level > 0) {
            state(wearer).arm("counterguard", wearer.tickCount, 80 + 20 * level, level);
        }
    }

    private static void updateEquipment(ServerPlayer player) {
        player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // Vitality gives 0.5 max health per level, capped at 4.0, so level 8 and above add the
        // same. Level 0 removes the modifier.
        int vitality = armorLevel(player, "vitality");

        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        setModifier(health, VITALITY_MODIFIER, Math.min(4.0, 0.5 * vitality));
    }

    /**
     * Replaces the modifier only when the amount changed, so calling this every tick does nothing
     * while equipment is unchanged. An amount of 0 or less removes it.
     */
    private static void setModifier(AttributeInstance attribute, Identifier id, double amount) {
        if (attribute == null) {
            return;
        }
        AttributeModifier current = attribute.getModifier(id);
        if (amount <= 0.0) {
            if (current != null) {
                attribute.removeModifier(id);
            }
            return;
        }
        if (current == null || Double.compare(current.amount(), amount) != 0) {
            if (current != null) {
                attribute.removeModifier(id);
            }
            attribute.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Takes the highest level on any armor piece rather than the sum.
     */
    private static int armorLevel(ServerPlayer player, String id) {
        int result = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            result = Math.max(result, level(player, player.getItemBySlot(slot), id));
        }
        return result;
    }

    /**
     * Looks the id up under the mod's namespace. It returns 0 when the registry has no such
     * enchantment.
     */
    public static int level(LivingEntity owner, ItemStack stack, String id) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT,
                Identifier.fromNamespaceAndPath(EnchantmentsReforgedFabric263.MOD_ID, id));
        return owner.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(key)
                .map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, stack))
                .orElse(0);
    }

    private static TemporaryState state(ServerPlayer player) {
        return STATE.computeIfAbsent(player, ignored -> new TemporaryState());
    }

    private static boolean pvpAllowed(ServerPlayer player, LivingEntity target) {
        // Non-player targets always pass. Player targets pass only when the attacker's level
        // allows PvP.
        return !(target instanceof Player) || player.level().isPvpAllowed();
    }
}
