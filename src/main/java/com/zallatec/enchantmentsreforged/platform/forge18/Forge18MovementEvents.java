/*
 * Applies worn and held enchantment effects to each server player once per tick, after the
 * player's own tick. playerTick reads each enchantment's level, treating a disabled one in
 * Forge18ServerConfig as level 0. It then caps falling speed for Wall Grip, lowers a counter for
 * Frostguard and rewrites air for Deep Lungs. It runs recovery every tick and magnetism every
 * fifth tick, and last brings two speed modifiers in line with the current state. Only the
 * per-player heal schedule in NEXT_RECOVERY and the two fixed-id modifiers left on the speed
 * attribute carry over between ticks.
 */
package com.zallatec.enchantmentsreforged.platform.forge18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge18MovementEvents {
    /**
     * Fixed ids let each tick find, compare and remove the modifier it added before, so a player
     * carries at most one of each.
     */
    private static final UUID TRAILBLAZER_SPEED = UUID.fromString("e1993cf4-7b7b-4ec5-81e4-650ce960ef67");
    private static final UUID SUREFOOTED_SPEED = UUID.fromString("96c0b718-44f5-40a7-8c38-6cae1d64d85e");
    /**
     * Tick number at which each player may next be healed; weak keys let an entry go once the
     * player object is otherwise unreferenced.
     */
    private static final Map<ServerPlayer, Integer> NEXT_RECOVERY = new WeakHashMap<>();

    private Forge18MovementEvents() {}

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on a server player is handled, so each effect runs once per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        int wallGrip = Forge18ServerConfig.enabled(Definition.WALL_GRIP)
                ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.WALL_GRIP).get(), player.m_6844_(EquipmentSlot.FEET)) : 0;
        Vec3 gripVelocity = player.m_20184_();
        // A fall faster than 0.15 per tick is capped at 0.15 and the horizontal parts are kept,
        // e.g. -0.4 becomes -0.15 while -0.1 is left as it is.
        if (wallGrip > 0 && player.f_19862_ && !player.m_20096_() && gripVelocity.f_82480_ < -0.15) {
            player.m_20334_(gripVelocity.f_82479_, -0.15, gripVelocity.f_82481_);
            // The client moves its own player, so the change is marked to be sent to it.
            player.f_19864_ = true;
        }
        int frostguard = 0;
        if (Forge18ServerConfig.enabled(Definition.FROSTGUARD)) {
            // The highest level on any armor piece counts; levels on several pieces don't add up.
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                frostguard = Math.max(frostguard, EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.FROSTGUARD).get(), player.m_6844_(slot)));
            }
        }
        // The counter drops by one every max(2, ceil(10 / (min(level, 2) * strength))) ticks: at
        // strength 1, level 1 gives every 10 ticks, and level 2 or more gives every 5; at strength
        // 3, level 2 gives ceil(1.67) = 2.
        if (frostguard > 0 && player.m_146888_() > 0
                && player.f_19797_ % Math.max(2, (int) Math.ceil(10.0 / (Math.min(frostguard, 2) * Forge18ServerConfig.strength()))) == 0) {
            player.m_146917_(player.m_146888_() - 1);
        }
        int lungs = Forge18ServerConfig.enabled(Definition.DEEP_LUNGS)
                ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.DEEP_LUNGS).get(), player.m_6844_(EquipmentSlot.HEAD)) : 0;
        if (lungs > 0) {
            // Whatever Rules.deepLungsAirSupply returns replaces the air value on every tick the
            // level is positive.
            player.m_20301_(Rules.deepLungsAirSupply(player.m_20146_(), player.m_6062_(), lungs, player.f_19797_, player.m_5842_()));
        }
        recovery(player);
        // Magnetism runs only on ticks divisible by 5, so items are pulled in steps rather than
        // every tick.
        if (player.f_19797_ % 5 == 0) magnetism(player);

        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // Without a speed attribute neither modifier is touched, even if it is left over from an
        // earlier tick.
        if (speed == null) return;
        int surefooted = Forge18ServerConfig.enabled(Definition.SUREFOOTED)
                ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.SUREFOOTED).get(), player.m_6844_(EquipmentSlot.FEET)) : 0;
        // The block under the feet: soul sand and honey are lower than a full block, so the
        // player's own block position is already inside them.
        Block ground = player.f_19853_.m_8055_(player.m_20097_()).m_60734_();
        boolean surface = ground == Blocks.f_50135_ || ground == Blocks.f_50136_ || ground == Blocks.f_50719_;
        // Level 1 adds 0.025 and level 2 or more the 0.05 cap; unlike Trailblazer, this is not
        // scaled by strength.
        double surefootedAmount = surefooted > 0 && player.m_20096_() && surface ? Math.min(0.05, 0.025 * surefooted) : 0.0;
        AttributeModifier surefootedModifier = speed.m_22111_(SUREFOOTED_SPEED);
        // The modifier is removed when the bonus is zero, replaced only when its amount differs by
        // more than 1.0E-6, and otherwise left alone, so steady ticks make no attribute changes.
        if (surefootedAmount <= 0.0) {
            if (surefootedModifier != null) speed.m_22120_(SUREFOOTED_SPEED);
        } else if (surefootedModifier == null || Math.abs(surefootedModifier.m_22218_() - surefootedAmount) > 1.0E-6) {
            // The old modifier goes first so the same fixed id is never added twice.
            if (surefootedModifier != null) speed.m_22120_(SUREFOOTED_SPEED);
            speed.m_22118_(new AttributeModifier(SUREFOOTED_SPEED, "Enchantments Reforged Surefooted", surefootedAmount, AttributeModifier.Operation.ADDITION));
        }
        ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
        int level = Forge18ServerConfig.enabled(Definition.TRAILBLAZER)
                ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.TRAILBLAZER).get(), boots) : 0;
        // The bonus is 0.02 per level times strength, capped at 0.06: at strength 1, level 2 gives
        // 0.04 and level 3 or more gives 0.06.
        double amount = level > 0 && player.m_20142_() && player.m_20096_() && !player.m_20069_()
                ? Math.min(0.06, 0.02 * level * Forge18ServerConfig.strength()) : 0.0;
        AttributeModifier current = speed.m_22111_(TRAILBLAZER_SPEED);
        if (amount <= 0.0) {
            if (current != null) speed.m_22120_(TRAILBLAZER_SPEED);
        } else if (current == null || Math.abs(current.m_22218_() - amount) > 1.0E-6) {
            if (current != null) speed.m_22120_(TRAILBLAZER_SPEED);
            speed.m_22118_(new AttributeModifier(TRAILBLAZER_SPEED, "Enchantments Reforged Trailblazer", amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Heals the player when Recovery is worn, spacing the heals out through NEXT_RECOVERY.
     */
    private static void recovery(ServerPlayer player) {
        int level = 0;
        if (Forge18ServerConfig.enabled(Definition.RECOVERY)) {
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                level = Math.max(level, EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.RECOVERY).get(), player.m_6844_(slot)));
            }
        }
        // Returns without touching the schedule when Recovery is absent, when the first value is
        // not below the second, when the value read through m_36324_ is under 18 or when the game
        // rule check fails.
        if (level <= 0 || player.m_21223_() >= player.m_21233_() || player.m_36324_().m_38702_() < 18
                || !player.f_19853_.m_46469_().m_46207_(GameRules.f_46139_)) return;
        // A player with no entry gets 0, so the first qualifying tick heals at once.
        int next = NEXT_RECOVERY.getOrDefault(player, 0);
        if (player.f_19797_ < next) return;
        player.m_36324_().m_38703_(3.0F);
        // The heal is 0.5 at strength 1 or more and shrinks in proportion below that.
        player.m_5634_((float) Math.min(0.5, 0.5 * Forge18ServerConfig.strength()));
        // The wait is 240 / level ticks in integer division, with a floor of 80: level 1 waits
        // 240, level 2 waits 120, and level 3 or more waits 80.
        NEXT_RECOVERY.put(player, player.f_19797_ + Math.max(80, 240 / level));
    }

    private static void magnetism(ServerPlayer player) {
        // Only the stack in m_21205_ is checked, not the armor slots.
        int level = Forge18ServerConfig.enabled(Definition.MAGNETISM)
                ? EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.MAGNETISM).get(), player.m_21205_()) : 0;
        if (level <= 0) return;
        // Reach is 3 + level blocks unless the configured search radius is smaller; level 2 gives
        // 5.
        double radius = Math.min(Forge18ServerConfig.searchRadius(), 3 + level);
        // The box grows by the radius on every side, so items near its corners are further than
        // the radius away; no distance filter is applied.
        List<ItemEntity> nearby = player.f_19853_.m_6443_(ItemEntity.class, player.m_142469_().m_82400_(radius),
                item -> item.m_6084_() && !item.m_32063_());
        // At most 32 items are moved per call, taken in query order rather than by distance.
        for (int i = 0; i < nearby.size() && i < 32; i++) {
            ItemEntity item = nearby.get(i);
            // An item whose m_32056_ value is set to another entity's id is skipped; an item with
            // none is pulled by any player.
            if (item.m_32056_() != null && !item.m_32056_().equals(player.m_142081_())) continue;
            Vec3 delta = player.m_20182_().m_82520_(0.0, 0.5, 0.0).m_82546_(item.m_20182_());
            // The pull aims half a block above the player's position and stops within 0.3 blocks,
            // since 0.09 is 0.3 squared.
            if (delta.m_82556_() < 0.09) continue;
            Vec3 velocity = item.m_20184_();
            Rules.Velocity pull = Rules.magnetismVelocity(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    delta.f_82479_, delta.f_82480_, delta.f_82481_, level, Forge18ServerConfig.strength());
            item.m_20334_(pull.x(), pull.y(), pull.z());
        }
    }
}
