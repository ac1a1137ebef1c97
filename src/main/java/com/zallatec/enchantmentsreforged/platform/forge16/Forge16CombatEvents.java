/*
 * Applies the combat enchantment effects through Forge hurt, damage, fall and death events.
 * Retaliation spans two handlers: armorReactions arms a "retaliation" window in the damaged
 * player's TemporaryState, and retaliationDamage consumes it on that player's next direct hit.
 * Vampirism, Second Wind, Last Stand and Reaper each keep a per-player cooldown map holding the
 * first tick at which they may fire again; a missing entry reads as 0, so the first use is never
 * blocked. Every map uses weak keys on the player entity.
 */
package com.zallatec.enchantmentsreforged.platform.forge16;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Event hooks for the custom combat enchantments. */
@Mod.EventBusSubscriber(modid = EnchantmentsReforgedForge16.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge16CombatEvents {
    private static final Map<ServerPlayerEntity, Integer> NEXT_VAMPIRISM =
            new WeakHashMap<>();
    private static final Map<ServerPlayerEntity, Integer> NEXT_REAPER =
            new WeakHashMap<>();
    private static final Map<ServerPlayerEntity, Integer> NEXT_SECOND_WIND =
            new WeakHashMap<>();
    private static final Map<ServerPlayerEntity, Integer> NEXT_LAST_STAND =
            new WeakHashMap<>();
    /**
     * Filled by armorReactions on demand; retaliationDamage only reads it, so a player who was
     * never damaged while holding a Retaliation item has no entry.
     */
    private static final Map<ServerPlayerEntity, TemporaryState> COMBAT_STATES =
            new WeakHashMap<>();

    private Forge16CombatEvents() {
    }

    @SubscribeEvent
    public static void retaliationDamage(LivingHurtEvent event) {
        // Only hits where func_76364_f() returns the same server player as func_76346_g() count.
        if (!(event.getSource().func_76346_g() instanceof ServerPlayerEntity)
                || event.getSource().func_76364_f() != event.getSource().func_76346_g()) {
            return;
        }
        ServerPlayerEntity attacker = (ServerPlayerEntity) event.getSource().func_76346_g();
        if (event.getEntityLiving() instanceof PlayerEntity
                && !attacker.func_184102_h().func_71219_W()) {
            return;
        }
        TemporaryState state = COMBAT_STATES.get(attacker);
        if (state != null && state.consume("retaliation", attacker.field_70173_aa)) {
            // The bonus passes a fixed level and count of 1, so Retaliation's level sets only how
            // long the window lasts.
            event.setAmount(Rules.addCappedDamageBonus(
                    event.getAmount(), 1, 1, 0.06, 0.15, 1.0));
        }
        int undertow = EnchantmentHelper.func_77506_a(
                Forge16Enchantments.ALL.get(Definition.UNDERTOW).get(),
                attacker.func_184614_ca());
        LivingEntity target = event.getEntityLiving();
        // Undertow needs the target's func_70026_G() to be true; level 3 gives 60 ticks of the
        // effect.
        if (undertow > 0 && target.func_70026_G()) {
            target.func_195064_c(new EffectInstance(
                    Effects.field_76421_d, 30 + 10 * undertow, 0));
        }
    }

    @SubscribeEvent
    public static void cushioning(LivingHurtEvent event) {
        // The source is compared by identity with DamageSource.field_188406_j, so only that shared
        // instance qualifies.
        if (!(event.getEntityLiving() instanceof PlayerEntity)
                || event.getSource() != DamageSource.field_188406_j) {
            return;
        }
        PlayerEntity player = (PlayerEntity) event.getEntityLiving();
        // The highest Cushioning level over the four armor slots is used, not their sum.
        int level = armorLevel(player, Definition.CUSHIONING);
        if (level > 0) {
            event.setAmount(Rules.reduceDamage(event.getAmount(), level, 0.12, 0.35, 1.0));
        }
    }

    @SubscribeEvent
    public static void softLanding(LivingFallEvent event) {
        // Every player's fall that can hurt posts this; the flyable-fall event is only for
        // players who may fly, and they take no fall damage.
        if (!(event.getEntityLiving() instanceof PlayerEntity)) return;
        PlayerEntity player = (PlayerEntity) event.getEntityLiving();
        int level = EnchantmentHelper.func_77506_a(
                Forge16Enchantments.ALL.get(Definition.SOFT_LANDING).get(),
                player.func_184582_a(EquipmentSlotType.CHEST));
        if (level > 0) {
            // Only the chest slot counts; the multiplier is scaled rather than replaced, so a
            // reduction of 0.24 turns 1.0 into 0.76 and keeps any change made before this handler.
            event.setDamageMultiplier((float) (event.getDamageMultiplier()
                    * (1.0 - Rules.reduction(level, 0.12, 0.30))));
        }
    }

    @SubscribeEvent
    public static void afterDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntityLiving();
        if (!(event.getSource().func_76346_g() instanceof ServerPlayerEntity)
                || event.getSource().func_76364_f() != event.getSource().func_76346_g()
                || victim == event.getSource().func_76346_g() || event.getAmount() <= 0.0F) {
            return;
        }
        ServerPlayerEntity attacker = (ServerPlayerEntity) event.getSource().func_76346_g();
        if (victim instanceof PlayerEntity
                && !attacker.func_184102_h().func_71219_W()) {
            return;
        }
        // Skips when the attacker's func_110143_aJ() already reaches func_110138_aP() or the
        // cooldown tick has not arrived.
        if (attacker.func_110143_aJ() >= attacker.func_110138_aP()
                || attacker.field_70173_aa < NEXT_VAMPIRISM.getOrDefault(attacker, 0)) {
            return;
        }
        ItemStack weapon = attacker.func_184614_ca();
        int level = EnchantmentHelper.func_77506_a(
                Forge16Enchantments.ALL.get(Definition.VAMPIRISM).get(), weapon);
        // The chance is 0.12 per level capped at 1, e.g. 0.36 at level 3; healing is 0.5 per level
        // capped at 1.5, so level 2 heals 1.0. The 100-tick cooldown is set only after a
        // successful roll, so misses do not delay the next try.
        if (level <= 0 || attacker.func_70681_au().nextFloat() >= Math.min(1.0, 0.12 * level)) {
            return;
        }
        attacker.func_70691_i((float) Math.min(1.5, 0.5 * level));
        NEXT_VAMPIRISM.put(attacker, attacker.field_70173_aa + 100);
    }

    @SubscribeEvent
    public static void armorReactions(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)
                || event.getAmount() <= 0.0F) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        // Read from the damaged player's func_184614_ca() stack; every hit taken re-arms the
        // window for 100 + 20 * level ticks, e.g. 140 at level 2.
        int retaliation = EnchantmentHelper.func_77506_a(
                Forge16Enchantments.ALL.get(Definition.RETALIATION).get(),
                player.func_184614_ca());
        if (retaliation > 0) {
            COMBAT_STATES.computeIfAbsent(player, ignored -> new TemporaryState())
                    .arm("retaliation", player.field_70173_aa, 100 + 20 * retaliation);
        }
        int secondWind = armorLevel(player, Definition.SECOND_WIND);
        // Second Wind needs at least 4 damage; its effect lasts 50 ticks with amplifier level - 1,
        // so level 1 gives amplifier 0.
        if (event.getAmount() >= 4.0F && secondWind > 0
                && player.field_70173_aa >= NEXT_SECOND_WIND.getOrDefault(player, 0)) {
            player.func_195064_c(new EffectInstance(
                    Effects.field_76424_c, 50, secondWind - 1));
            NEXT_SECOND_WIND.put(player, player.field_70173_aa + 100);
        }
        int lastStand = armorLevel(player, Definition.LAST_STAND);
        if (lastStand > 0
                && player.func_110143_aJ() - event.getAmount() <= player.func_110138_aP() * 0.25F
                && player.field_70173_aa >= NEXT_LAST_STAND.getOrDefault(player, 0)) {
            player.func_195064_c(new EffectInstance(
                    Effects.field_76429_m, 40 + 10 * lastStand, 0));
            NEXT_LAST_STAND.put(player, player.field_70173_aa + 100);
        }

        // Molten Skin answers only direct attacks from a living entity other than the wearer,
        // passing 2 + level to func_70015_d.
        if (event.getSource().func_76346_g() instanceof LivingEntity
                && event.getSource().func_76364_f() == event.getSource().func_76346_g()) {
            LivingEntity attacker = (LivingEntity) event.getSource().func_76346_g();
            int molten = armorLevel(player, Definition.MOLTEN_SKIN);
            if (molten > 0 && attacker != player) {
                attacker.func_70015_d(2 + molten);
            }
        }
    }

    /**
     * Returns 0 when no armor slot carries the enchantment.
     */
    private static int armorLevel(PlayerEntity player, Definition definition) {
        int level = 0;
        for (EquipmentSlotType slot : new EquipmentSlotType[] {
                EquipmentSlotType.HEAD,
                EquipmentSlotType.CHEST,
                EquipmentSlotType.LEGS,
                EquipmentSlotType.FEET
        }) {
            level = Math.max(level, EnchantmentHelper.func_77506_a(
                    Forge16Enchantments.ALL.get(definition).get(),
                    player.func_184582_a(slot)));
        }
        return level;
    }

    @SubscribeEvent
    public static void reaper(LivingDeathEvent event) {
        if (!(event.getEntityLiving() instanceof MobEntity)
                || !(event.getSource().func_76346_g() instanceof ServerPlayerEntity)
                || event.getSource().func_76364_f() != event.getSource().func_76346_g()) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getSource().func_76346_g();
        ItemStack weapon = player.func_184614_ca();
        int level = EnchantmentHelper.func_77506_a(
                Forge16Enchantments.ALL.get(Definition.REAPER).get(), weapon);
        // Needs a weapon with func_77984_f() true, the 200-tick cooldown passed, and a roll under
        // 0.08 per level capped at 0.35, e.g. 0.32 at level 4 and 0.35 from level 5.
        if (level <= 0 || !weapon.func_77984_f()
                || player.field_70173_aa < NEXT_REAPER.getOrDefault(player, 0)
                || player.func_70681_au().nextFloat() >= Math.min(0.35, 0.08 * level)) {
            return;
        }
        // Lowers the func_77952_i() value by one, floored at 0; the cooldown starts only here, so
        // failed rolls set none.
        weapon.func_196085_b(Math.max(0, weapon.func_77952_i() - 1));
        NEXT_REAPER.put(player, player.field_70173_aa + 200);
    }
}
