/*
 * Forge event handlers that apply the mod's combat and movement enchantments. Each handler reads
 * an enchantment level from the relevant equipment through Forge18Enchantments.ALL, gates it on
 * Forge18ServerConfig, and leaves the formulas to Rules. It then changes the event's damage,
 * cancels the event, applies effects or attribute modifiers, or adjusts the weapon. Static
 * weak-keyed maps hold per-entity cooldown ticks, TemporaryState counters and stagger expiry
 * times, so one handler can read what another set: retaliation arms what meleeDamage consumes, and
 * meleeDamage records the stagger expiry that staggerTick clears.
 */
package com.zallatec.enchantmentsreforged.platform.forge18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge18CombatEvents {
    /**
     * Each NEXT_ map stores, per entity, the f_19797_ value at which that effect may fire again. A
     * missing entry reads as 0, so a first trigger passes whenever f_19797_ is non-negative. Weak
     * keys let an entry go once its entity object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Integer> NEXT_VAMPIRISM = new WeakHashMap<>();
    private static final Map<ServerPlayer, Integer> NEXT_REAPER = new WeakHashMap<>();
    private static final Map<Player, Integer> NEXT_SECOND_WIND = new WeakHashMap<>();
    private static final Map<Player, Integer> NEXT_LAST_STAND = new WeakHashMap<>();
    /**
     * Holds one TemporaryState per attacker, created on first use by computeIfAbsent, with the
     * momentum and frostbite counters and the retaliation window kept under string keys.
     */
    private static final Map<ServerPlayer, TemporaryState> COMBAT_STATES = new WeakHashMap<>();
    /**
     * Holds the m_46467_ value at which each staggered target's attack-speed modifier is due for
     * removal by staggerTick.
     */
    private static final Map<LivingEntity, Long> STAGGER_EXPIRY = new WeakHashMap<>();
    /**
     * A fixed UUID lets the stagger modifier be looked up, tested for and removed on the same
     * attribute later.
     */
    private static final UUID STAGGER_ATTACK_SPEED = UUID.fromString("d33150df-d287-4f34-94a4-a519df7312de");

    private Forge18CombatEvents() {}

    @SubscribeEvent
    public static void featherstep(VanillaGameEvent event) {
        // Only the f_157785_ event caused by a ServerPlayer is handled.
        if (event.getVanillaEvent() != GameEvent.f_157785_ || !(event.getCause() instanceof ServerPlayer player)) return;
        if (!Forge18ServerConfig.enabled(Definition.FEATHERSTEP)) return;
        int level = EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.FEATHERSTEP).get(), player.m_6844_(EquipmentSlot.FEET));
        // nextFloat lies in [0, 1), so a chance of 1 or more always cancels the event and a chance
        // of 0 or less never does.
        if (level > 0 && player.m_21187_().nextFloat() < Rules.featherstepChance(level, Forge18ServerConfig.chance(), Forge18ServerConfig.strength())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void cushioning(LivingHurtEvent event) {
        if (!(event.getEntityLiving() instanceof Player player)) return;
        if (!Forge18ServerConfig.enabled(Definition.CUSHIONING) || !event.getSource().equals(DamageSource.f_19316_)) return;
        int level = 0;
        // The highest level on any single armor piece counts. Levels on several pieces are not
        // added together.
        for (ItemStack armor : player.m_6168_()) level = Math.max(level, EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.CUSHIONING).get(), armor));
        if (level > 0) event.setAmount(Rules.reduceDamage(event.getAmount(), level, 0.12, 0.35, Forge18ServerConfig.strength()));
    }

    @SubscribeEvent
    public static void softLanding(LivingFallEvent event) {
        // Every player's fall that can hurt posts this; the flyable-fall event is only for
        // players who may fly, and they take no fall damage.
        if (!(event.getEntityLiving() instanceof Player player)) return;
        if (!Forge18ServerConfig.enabled(Definition.SOFT_LANDING)) return;
        int level = EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.SOFT_LANDING).get(), player.m_6844_(EquipmentSlot.CHEST));
        // Scales the existing multiplier instead of replacing it, which keeps any earlier change.
        // For example, a reduction of 0.2 turns a multiplier of 1.0 into 0.8.
        if (level > 0) event.setDamageMultiplier((float) (event.getDamageMultiplier() * (1.0 - Rules.reduction(level, 0.12 * Forge18ServerConfig.strength(), 0.30))));
    }

    @SubscribeEvent
    public static void meleeDamage(LivingHurtEvent event) {
        // Only sources whose m_7639_ is a ServerPlayer and whose m_7640_ is that same object are
        // handled.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker) || event.getSource().m_7640_() != event.getSource().m_7639_()) return;
        LivingEntity target = event.getEntityLiving();
        if (target instanceof Player && !Forge18ServerConfig.pvp()) return;
        // An enchantment disabled in config reads as level 0, and the later level > 0 checks then
        // skip it.
        int executioner = Forge18ServerConfig.enabled(Definition.EXECUTIONER) ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.EXECUTIONER).get(), attacker.m_21205_()) : 0;
        float damage = event.getAmount();
        // Applies when m_21223_ is at or below 30 percent of m_21233_. With 20 as the second
        // value, 6 or less qualifies.
        if (executioner > 0 && target.m_21223_() <= target.m_21233_() * 0.30F) damage = Rules.addCappedDamageBonus(damage, executioner, 1, 0.05, 0.18, Forge18ServerConfig.strength());
        int precision = Forge18ServerConfig.enabled(Definition.PRECISION) ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.PRECISION).get(), attacker.m_21205_()) : 0;
        // Requires Rules.charged to accept m_36403_(0.5F), and m_21223_ to be at least m_21233_.
        if (precision > 0 && Rules.charged(attacker.m_36403_(0.5F)) && target.m_21223_() >= target.m_21233_()) damage = Rules.addCappedDamageBonus(damage, precision, 1, 0.04, 0.15, Forge18ServerConfig.strength());
        int momentum = Forge18ServerConfig.enabled(Definition.MOMENTUM) ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.MOMENTUM).get(), attacker.m_21205_()) : 0;
        if (momentum > 0) {
            // hit returns a count for this target under the momentum key, given the current
            // f_19797_ and the values 50 and 4. The bonus uses count minus one, so a count of 1
            // adds nothing and a count of 3 passes 2.
            int count = COMBAT_STATES.computeIfAbsent(attacker, ignored -> new TemporaryState()).hit("momentum", target.m_142081_(), attacker.f_19797_, 50, 4);
            damage = Rules.addCappedDamageBonus(damage, momentum, Math.max(0, count - 1), 0.025, 0.20, Forge18ServerConfig.strength());
        }
        // The retaliation handler arms this key when the player takes damage. Every qualifying hit
        // checks it here, and when consume returns true a bonus is added as if at level 1.
        if (COMBAT_STATES.computeIfAbsent(attacker, ignored -> new TemporaryState()).consume("retaliation", attacker.f_19797_)) {
            damage = Rules.addCappedDamageBonus(damage, 1, 1, 0.06, 0.15, Forge18ServerConfig.strength());
        }
        // Each bonus builds on the damage left by the previous one. The event is written only when
        // the total differs from the original amount.
        if (damage != event.getAmount()) event.setAmount(damage);

        int frostbite = Forge18ServerConfig.enabled(Definition.FROSTBITE) ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.FROSTBITE).get(), attacker.m_21205_()) : 0;
        if (frostbite > 0) {
            TemporaryState state = COMBAT_STATES.computeIfAbsent(attacker, ignored -> new TemporaryState());
            // The effect fires once the frostbite count reaches 3. At level 2 the effect lasts 50
            // ticks and m_146917_ becomes min(140, current + 20); a current 130 gives 140.
            if (state.hit("frostbite", target.m_142081_(), attacker.f_19797_, 60, 3) >= 3) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30 + 10 * frostbite, 0), attacker);
                target.m_146917_(Math.min(140, target.m_146888_() + 10 * frostbite));
            }
        }

        int stagger = Forge18ServerConfig.enabled(Definition.STAGGER) ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.STAGGER).get(), attacker.m_21205_()) : 0;
        // The chance is computed even at level 0, but then it goes unused because the stagger > 0
        // check fails first.
        double chance = Rules.activationChance(stagger, 0.08, Forge18ServerConfig.chance(), 0.12, Forge18ServerConfig.strength(), 0.75);
        // Short-circuiting means the effect is tried only after the charge check and the roll
        // pass. The expiry and modifier are set only when m_147207_ returns true.
        if (stagger > 0 && Rules.charged(attacker.m_36403_(0.5F)) && attacker.m_21187_().nextFloat() < chance
                && target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 0), attacker)) {
            // Each success overwrites the expiry, so staggering again pushes removal to 30 past
            // the current m_46467_ value.
            STAGGER_EXPIRY.put(target, target.f_19853_.m_46467_() + 30L);
            AttributeInstance speed = target.m_21051_(Attributes.f_22283_);
            // Checking for the UUID first keeps a single modifier per attribute, and repeat
            // staggers only move the expiry. MULTIPLY_TOTAL with -0.50 halves the final attribute
            // value.
            if (speed != null && speed.m_22111_(STAGGER_ATTACK_SPEED) == null) {
                speed.m_22118_(new AttributeModifier(STAGGER_ATTACK_SPEED, "stagger_attack_speed", -0.50, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }

        int undertow = Forge18ServerConfig.enabled(Definition.UNDERTOW) ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.UNDERTOW).get(), attacker.m_21205_()) : 0;
        // Needs m_20070_ to be true for the target. The duration is 30 plus 10 per level, e.g. 50
        // at level 2.
        if (undertow > 0 && target.m_20070_()) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30 + 10 * undertow, 0), attacker);
        }
    }

    @SubscribeEvent
    public static void staggerTick(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        // Client-side entities tick on another thread and never hold a stagger entry.
        if (entity.f_19853_.f_46443_) return;
        Long expiry = STAGGER_EXPIRY.get(entity);
        // Nothing happens until m_46467_ reaches the stored expiry.
        if (expiry == null || entity.f_19853_.m_46467_() < expiry) return;
        AttributeInstance speed = entity.m_21051_(Attributes.f_22283_);
        if (speed != null) speed.m_22120_(STAGGER_ATTACK_SPEED);
        // The two-argument remove deletes the entry only if it still maps to the expiry read
        // above.
        STAGGER_EXPIRY.remove(entity, expiry);
    }

    @SubscribeEvent
    public static void afterDamage(LivingDamageEvent event) {
        // LivingDamageEvent fires after the hurt event, so this amount already includes
        // meleeDamage's bonuses. Amounts of zero or less are ignored.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker) || event.getSource().m_7640_() != event.getSource().m_7639_() || event.getAmount() <= 0F) return;
        LivingEntity target = event.getEntityLiving();
        if (target == attacker || (target instanceof Player && !Forge18ServerConfig.pvp())) return;
        ItemStack weapon = attacker.m_21205_();
        int vampirism = Forge18ServerConfig.enabled(Definition.VAMPIRISM) ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.VAMPIRISM).get(), weapon) : 0;
        double chance = Rules.activationChance(vampirism, 0.12, Forge18ServerConfig.chance(), 0.12, Forge18ServerConfig.strength(), 1.00);
        // Heals only when m_21223_ is below m_21233_, the cooldown tick has passed and the roll
        // succeeds.
        if (vampirism > 0 && attacker.m_21223_() < attacker.m_21233_() && attacker.f_19797_ >= NEXT_VAMPIRISM.getOrDefault(attacker, 0) && attacker.m_21187_().nextFloat() < chance) {
            // At strength 1, level 2 heals 1.0, while level 4 would give 2.0 and is capped to 1.5.
            attacker.m_5634_((float) Math.min(1.5, 0.5 * vampirism * Forge18ServerConfig.strength()));
            // The cooldown starts only on a successful heal. At f_19797_ 1000 with a cooldown of
            // 200, the next heal may come at 1200.
            NEXT_VAMPIRISM.put(attacker, attacker.f_19797_ + Forge18ServerConfig.cooldown());
        }
    }

    @SubscribeEvent
    public static void moltenSkin(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof Player victim) || event.getAmount() <= 0F || victim.f_19853_.f_46443_) return;
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker) || event.getSource().m_7640_() != event.getSource().m_7639_()) return;
        int level = 0;
        if (Forge18ServerConfig.enabled(Definition.MOLTEN_SKIN)) {
            for (ItemStack armor : victim.m_6168_()) level = Math.max(level, EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.MOLTEN_SKIN).get(), armor));
        }
        // m_20254_ receives 2 plus the highest armor level, e.g. 5 at level 3.
        if (level > 0) attacker.m_20254_(2 + level);
    }

    @SubscribeEvent
    public static void secondWind(LivingDamageEvent event) {
        // Requires one hit of at least 4 after the hurt stage's changes.
        if (!(event.getEntityLiving() instanceof Player player) || event.getAmount() < 4F || player.f_19853_.f_46443_) return;
        int level = 0;
        if (Forge18ServerConfig.enabled(Definition.SECOND_WIND)) {
            for (ItemStack armor : player.m_6168_()) level = Math.max(level, EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.SECOND_WIND).get(), armor));
        }
        if (level > 0 && player.f_19797_ >= NEXT_SECOND_WIND.getOrDefault(player, 0)) {
            // The amplifier is level minus one, so level 1 gives amplifier 0, and the duration is
            // 50.
            player.m_147207_(new MobEffectInstance(MobEffects.f_19596_, 50, level - 1), player);
            NEXT_SECOND_WIND.put(player, player.f_19797_ + Forge18ServerConfig.cooldown());
        }
    }

    @SubscribeEvent
    public static void lastStand(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof Player player) || event.getAmount() <= 0F || player.f_19853_.f_46443_) return;
        // Proceeds only if the hit leaves at most a quarter of m_21233_. With 20 as the maximum, 8
        // current and a hit of 4, the result 4 is at most 5 and proceeds.
        if (player.m_21223_() - event.getAmount() > player.m_21233_() * 0.25F) return;
        int level = 0;
        if (Forge18ServerConfig.enabled(Definition.LAST_STAND)) {
            for (ItemStack armor : player.m_6168_()) level = Math.max(level, EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.LAST_STAND).get(), armor));
        }
        if (level > 0 && player.f_19797_ >= NEXT_LAST_STAND.getOrDefault(player, 0)) {
            // The duration is 40 plus 10 per level, e.g. 60 at level 2.
            player.m_147207_(new MobEffectInstance(MobEffects.f_19606_, 40 + 10 * level, 0), player);
            NEXT_LAST_STAND.put(player, player.f_19797_ + Forge18ServerConfig.cooldown());
        }
    }

    @SubscribeEvent
    public static void retaliation(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayer player) || event.getAmount() <= 0F || !Forge18ServerConfig.enabled(Definition.RETALIATION)) return;
        // Reads the level from the damaged player's own m_21205_ item, not from their armor.
        int level = EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.RETALIATION).get(), player.m_21205_());
        // Arms the window for 100 plus 20 per level, e.g. 140 at level 2. meleeDamage consumes it
        // on this player's later qualifying hit.
        if (level > 0) COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState()).arm("retaliation", player.f_19797_, 100 + 20 * level);
    }

    @SubscribeEvent
    public static void reaper(LivingDeathEvent event) {
        // Only Mob deaths credited to a ServerPlayer whose m_7640_ and m_7639_ are the same object
        // are handled.
        if (!(event.getEntityLiving() instanceof Mob) || !(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getSource().m_7640_() != event.getSource().m_7639_()) return;
        ItemStack weapon = player.m_21205_();
        int level = Forge18ServerConfig.enabled(Definition.REAPER) ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.REAPER).get(), weapon) : 0;
        double chance = Rules.activationChance(level, 0.08, Forge18ServerConfig.chance(), 0.12, Forge18ServerConfig.strength(), 0.35);
        if (level > 0 && weapon.m_41763_() && player.f_19797_ >= NEXT_REAPER.getOrDefault(player, 0) && player.m_21187_().nextFloat() < chance) {
            // Lowers the weapon's m_41773_ value by one, floored at zero.
            weapon.m_41721_(Math.max(0, weapon.m_41773_() - 1));
            // The cooldown is at least 200 whatever the config says: a configured 100 gives 200,
            // and 300 stays 300.
            NEXT_REAPER.put(player, player.f_19797_ + Math.max(200, Forge18ServerConfig.cooldown()));
        }
    }

    @SubscribeEvent
    public static void undertowTrident(ProjectileImpactEvent event) {
        // Handles tridents whose m_37282_ is a ServerPlayer and whose hit result is an entity hit
        // on a LivingEntity.
        if (!(event.getProjectile() instanceof ThrownTrident trident) || !(trident.m_37282_() instanceof ServerPlayer attacker) || !(event.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.m_82443_() instanceof LivingEntity target)) return;
        if (target == attacker || (target instanceof Player && !Forge18ServerConfig.pvp()) || !target.m_20070_()) return;
        // If the reflective read throws, the handler returns and applies nothing.
        ItemStack stack;
        // The thrown trident's item stack is private, so it is read reflectively.
        try { stack = ObfuscationReflectionHelper.getPrivateValue(ThrownTrident.class, trident, "tridentItem"); } catch (RuntimeException exception) { return; }
        int level = Forge18ServerConfig.enabled(Definition.UNDERTOW) ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.UNDERTOW).get(), stack) : 0;
        // Uses the same duration as the melee undertow, 30 plus 10 per level.
        if (level > 0) target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30 + 10 * level, 0), attacker);
    }
}
