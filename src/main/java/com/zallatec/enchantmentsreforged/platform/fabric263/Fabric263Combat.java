/*
 * Applies combat enchantment effects for server players through two hooks. afterDamage, registered
 * on Fabric's AFTER_DAMAGE event, handles the defender side first: Molten Skin ignition, Second
 * Wind and Last Stand armor buffs, and arming Retaliation. It then handles the attacker side for
 * direct hits by a server player: Frostbite slowing and Vampirism healing. The public modifyDamage
 * returns an adjusted outgoing damage amount from the Executioner, Precision, Momentum and
 * Retaliation bonuses. Both hooks share COMBAT_STATES, so a Retaliation value armed when a player
 * is hurt feeds that player's later outgoing damage.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Applies damage-event enchantment effects. */
public final class Fabric263Combat {
    private static final ResourceKey<Enchantment> VAMPIRISM = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "vampirism"));
    /**
     * The tick count a player must reach before Vampirism can heal again. A missing entry reads as
     * 0. Keys are weak, so an entry disappears once its ServerPlayer object is garbage-collected.
     */
    private static final Map<ServerPlayer, Integer> NEXT_VAMPIRISM = new WeakHashMap<>();
    /**
     * Holds one lazily created TemporaryState per player, keyed by weak references. Its entries
     * are named "retaliation", "frostbite", "momentum", "second_wind" and "last_stand", and the
     * arm/hit/take/consumeValue calls below read and write them.
     */
    private static final Map<ServerPlayer, TemporaryState> COMBAT_STATES = new WeakHashMap<>();
    private static final ResourceKey<Enchantment> FROSTBITE = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "frostbite"));
    private static final ResourceKey<Enchantment> MOLTEN_SKIN = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "molten_skin"));
    private static final ResourceKey<Enchantment> SECOND_WIND = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "second_wind"));
    private static final ResourceKey<Enchantment> LAST_STAND = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "last_stand"));
    private static final ResourceKey<Enchantment> RETALIATION = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "retaliation"));
    private static final ResourceKey<Enchantment> EXECUTIONER = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "executioner"));
    private static final ResourceKey<Enchantment> PRECISION = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "precision"));
    private static final ResourceKey<Enchantment> MOMENTUM = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "momentum"));

    private Fabric263Combat() {}
    public static void register() { ServerLivingEntityEvents.AFTER_DAMAGE.register(Fabric263Combat::afterDamage); }

    /**
     * The two defender-side reactions run for every victim and filter on their own, so they apply
     * even when the attacker-side checks below return early.
     */
    private static void afterDamage(LivingEntity victim, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked) {
        moltenSkin(victim, source, damageTaken);
        armorReactions(victim, damageTaken);
        if (victim instanceof ServerPlayer player && damageTaken > 0.0F) {
            int retaliation = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                    .get(RETALIATION).map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, player.getMainHandItem())).orElse(0);
            // Retaliation is armed for 100 + 20 × level ticks and stores the level as its value;
            // at level 2 that is 140 ticks. modifyDamage later consumes this value.
            if (retaliation > 0) COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState())
                    .arm("retaliation", player.tickCount, 100 + 20 * retaliation, retaliation);
        }
        // Requiring the causing entity to also be the direct entity excludes projectiles, whose
        // direct entity is the projectile itself. Self-damage, zero damage and a dying attacker
        // also stop here.
        if (!(source.getEntity() instanceof ServerPlayer attacker) || source.getDirectEntity() != attacker || victim == attacker
                || damageTaken <= 0.0F || attacker.isDeadOrDying()) return;
        if (victim instanceof Player && !attacker.level().isPvpAllowed()) return;

        int frost = attacker.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(FROSTBITE).map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, attacker.getMainHandItem())).orElse(0);
        // hit is given the victim's UUID, the current tick, a 60-tick window and 3. Frostbite
        // triggers only when the result is at least 3.
        if (frost > 0 && COMBAT_STATES.computeIfAbsent(attacker, ignored -> new TemporaryState())
                .hit("frostbite", victim.getUUID(), attacker.tickCount, 60, 3) >= 3) {
            // Slowness lasts 30 + 10 × level ticks at amplifier 0, so level 2 gives 50 ticks.
            // Frozen ticks grow by 10 per level and are capped at 140.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30 + 10 * frost, 0), attacker);
            victim.setTicksFrozen(Math.min(140, victim.getTicksFrozen() + 10 * frost));
        }
        // Vampirism is skipped at full health, so a cooldown is never spent on a heal that would
        // do nothing.
        if (attacker.getHealth() >= attacker.getMaxHealth()) return;
        int level = attacker.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(VAMPIRISM).map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, attacker.getMainHandItem())).orElse(0);
        if (level <= 0 || attacker.tickCount < NEXT_VAMPIRISM.getOrDefault(attacker, 0)) return;
        // The heal chance is 12% per level, capped at 100%; level 3 rolls under 0.36.
        if (attacker.getRandom().nextFloat() >= Math.min(1.0, 0.12 * level)) return;
        // The heal is half a point per level, capped at 1.5: level 2 heals 1.0 and level 4 heals
        // 1.5. The 100-tick cooldown on the next line is set only after a successful heal.
        attacker.heal((float) Math.min(1.5, 0.5 * level));
        NEXT_VAMPIRISM.put(attacker, attacker.tickCount + 100);
    }

    /**
     * Uses the same direct-hit and PvP filter as afterDamage, but without a damage check. Each
     * bonus is applied to the running amount in a fixed order (Executioner, Precision, Momentum,
     * Retaliation), so later bonuses build on earlier ones.
     */
    public static float modifyDamage(LivingEntity victim, DamageSource source, float amount) {
        if (!(source.getEntity() instanceof ServerPlayer attacker) || source.getDirectEntity() != attacker
                || victim == attacker || (victim instanceof Player && !attacker.level().isPvpAllowed())) return amount;
        TemporaryState state = COMBAT_STATES.computeIfAbsent(attacker, ignored -> new TemporaryState());
        Registry<Enchantment> registry = attacker.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ItemStack mainHand = attacker.getMainHandItem();
        int executioner = registry.get(EXECUTIONER).map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, mainHand)).orElse(0);
        // Executioner applies only when the victim is at or below 30% of max health; a 20-health
        // victim qualifies at 6 or less.
        if (executioner > 0 && victim.getHealth() <= victim.getMaxHealth() * 0.30F)
            amount = Rules.addCappedDamageBonus(amount, executioner, 1, 0.05, 0.18, 1.0);
        int precision = registry.get(PRECISION).map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, mainHand)).orElse(0);
        // Precision needs a charged attack, judged by Rules.charged on the stored charge (0 when
        // absent), against a victim at full health.
        if (precision > 0 && Rules.charged(Fabric263AdvancedCombat.CHARGE.getOrDefault(attacker, 0F)) && victim.getHealth() >= victim.getMaxHealth())
            amount = Rules.addCappedDamageBonus(amount, precision, 1, 0.04, 0.15, 1.0);
        int momentum = registry.get(MOMENTUM).map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, mainHand)).orElse(0);
        if (momentum > 0) {
            int stacks = state.hit("momentum", victim.getUUID(), attacker.tickCount, 50, 4);
            // The first hit within the window adds nothing, because the stack count passed is
            // stacks − 1, floored at 0.
            amount = Rules.addCappedDamageBonus(amount, momentum, Math.max(0, stacks - 1), 0.025, 0.20, 1.0);
        }
        // Reads the Retaliation value armed in afterDamage when this player was last hurt. A
        // result of 0 returns the amount unchanged.
        int retaliation = state.consumeValue("retaliation", attacker.tickCount);
        return retaliation > 0 ? Rules.addCappedDamageBonus(amount, retaliation, 1, 0.06, 0.15, 1.0) : amount;
    }

    private static void armorReactions(LivingEntity victim, float damageTaken) {
        if (!(victim instanceof ServerPlayer player) || damageTaken <= 0.0F) return;
        Registry<Enchantment> registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        int secondWind = armorLevel(player, registry.get(SECOND_WIND));
        // Second Wind needs at least 4 damage from a single hit, and take enforces a 200-tick
        // interval. Speed lasts 50 ticks with amplifier min(2, level − 1), so level 1 gives Speed
        // I.
        if (secondWind > 0 && damageTaken >= 4.0F && COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState())
                .take("second_wind", player.tickCount, 200))
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 50, Math.min(2, secondWind - 1)), player);
        int lastStand = armorLevel(player, registry.get(LAST_STAND));
        // Last Stand checks health after the hit has landed, triggering at or below 25% of max.
        // Resistance lasts 40 + 10 × level ticks, and it shares the 200-tick interval pattern with
        // Second Wind.
        if (lastStand > 0 && player.getHealth() <= player.getMaxHealth() * 0.25F && COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState())
                .take("last_stand", player.tickCount, 200))
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 40 + 10 * lastStand, Math.min(2, lastStand - 1)), player);
    }

    /**
     * Returns the highest level found on any of the four armor pieces rather than their sum, or 0
     * when the enchantment is not in the registry.
     */
    private static int armorLevel(ServerPlayer player, Optional<Holder.Reference<Enchantment>> enchantment) {
        if (enchantment.isEmpty()) return 0;
        int level = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            level = Math.max(level, EnchantmentHelper.getItemEnchantmentLevel(enchantment.get(), player.getItemBySlot(slot)));
        return level;
    }

    private static void moltenSkin(LivingEntity victim, DamageSource source, float damageTaken) {
        // Any Player victim qualifies here, not only a ServerPlayer, and the attacker can be any
        // living entity that struck directly.
        if (!(victim instanceof Player player) || !(source.getEntity() instanceof LivingEntity attacker)
                || attacker == player || source.getDirectEntity() != attacker || damageTaken <= 0.0F) return;
        var enchantment = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(MOLTEN_SKIN);
        if (enchantment.isEmpty()) return;
        int level = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            level = Math.max(level, EnchantmentHelper.getItemEnchantmentLevel(enchantment.get(), player.getItemBySlot(slot)));
        // The attacker burns for 2 + level seconds, so level 1 gives 3 seconds.
        if (level > 0) attacker.igniteForSeconds(2 + level);
    }
}
