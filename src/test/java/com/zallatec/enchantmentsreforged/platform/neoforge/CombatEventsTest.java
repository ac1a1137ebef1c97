/*
 * Drives the combat enchantments end to end in a test world: each test equips players and mobs
 * with enchanted gear, lands hits or posts NeoForge events, then checks damage, healing, effects
 * and where items end up. State left by one hit carries into the next within a test, so the order
 * of hits is part of what each assertion checks. After each test the server is stopped, the
 * DisarmingEvent cancel flag is cleared and TestMod.load() runs again, because some tests load
 * their own config text with PvP on or an enchantment switched off.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import static com.zallatec.enchantmentsreforged.TestMod.enchanted;
import static com.zallatec.enchantmentsreforged.TestWorld.hit;
import static com.zallatec.enchantmentsreforged.TestWorld.rolling;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallatec.enchantmentsreforged.TestMod;
import com.zallatec.enchantmentsreforged.TestWorld;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

class CombatEventsTest {
    /**
     * The id of the modifier that stagger puts on a mob's attack speed; tests look it up to prove
     * it was removed.
     */
    private static final ResourceLocation STAGGER_SPEED = ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "stagger_attack_speed");
    /**
     * Read by the static listener on every DisarmingEvent; it is static because the listener is
     * registered once per class load and outlives each test instance.
     */
    private static boolean cancelDisarming;

    static {
        // The bus keeps this listener for the whole run, so the flag must be reset after every
        // test or later tests would see disarming cancelled.
        NeoForge.EVENT_BUS.addListener(DisarmingEvent.class, event -> event.setCanceled(cancelDisarming));
    }

    private final TestWorld world = new TestWorld();

    @AfterEach
    void stop() {
        world.server.stopServer();
        cancelDisarming = false;
        TestMod.load();
    }

    private ServerPlayer holding(ItemStack weapon) {
        var player = world.player();
        player.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        // Every attacker starts on the rolling(.1F) source, under which the chance-based
        // enchantments here fire; tests that need a missed roll swap in rolling(.9F).
        player.setRandom(rolling(.1F));
        return player;
    }

    private ServerPlayer wearing(EquipmentSlot slot, ItemStack armor) {
        var player = world.player();
        player.setItemSlot(slot, armor);
        return player;
    }

    @Test
    void vampirismHealsOnAHitThenWaitsForItsCooldown() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "vampirism", 2));
        attacker.setHealth(10);
        // Health goes from 10 to 11 after a 5-damage hit at level 2.
        hit(attacker, world.mob(100), 5);
        assertEquals(11F, attacker.getHealth(), 1e-5);
        // A second hit straight after heals nothing, because the cooldown is still running.
        hit(attacker, world.mob(100), 5);
        assertEquals(11F, attacker.getHealth(), 1e-5);
        // A fresh player is used so that the .9 roll, not the first player's cooldown, is what
        // keeps health at 10.
        var unlucky = holding(enchanted(Items.DIAMOND_SWORD, "vampirism", 2));
        unlucky.setRandom(rolling(.9F));
        unlucky.setHealth(10);
        hit(unlucky, world.mob(100), 5);
        assertEquals(10F, unlucky.getHealth(), 1e-5);
    }

    @Test
    void executionerAddsItsBonusOnlyAtOrBelowThirtyPercent() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "executioner", 3));
        // A target at full health (100 of 100) takes the plain 10.
        assertEquals(10F, hit(attacker, world.mob(100), 10), 1e-4);
        var weak = world.mob(100);
        weak.setHealth(30);
        // 30 of 100 is exactly thirty percent; level 3 adds 1.5, which is fifteen percent of 10.
        assertEquals(11.5F, hit(attacker, weak, 10), 1e-4);
    }

    @Test
    void precisionNeedsAChargedHitOnAFullHealthTarget() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "precision", 2));
        // The first hit right after the player is created gets no bonus; once five ticks have
        // passed, the hit counts as charged and level 2 adds 0.8.
        assertEquals(10F, hit(attacker, world.mob(100), 10), 1e-4);
        world.tick(5);
        assertEquals(10.8F, hit(attacker, world.mob(100), 10), 1e-4);
        var hurt = world.mob(100);
        // Missing a single point of health is enough to lose the bonus.
        hurt.setHealth(99);
        assertEquals(10F, hit(attacker, hurt, 10), 1e-4);
    }

    @Test
    void momentumBuildsOnOneTargetAndRestartsOnAnother() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "momentum", 3));
        var target = world.mob(1000);
        // The first hit starts the chain with no bonus, and each later hit on the same target adds
        // 0.75, so the bonus runs 0, 0.75, 1.5. The fourth hit gives 12 rather than 12.25, so the
        // bonus stops at 2.
        assertEquals(10F, hit(attacker, target, 10), 1e-4);
        assertEquals(10.75F, hit(attacker, target, 10), 1e-4);
        assertEquals(11.5F, hit(attacker, target, 10), 1e-4);
        assertEquals(12F, hit(attacker, target, 10), 1e-4);
        // A different target starts again at the base 10.
        assertEquals(10F, hit(attacker, world.mob(1000), 10), 1e-4);
    }

    @Test
    void retaliationArmsABonusForTheNextMeleeHitOnly() {
        var player = holding(enchanted(Items.DIAMOND_SWORD, "retaliation", 3));
        var mob = world.mob(1000);
        // Taking a hit from the mob arms a 0.6 bonus at level 3; the next hit spends it and the
        // hit after that is plain.
        mob.doHurtTarget(player);
        assertEquals(10.6F, hit(player, mob, 10), 1e-4);
        assertEquals(10F, hit(player, mob, 10), 1e-4);
    }

    @Test
    void aShieldBlockWithCounterguardArmsTheNextHitAndGuardingCutsShieldWear() {
        var player = holding(new ItemStack(Items.DIAMOND_SWORD));
        var shield = enchanted(Items.SHIELD, "counterguard", 2);
        shield.enchant(TestMod.enchantment("guarding"), 3);
        player.setItemSlot(EquipmentSlot.OFFHAND, shield);
        player.startUsingItem(InteractionHand.OFF_HAND);
        var mob = world.mob(1000);
        // The block event is posted directly with 10 damage. Guarding 3 cuts the shield damage to
        // 7.6, 2.4 less, and counterguard 2 arms a 0.5 bonus that only the next hit uses.
        var block = NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(player, new DamageSource(DamageTypes.MOB_ATTACK, mob), 10, true));
        assertEquals(7.6F, block.shieldDamage(), 1e-4);
        assertEquals(10.5F, hit(player, mob, 10), 1e-4);
        assertEquals(10F, hit(player, mob, 10), 1e-4);
    }

    @Test
    void frostbiteFreezesOnTheThirdHitWithinItsWindow() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "frostbite", 2));
        var target = world.mob(1000);
        // Starting at 130 frozen ticks lets the freeze be read as the count ending at 140.
        target.setTicksFrozen(130);
        hit(attacker, target, 1);
        hit(attacker, target, 1);
        assertFalse(target.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        // The third hit inside the window applies 50 ticks of slowness at level 2; the first two
        // apply none.
        hit(attacker, target, 1);
        assertEquals(50, target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
        assertEquals(140, target.getTicksFrozen());
    }

    @Test
    void undertowSlowsATargetInWaterOrRain() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "undertow", 1));
        var dry = world.mob(100);
        hit(attacker, dry, 1);
        assertFalse(dry.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
        var wet = world.mob(100);
        // Only the target standing in water gets slowness, 40 ticks at level 1.
        wet.setInWater(true);
        hit(attacker, wet, 1);
        assertEquals(40, wet.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
    }

    @Test
    void staggerSlowsAndHoldsBackTheMobsAttackUntilItExpires() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "stagger", 2));
        var mob = world.mob(1000);
        // This is the same five-tick wait that precision needed for a charged hit before the
        // stagger hit.
        world.tick(5);
        hit(attacker, mob, 1);
        // The stagger leaves 30 ticks of slowness and an attack speed of 3.2 at level 2.
        assertEquals(30, mob.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration());
        assertEquals(3.2, mob.getAttribute(Attributes.ATTACK_SPEED).getValue(), 1e-9);
        float health = attacker.getHealth();
        // While staggered, the mob's attack fails and does not hurt the player.
        assertFalse(mob.doHurtTarget(attacker));
        assertEquals(health, attacker.getHealth());
        // Ten ticks later the attack lands once, and an attack straight after fails again.
        world.tick(10);
        assertTrue(mob.doHurtTarget(attacker));
        assertFalse(mob.doHurtTarget(attacker));
        // Twenty more ticks end the stagger: the modifier is gone and the mob can attack.
        world.tick(20);
        assertNull(mob.getAttribute(Attributes.ATTACK_SPEED).getModifier(STAGGER_SPEED));
        assertTrue(mob.doHurtTarget(attacker));
    }

    @Test
    void staggerIsCleanedUpWhenTheMobLeavesAndMissesOnABadRoll() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "stagger", 2));
        world.tick(5);
        var mob = world.mob(1000);
        hit(attacker, mob, 1);
        // Discarding the mob removes the modifier at once, without waiting for it to expire.
        mob.discard();
        assertNull(mob.getAttribute(Attributes.ATTACK_SPEED).getModifier(STAGGER_SPEED));
        assertTrue(mob.doHurtTarget(attacker));
        // Under the .9 roll the next stagger hit applies no slowness.
        attacker.setRandom(rolling(.9F));
        var lucky = world.mob(1000);
        hit(attacker, lucky, 1);
        assertFalse(lucky.hasEffect(MobEffects.MOVEMENT_SLOWDOWN));
    }

    private ServerPlayer disarmingVictim(ItemStack held) {
        // Each call reloads the config with PvP on; as the PvP-off test shows, the enchantments do
        // not act against a player without it.
        TestMod.load("[effects]\nenablePvP = true\n", null);
        var victim = world.player();
        victim.setItemSlot(EquipmentSlot.MAINHAND, held);
        return victim;
    }

    @Test
    void disarmingMovesTheVictimsWeaponIntoTheirInventory() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "disarming", 2));
        var victim = disarmingVictim(new ItemStack(Items.DIAMOND_AXE));
        hit(attacker, victim, 1);
        assertTrue(victim.getMainHandItem().isEmpty());
        // The main hand is hotbar slot 0, so the first free slot for the axe is 1.
        assertSame(Items.DIAMOND_AXE, victim.getInventory().getItem(1).getItem());
    }

    @Test
    void disarmingLeavesTheItemWhenCancelledProtectedOrThePocketsAreFull() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "disarming", 2));
        // With the flag set, the static listener cancels DisarmingEvent and the axe stays in hand.
        cancelDisarming = true;
        var guarded = disarmingVictim(new ItemStack(Items.DIAMOND_AXE));
        hit(attacker, guarded, 1);
        assertSame(Items.DIAMOND_AXE, guarded.getMainHandItem().getItem());
        cancelDisarming = false;
        // A totem of undying in hand is not taken.
        var totem = disarmingVictim(new ItemStack(Items.TOTEM_OF_UNDYING));
        hit(attacker, totem, 1);
        assertSame(Items.TOTEM_OF_UNDYING, totem.getMainHandItem().getItem());
        var full = disarmingVictim(new ItemStack(Items.DIAMOND_AXE));
        // Slots 1 to 35 are filled with dirt and slot 0 holds the axe, so the main inventory has
        // no room.
        for (int slot = 1; slot < 36; slot++) full.getInventory().setItem(slot, new ItemStack(Items.DIRT));
        hit(attacker, full, 1);
        assertSame(Items.DIAMOND_AXE, full.getMainHandItem().getItem());
        // The armor slots stay empty, so a full inventory does not push the item into them.
        assertTrue(full.getInventory().armor.stream().allMatch(ItemStack::isEmpty));
    }

    @Test
    void withPvpOffNothingAppliesAgainstAPlayer() {
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "disarming", 2));
        // Executioner is added as well: the victim at 5 of 20 health is below thirty percent, yet
        // the hit stays at 1 with PvP off.
        attacker.getMainHandItem().enchant(TestMod.enchantment("executioner"), 3);
        var victim = world.player();
        victim.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_AXE));
        victim.setHealth(5);
        assertEquals(1F, hit(attacker, victim, 1), 1e-5);
        assertSame(Items.DIAMOND_AXE, victim.getMainHandItem().getItem());
    }

    @Test
    void lastStandGrantsResistanceAtLowHealthThenWaits() {
        var player = wearing(EquipmentSlot.CHEST, enchanted(Items.DIAMOND_CHESTPLATE, "last_stand", 2));
        var mob = world.mob(100);
        mob.setAttackDamage(10);
        // The 10-damage hit does not trigger last stand; the 6-damage hit that follows grants 60
        // ticks of resistance.
        mob.doHurtTarget(player);
        assertFalse(player.hasEffect(MobEffects.DAMAGE_RESISTANCE));
        mob.setAttackDamage(6);
        mob.doHurtTarget(player);
        assertEquals(60, player.getEffect(MobEffects.DAMAGE_RESISTANCE).getDuration());
        // Integer division by 5 passes for any count of 5 to 9 totem particles.
        assertEquals(1, world.level.particlesSent(net.minecraft.core.particles.ParticleTypes.TOTEM_OF_UNDYING) / 5);
    }

    @Test
    void secondWindGrantsSpeedAfterAHeavyHit() {
        var player = wearing(EquipmentSlot.LEGS, enchanted(Items.DIAMOND_LEGGINGS, "second_wind", 2));
        var mob = world.mob(100);
        mob.setAttackDamage(3);
        // A 3-damage hit does not trigger; a 4-damage hit grants Speed with amplifier 1 for 50
        // ticks at level 2.
        mob.doHurtTarget(player);
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
        mob.setAttackDamage(4);
        mob.doHurtTarget(player);
        assertEquals(1, player.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
        assertEquals(50, player.getEffect(MobEffects.MOVEMENT_SPEED).getDuration());
    }

    @Test
    void moltenSkinSetsAMeleeAttackerOnFire() {
        var player = wearing(EquipmentSlot.CHEST, enchanted(Items.DIAMOND_CHESTPLATE, "molten_skin", 2));
        var mob = world.mob(100);
        mob.doHurtTarget(player);
        // At level 2, an attacking mob that melees the player is set on fire for 80 ticks.
        assertEquals(80, mob.getRemainingFireTicks());
    }

    @Test
    void frostguardAndCushioningCutTheirDamageTypes() {
        var player = wearing(EquipmentSlot.HEAD, enchanted(Items.DIAMOND_HELMET, "frostguard", 2));
        player.setItemSlot(EquipmentSlot.CHEST, enchanted(Items.DIAMOND_CHESTPLATE, "cushioning", 3));
        // From 20 health, 10 freeze damage costs 8 and 10 fly-into-wall damage costs 6.5, while 10
        // generic damage costs the full 10, so neither enchantment reduces other damage types.
        player.hurt(new DamageSource(DamageTypes.FREEZE), 10);
        assertEquals(12F, player.getHealth(), 1e-4);
        player.setHealth(20);
        player.hurt(new DamageSource(DamageTypes.FLY_INTO_WALL), 10);
        assertEquals(13.5F, player.getHealth(), 1e-4);
        player.setHealth(20);
        player.hurt(new DamageSource(DamageTypes.GENERIC), 10);
        assertEquals(10F, player.getHealth(), 1e-4);
    }

    @Test
    void reaperRepairsTheWeaponOnADirectKill() {
        var weapon = enchanted(Items.DIAMOND_SWORD, "reaper", 1);
        weapon.setDamageValue(10);
        var killer = holding(weapon);
        // The 5-health mob dies to the 10-damage hit and the sword goes from 10 to 9 damage; the
        // next kill straight after leaves it at 9.
        hit(killer, world.mob(5), 10);
        assertEquals(9, weapon.getDamageValue());
        hit(killer, world.mob(5), 10);
        assertEquals(9, weapon.getDamageValue());
    }

    @Test
    void aDisabledEnchantmentDoesNothing() {
        // With executioner switched off, the same 30-health target that took 11.5 takes the plain
        // 10.
        TestMod.load("[enchantments]\nexecutionerEnabled = false\n", null);
        var attacker = holding(enchanted(Items.DIAMOND_SWORD, "executioner", 3));
        var weak = world.mob(100);
        weak.setHealth(30);
        assertEquals(10F, hit(attacker, weak, 10), 1e-4);
    }

    @Test
    void logoutAndServerStopClearThePerPlayerState() {
        var player = holding(enchanted(Items.DIAMOND_SWORD, "retaliation", 3));
        var mob = world.mob(1000);
        mob.doHurtTarget(player);
        // Logging out drops the armed retaliation bonus, so the next hit is plain.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertEquals(10F, hit(player, mob, 10), 1e-4);
        var staggering = holding(enchanted(Items.DIAMOND_SWORD, "stagger", 2));
        world.tick(5);
        Mob staggered = world.mob(1000);
        hit(staggering, staggered, 1);
        // Stopping the server releases the stagger, so the mob can attack at once.
        world.server.stopServer();
        assertTrue(staggered.doHurtTarget(staggering));
    }
}
