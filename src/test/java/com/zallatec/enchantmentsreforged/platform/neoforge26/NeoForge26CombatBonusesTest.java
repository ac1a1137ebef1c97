/*
 * Calls NeoForge26CombatBonuses' static hooks directly: a damage hook that puts a stagger
 * attack-speed modifier on the hit mob, and an entity tick hook that later removes it. A
 * client-side Mob copy with the same UUID is ticked through the same hook before the server mob,
 * and the test asserts that the server mob's modifier is still removed. Static state is cleared
 * after each test through the server-stopped hook.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge26;

import static com.zallatec.enchantmentsreforged.TestMod.enchanted;
import static com.zallatec.enchantmentsreforged.TestWorld.rolling;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zallatec.enchantmentsreforged.TestWorld;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** The later NeoForge's hooks are not registered, so the test calls them as that loader would. */
class NeoForge26CombatBonusesTest {
    /**
     * Id of the attack-speed modifier that stagger adds; the test looks it up on the mob before
     * and after expiry.
     */
    private static final ResourceLocation STAGGER_SPEED = ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "stagger_attack_speed");
    private final TestWorld world = new TestWorld();

    @AfterEach
    void stop() {
        // The cleanup hook is called with a null event to drop state the static hooks kept for
        // this test's mobs.
        NeoForge26CombatBonuses.serverStoppedCleanup(null);
    }

    @Test
    void theClientCopyOfAStaggeredMobLeavesItsExpiryToTheServer() {
        var attacker = world.player();
        attacker.setItemSlot(EquipmentSlot.MAINHAND, enchanted(Items.DIAMOND_SWORD, "stagger", 2));
        attacker.setRandom(rolling(.1F));
        var mob = world.mob(1000);
        world.tick(5);
        // A player-attack source that names the attacker is what ties the hit to the stagger sword
        // in the attacker's main hand.
        NeoForge26CombatBonuses.beforeDamage(new LivingDamageEvent.Pre(mob, new DamageSource(DamageTypes.PLAYER_ATTACK, attacker), 1));
        assertNotNull(mob.getAttribute(Attributes.ATTACK_SPEED).getModifier(STAGGER_SPEED));
        var clientLevel = new ClientLevel(world.server.registryAccess());
        var copy = new Mob(clientLevel);
        // The copy shares the server mob's UUID, so anything matched by UUID alone would treat it
        // as the same mob.
        copy.setUUID(mob.getUUID());
        for (int tick = 0; tick < 40; tick++) clientLevel.tick();
        NeoForge26CombatBonuses.tick(new EntityTickEvent.Post(copy));
        world.tick(30);
        // The client copy is ticked after 40 client ticks and the server mob after 30 more server
        // ticks; only the server tick is expected to clear the modifier.
        NeoForge26CombatBonuses.tick(new EntityTickEvent.Post(mob));
        assertNull(mob.getAttribute(Attributes.ATTACK_SPEED).getModifier(STAGGER_SPEED));
    }
}
