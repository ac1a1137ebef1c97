/*
 * Tests the projectile enchantments by posting ProjectileImpactEvent on the NeoForge event bus.
 * Each arrow is shot by a real Arrow entity from a TestWorld player and then moved onto a mob
 * before the event is posted. Each test reads the outcome from the arrow's base damage, its
 * velocity, whether the event was cancelled, the target's effects and freeze ticks, or the
 * shooter's inventory after a tick. Each test gets its own world, and afterwards the server is
 * stopped and the default config is reloaded.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import static com.zallatec.enchantmentsreforged.TestMod.enchanted;
import static com.zallatec.enchantmentsreforged.TestWorld.rolling;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallatec.enchantmentsreforged.TestMod;
import com.zallatec.enchantmentsreforged.TestWorld;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

class ProjectileEventsTest {
    /**
     * JUnit makes a new instance for each test method by default, so every test starts with a
     * fresh world and shooter.
     */
    private final TestWorld world = new TestWorld();
    private final ServerPlayer shooter = world.player();

    @AfterEach
    void stop() {
        // The server is stopped before the default config is reloaded, so settings such as
        // enablePvP from one test do not reach the next.
        world.server.stopServer();
        TestMod.load();
    }

    private AbstractArrow shoot(ItemStack bow) {
        // Every shot resets the shooter's random to the same rolling(.1F) source, so random rolls
        // at launch do not differ between shots or between runs.
        shooter.setRandom(rolling(.1F));
        var arrow = new Arrow(world.level, shooter, new ItemStack(Items.ARROW), bow);
        // The arrow is added to the level before any impact; the longshot test below shows that an
        // arrow discarded first gets no distance bonus.
        world.level.addFreshEntity(arrow);
        return arrow;
    }

    private LivingEntity mobAt(double x, double z) {
        var mob = world.mob(100);
        mob.setPos(x, 0, z);
        return mob;
    }

    private static ProjectileImpactEvent impact(AbstractArrow arrow, Entity target) {
        // Only x and z are moved onto the target, keeping the arrow's height; the event is
        // returned so callers can read isCanceled.
        arrow.setPos(target.getX(), arrow.getY(), target.getZ());
        return NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(arrow, new EntityHitResult(target)));
    }

    @Test
    void longshotRaisesDamageWithDistanceFromTheLaunchPoint() {
        var arrow = shoot(enchanted(Items.BOW, "longshot", 3));
        impact(arrow, mobAt(40, 0));
        // Longshot III over 40 blocks raises the base of 2.0 to 2.5, while over 10 blocks it gives
        // 2.3; a bow without the enchantment stays at 2.0.
        assertEquals(2.5, arrow.getBaseDamage(), 1e-9);
        var near = shoot(enchanted(Items.BOW, "longshot", 3));
        impact(near, mobAt(10, 0));
        assertEquals(2.3, near.getBaseDamage(), 1e-9);
        var plain = shoot(new ItemStack(Items.BOW));
        impact(plain, mobAt(40, 0));
        assertEquals(2.0, plain.getBaseDamage(), 1e-9);
    }

    @Test
    void leavingTheLevelOrAServerStopForgetsTheLaunchPoint() {
        var arrow = shoot(enchanted(Items.BOW, "longshot", 3));
        // The arrow is discarded before its impact, and stopping the server below has the same
        // result: the base damage stays 2.0, as if no launch point had been recorded.
        arrow.discard();
        impact(arrow, mobAt(40, 0));
        assertEquals(2.0, arrow.getBaseDamage(), 1e-9);
        var stopped = shoot(enchanted(Items.BOW, "longshot", 3));
        world.server.stopServer();
        impact(stopped, mobAt(40, 0));
        assertEquals(2.0, stopped.getBaseDamage(), 1e-9);
    }

    @Test
    void huntersMarkBuildsOnOneTargetAndRestartsOnAnother() {
        var bow = enchanted(Items.BOW, "hunters_mark", 2);
        var target = mobAt(5, 0);
        double[] damage = new double[3];
        for (int i = 0; i < 3; i++) {
            var arrow = shoot(bow);
            impact(arrow, target);
            damage[i] = arrow.getBaseDamage();
        }
        // Hunter's Mark II adds 0.1 for each earlier hit on the same target: 2.0, then 2.1, then
        // 2.2.
        assertEquals(2.0, damage[0], 1e-9);
        assertEquals(2.1, damage[1], 1e-9);
        assertEquals(2.2, damage[2], 1e-9);
        // A piercing arrow scores each target from its own base damage: the marked target's 2.3 does not carry on.
        var piercing = shoot(bow);
        // Pierce level 1 lets the one arrow be posted against two targets, first the marked mob
        // (fourth hit, 2.3) and then a new mob at -5 (2.0).
        piercing.setPierceLevel((byte) 1);
        impact(piercing, target);
        assertEquals(2.3, piercing.getBaseDamage(), 1e-9);
        impact(piercing, mobAt(-5, 0));
        assertEquals(2.0, piercing.getBaseDamage(), 1e-9);
    }

    @Test
    void ricochetTurnsTheArrowOnceTowardTheNearestVisibleTarget() {
        // The candidates are at distance 3 (z 3) and 4 (z -4) from the first mob, so the nearer
        // one at z 3 must be chosen.
        var first = mobAt(5, 0);
        var second = mobAt(5, 3);
        mobAt(5, -4);
        var arrow = shoot(enchanted(Items.BOW, "ricochet", 2));
        // The arrow starts at speed 0.5, and the check below expects a turned velocity of length
        // exactly 1.0, so the old speed is not kept.
        arrow.setDeltaMovement(.5, 0, 0);
        assertTrue(impact(arrow, first).isCanceled());
        var direction = second.getBoundingBox().getCenter().subtract(arrow.position()).normalize();
        assertEquals(direction.x, arrow.getDeltaMovement().x, 1e-9);
        assertEquals(direction.z, arrow.getDeltaMovement().z, 1e-9);
        assertEquals(1.0, arrow.getDeltaMovement().length(), 1e-9);
        // A second hit on the new target is not cancelled, so the ricochet happens only once per
        // arrow.
        assertFalse(impact(arrow, second).isCanceled());
    }

    @Test
    void ricochetNeedsACandidateTheShooterCanSee() {
        var first = mobAt(5, 0);
        mobAt(5, 3);
        // Two stone columns, at x 4 z 3 and at x 3 z 2, each four blocks high, block the line of
        // sight to the mob at z 3, so the first hit is not turned.
        for (int y = 0; y < 4; y++) world.level.setBlock(new BlockPos(4, y, 3), Blocks.STONE.defaultBlockState(), 3);
        for (int y = 0; y < 4; y++) world.level.setBlock(new BlockPos(3, y, 2), Blocks.STONE.defaultBlockState(), 3);
        var arrow = shoot(enchanted(Items.BOW, "ricochet", 2));
        assertFalse(impact(arrow, first).isCanceled());
        var lone = shoot(enchanted(Items.BOW, "ricochet", 2));
        // The lone mob at x -20 is at least 25 blocks from every other mob, and its hit is not
        // cancelled either.
        assertFalse(impact(lone, mobAt(-20, 0)).isCanceled());
    }

    @Test
    void frostshotSlowsAndFreezesTheTarget() {
        var target = mobAt(5, 0);
        // The target starts with 120 frozen ticks; Frostshot II adds 20, giving 140, plus 50 ticks
        // of slowness.
        target.setTicksFrozen(120);
        impact(shoot(enchanted(Items.BOW, "frostshot", 2)), target);
        assertEquals(50, target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
        assertEquals(140, target.getTicksFrozen());
    }

    @Test
    void pinningNeedsAFastArrowAndStartsItsCooldownOnlyWhenApplied() {
        var bow = enchanted(Items.BOW, "pinning", 1);
        var slow = shoot(bow);
        // Speed 2 is too slow to pin, while every later arrow is given speed 3.
        slow.setDeltaMovement(2, 0, 0);
        var missed = mobAt(5, 0);
        impact(slow, missed);
        assertFalse(missed.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        var stronger = mobAt(6, 0);
        // This mob already has a stronger slowness (amplifier 2, 100 ticks), so pinning does not
        // apply to it, and the next arrow can still pin: the cooldown starts only when slowness is
        // actually given.
        stronger.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2), null);
        var fast = shoot(bow);
        fast.setDeltaMovement(3, 0, 0);
        impact(fast, stronger);
        var pinned = mobAt(7, 0);
        var next = shoot(bow);
        next.setDeltaMovement(3, 0, 0);
        impact(next, pinned);
        assertEquals(1, pinned.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        // The pinned mob gets slowness with amplifier 1 for 35 ticks; the arrow right after is
        // then blocked by the cooldown.
        assertEquals(35, pinned.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
        var later = mobAt(8, 0);
        var again = shoot(bow);
        again.setDeltaMovement(3, 0, 0);
        impact(again, later);
        assertFalse(later.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    @Test
    void undertowTridentSlowsAWetTarget() {
        var trident = new ThrownTrident(world.level, shooter, enchanted(Items.TRIDENT, "undertow", 2));
        world.level.addFreshEntity(trident);
        var target = mobAt(5, 0);
        // The target is marked as in water, which counts as wet; Undertow II then gives 50 ticks
        // of slowness.
        target.setInWater(true);
        impact(trident, target);
        assertEquals(50, target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
    }

    @Test
    void salvageReturnsASpentArrowAfterItIsRemoved() {
        var arrow = shoot(enchanted(Items.BOW, "salvage", 3));
        impact(arrow, mobAt(5, 0));
        // After the hit, salvage has switched the arrow to normal pickup; once the arrow is
        // discarded, one tick is enough to return it to the shooter's inventory.
        assertSame(AbstractArrow.Pickup.ALLOWED, arrow.pickup);
        arrow.discard();
        world.tick(1);
        assertTrue(shooter.getInventory().contains(new ItemStack(Items.ARROW)));
    }

    @Test
    void salvageDropsTheArrowWhenTheInventoryIsFull() {
        // All 36 main inventory slots are filled with full stacks of dirt, so the salvaged arrow
        // has to appear as an item entity in the level.
        for (int slot = 0; slot < 36; slot++) shooter.getInventory().setItem(slot, new ItemStack(Items.DIRT, 64));
        var arrow = shoot(enchanted(Items.BOW, "salvage", 3));
        impact(arrow, mobAt(5, 0));
        arrow.discard();
        world.tick(1);
        assertTrue(world.level.getAllEntities().stream().anyMatch(e -> e instanceof ItemEntity item && item.getItem().is(Items.ARROW)));
    }

    @Test
    void noSalvageWithInfinityPiercingOrACreativeOnlyPickup() {
        // Infinity is added to a bow that already has salvage; this bow is shot in the loop below,
        // while the other two arrows carry pierce or a creative-only pickup set after shooting.
        var infinity = enchanted(Items.BOW, "salvage", 3);
        infinity.enchant(TestMod.enchantment("minecraft:infinity"), 1);
        var piercing = shoot(enchanted(Items.BOW, "salvage", 3));
        piercing.setPierceLevel((byte) 1);
        var creativeOnly = shoot(enchanted(Items.BOW, "salvage", 3));
        creativeOnly.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        for (var arrow : new AbstractArrow[] { shoot(infinity), piercing, creativeOnly }) {
            impact(arrow, mobAt(5, 0));
            arrow.discard();
        }
        world.tick(1);
        assertFalse(shooter.getInventory().contains(new ItemStack(Items.ARROW)));
    }

    @Test
    void aPlayerTargetGetsNothingWithPvpOff() {
        // A second player is the target; PvP is off by default, so no slowness is applied until
        // the config is reloaded with enablePvP while the world keeps running.
        var victim = world.player();
        victim.setPos(5, 0, 0);
        impact(shoot(enchanted(Items.BOW, "frostshot", 2)), victim);
        assertFalse(victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        TestMod.load("[effects]\nenablePvP = true\n", null);
        impact(shoot(enchanted(Items.BOW, "frostshot", 2)), victim);
        assertTrue(victim.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }
}
