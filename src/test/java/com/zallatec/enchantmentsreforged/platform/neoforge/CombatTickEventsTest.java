/*
 * Covers the enchantments that act on server ticks or on movement, falls, knockback, bows and game
 * events. Tests advance the world with world.tick, then read the result from entities: velocity,
 * air, frozen ticks, health, exhaustion, and the movement-speed modifiers the mod adds under its
 * own ids. Several checks count ticks exactly, so the number passed to world.tick marks the period
 * an effect runs on. The server is stopped after each test; no config is reloaded, because none is
 * changed here.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import static com.zallatec.enchantmentsreforged.TestMod.enchanted;
import static com.zallatec.enchantmentsreforged.TestWorld.rolling;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import com.zallatec.enchantmentsreforged.TestWorld;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;

class CombatTickEventsTest {
    private final TestWorld world = new TestWorld();

    @AfterEach
    void stop() {
        world.server.stopServer();
    }

    private ServerPlayer wearing(EquipmentSlot slot, ItemStack stack) {
        var player = world.player();
        player.setItemSlot(slot, stack);
        // Players stand at the centre of column 0,0, one block up, on whatever block a test places
        // at the origin.
        player.setPos(.5, 1, .5);
        return player;
    }

    private double speedModifier(ServerPlayer player, String id) {
        var modifier = player.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", id));
        // A missing modifier counts as 0, so the same helper can assert that a modifier was
        // removed.
        return modifier == null ? 0 : modifier.amount();
    }

    private ItemEntity item(double x, double y, double z) {
        var item = new ItemEntity(world.level, x, y, z, new ItemStack(Items.COBBLESTONE));
        world.level.addFreshEntity(item);
        return item;
    }

    @Test
    void magnetismPullsFreeNearbyItemsEveryFiveTicks() {
        var player = wearing(EquipmentSlot.MAINHAND, enchanted(Items.DIAMOND_PICKAXE, "magnetism", 1));
        // free lies 3 blocks east of the player. owned has a thrower, waiting has a pickup delay,
        // close is 0.1 away and far is 10 away; none of those four may move.
        var free = item(3.5, 1.5, .5);
        var owned = item(-2.5, 1.5, .5);
        owned.setThrower(world.player());
        var waiting = item(.5, 1.5, 3.5);
        waiting.setPickUpDelay(100);
        var close = item(.6, 1.5, .5);
        var far = item(10.5, 1.5, .5);
        // Nothing moves after four ticks; on the fifth, free is pulled west toward the player at
        // -0.025.
        world.tick(4);
        assertEquals(Vec3.ZERO.x, free.getDeltaMovement().x);
        world.tick(1);
        assertEquals(-.025, free.getDeltaMovement().x, 1e-9);
        for (var untouched : new ItemEntity[] { owned, waiting, close, far }) assertEquals(0, untouched.getDeltaMovement().lengthSqr());
    }

    @Test
    void magnetismPullsAtMostThirtyTwoItemsPerScan() {
        wearing(EquipmentSlot.MAINHAND, enchanted(Items.DIAMOND_PICKAXE, "magnetism", 1));
        var items = new ArrayList<ItemEntity>();
        // Forty items sit at one spot two blocks away, and exactly 32 of them get velocity from
        // one scan.
        for (int i = 0; i < 40; i++) items.add(item(2.5, 1.5, .5));
        world.tick(5);
        assertEquals(32, items.stream().filter(i -> i.getDeltaMovement().lengthSqr() > 0).count());
    }

    @Test
    void trailblazerSpeedsUpSprintingOnSturdyGround() {
        // Stone under the player serves as sturdy ground.
        world.level.setBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        var player = wearing(EquipmentSlot.FEET, enchanted(Items.DIAMOND_BOOTS, "trailblazer", 2));
        player.setOnGround(true);
        player.setSprinting(true);
        world.tick(1);
        assertEquals(.04, speedModifier(player, "trailblazer_speed"), 1e-9);
        // Water removes the modifier.
        player.setInWater(true);
        world.tick(1);
        assertEquals(0, speedModifier(player, "trailblazer_speed"));
        // One dry sprinting tick comes before sprint stops, so the last assertion checks removal
        // on stopping and not a leftover from the water case.
        player.setInWater(false);
        world.tick(1);
        player.setSprinting(false);
        world.tick(1);
        assertEquals(0, speedModifier(player, "trailblazer_speed"));
    }

    @Test
    void surefootedHelpsOnSoulSandAndHoneyOnly() {
        world.level.setBlock(new BlockPos(0, 0, 0), Blocks.SOUL_SAND.defaultBlockState(), 3);
        var player = wearing(EquipmentSlot.FEET, enchanted(Items.DIAMOND_BOOTS, "surefooted", 1));
        player.setOnGround(true);
        world.tick(1);
        // On soul sand, level 1 adds .025 speed.
        assertEquals(.025, speedModifier(player, "surefooted_speed"), 1e-9);
        // Honey is 15/16 of a block tall, so the player stands inside its block position.
        world.level.setBlock(new BlockPos(0, 0, 0), Blocks.HONEY_BLOCK.defaultBlockState(), 3);
        player.setPos(.5, .9375, .5);
        world.tick(1);
        assertEquals(.025, speedModifier(player, "surefooted_speed"), 1e-9);
        // On stone the modifier is gone.
        world.level.setBlock(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), 3);
        world.tick(1);
        assertEquals(0, speedModifier(player, "surefooted_speed"));
    }

    @Test
    void frostguardThawsAFreezingPlayerOnItsPeriod() {
        var player = wearing(EquipmentSlot.HEAD, enchanted(Items.DIAMOND_HELMET, "frostguard", 1));
        player.setTicksFrozen(100);
        player.isInPowderSnow = true;
        // Nine ticks leave frozen ticks at 100 and the tenth takes off one; out of powder snow,
        // ten more ticks change nothing.
        world.tick(9);
        assertEquals(100, player.getTicksFrozen());
        world.tick(1);
        assertEquals(99, player.getTicksFrozen());
        player.isInPowderSnow = false;
        world.tick(10);
        assertEquals(99, player.getTicksFrozen());
    }

    @Test
    void deepLungsAddsAirUnderWaterUpToTheMaximum() {
        var player = wearing(EquipmentSlot.HEAD, enchanted(Items.DIAMOND_HELMET, "deep_lungs", 2));
        player.setAirSupply(100);
        // On land, 40 ticks add no air; with the eyes in water, 40 ticks add 1; at 300, air stays
        // put.
        world.tick(40);
        assertEquals(100, player.getAirSupply());
        player.setEyeInFluidType(NeoForgeMod.WATER_TYPE.value());
        world.tick(40);
        assertEquals(101, player.getAirSupply());
        player.setAirSupply(300);
        world.tick(40);
        assertEquals(300, player.getAirSupply());
    }

    @Test
    void recoveryHealsWithinItsRulesThenWaits() {
        var player = wearing(EquipmentSlot.CHEST, enchanted(Items.DIAMOND_CHESTPLATE, "recovery", 1));
        player.setHealth(10);
        // One tick heals 0.5 and costs 3 exhaustion; 200 more ticks heal nothing further.
        world.tick(1);
        assertEquals(10.5F, player.getHealth(), 1e-5);
        assertEquals(3F, player.getFoodData().getExhaustionLevel(), 1e-5);
        world.tick(200);
        assertEquals(10.5F, player.getHealth(), 1e-5);
        var ruled = wearing(EquipmentSlot.CHEST, enchanted(Items.DIAMOND_CHESTPLATE, "recovery", 1));
        ruled.setHealth(10);
        // With natural regeneration off, a fresh wearer does not heal.
        world.level.getGameRules().getRule(GameRules.RULE_NATURAL_REGENERATION).set(false, world.server);
        world.tick(1);
        assertEquals(10F, ruled.getHealth(), 1e-5);
    }

    @Test
    void gliderSlowsDescentWithoutLifting() {
        var player = wearing(EquipmentSlot.CHEST, enchanted(Items.ELYTRA, "glider", 3));
        player.startFallFlying();
        player.setDeltaMovement(0, -.5, 0);
        world.tick(1);
        // Level 3 turns a -0.5 fall into -0.482 and sets hurtMarked, which vanilla uses to resend
        // the player's velocity.
        assertEquals(-.482, player.getDeltaMovement().y, 1e-9);
        assertTrue(player.hurtMarked);
        // A slow -0.01 fall becomes 0, not a rise: descent is slowed but never turned into lift.
        player.setDeltaMovement(0, -.01, 0);
        world.tick(1);
        assertEquals(0, player.getDeltaMovement().y, 1e-9);
    }

    @Test
    void wallGripHoldsTheFallAgainstAWall() {
        var player = wearing(EquipmentSlot.FEET, enchanted(Items.DIAMOND_BOOTS, "wall_grip", 1));
        player.setDeltaMovement(0, -.5, 0);
        player.horizontalCollision = true;
        // With zza 0 (no forward input) against a wall, the fall is left alone and hurtMarked
        // stays false.
        player.zza = 0F;
        world.tick(1);
        assertEquals(-.5, player.getDeltaMovement().y, 1e-9);
        assertFalse(player.hurtMarked);
        // With forward input the fall is limited to -0.15.
        player.zza = 1F;
        world.tick(1);
        assertEquals(-.15, player.getDeltaMovement().y, 1e-9);
        assertTrue(player.hurtMarked);
    }

    @Test
    void steadfastAndSoftLandingCutKnockbackAndFallMultiplier() {
        var player = wearing(EquipmentSlot.LEGS, enchanted(Items.DIAMOND_LEGGINGS, "steadfast", 2));
        player.setItemSlot(EquipmentSlot.CHEST, enchanted(Items.ELYTRA, "soft_landing", 2));
        // Steadfast 2 cuts knockback from .4 to .32, and soft landing 2 cuts the fall multiplier
        // from 1 to .76.
        assertEquals(.32F, NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(player, .4F)).getStrength(), 1e-5);
        assertEquals(.76F, NeoForge.EVENT_BUS.post(new LivingFallEvent(player, 1F)).getDamageMultiplier(), 1e-5);
    }

    @Test
    void quickdrawRaisesTheBowCharge() {
        var player = wearing(EquipmentSlot.MAINHAND, enchanted(Items.BOW, "quickdraw", 2));
        var event = NeoForge.EVENT_BUS.post(new ArrowLooseEvent(player, player.getMainHandItem(), world.level, 10));
        assertEquals(12, event.getCharge());
        // The charge rises from 10 to 12 only for the enchanted stack in the event; a plain bow
        // passed in keeps 10 even though the player holds the enchanted one.
        var plain = NeoForge.EVENT_BUS.post(new ArrowLooseEvent(player, new ItemStack(Items.BOW), world.level, 10));
        assertEquals(10, plain.getCharge());
    }

    @Test
    void featherstepCancelsAStepOnASuccessfulRoll() {
        var player = wearing(EquipmentSlot.FEET, enchanted(Items.DIAMOND_BOOTS, "featherstep", 3));
        // At level 3 a .3 roll cancels a STEP event but not a HIT_GROUND event, and a .4 roll
        // cancels nothing.
        player.setRandom(rolling(.3F));
        assertTrue(NeoForge.EVENT_BUS.post(new VanillaGameEvent(GameEvent.STEP, player)).isCanceled());
        assertFalse(NeoForge.EVENT_BUS.post(new VanillaGameEvent(GameEvent.HIT_GROUND, player)).isCanceled());
        player.setRandom(rolling(.4F));
        assertFalse(NeoForge.EVENT_BUS.post(new VanillaGameEvent(GameEvent.STEP, player)).isCanceled());
    }
}
