/*
 * Checks Firm Line through the game's own hook retrieval: a level-3 rod pulls a hooked 20-health
 * mob with every random roll fixed. On a server level the wear drops according to the roll; a
 * client level or the server switch turned off leaves the game's wear of 5.
 */
package com.zallatec.enchantmentsreforged;

import static com.zallatec.enchantmentsreforged.TestMod.enchanted;
import static com.zallatec.enchantmentsreforged.TestWorld.rolling;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** FishingHookMixin (Firm Line); outside the mixin package, which may hold mixins only. */
class FirmLineTest {
    private final TestWorld world = new TestWorld();

    @AfterEach
    void defaults() {
        // The second test loads a config with the switch off; reloading the defaults keeps that
        // from reaching later tests.
        TestMod.load();
    }

    private int retrieve(Player angler, Level level, float roll) {
        var hook = new FishingHook(angler, level);
        // The fixed roll makes the fractional part of the saved wear come out one known way.
        hook.setRandom(rolling(roll));
        hook.setHookedEntity(world.mob(20));
        return hook.retrieve(enchanted(Items.FISHING_ROD, "firm_line", 3));
    }

    @Test
    void firmLineLowersTheWearOfPullingAHookedEntity() {
        var angler = world.player();
        // Level 3 at defaults saves 16% of 5, which is 0.8 with no whole point. A roll of .5 is
        // under .8, so one point goes and 4 remain; .9 is not under it, so 5 remain.
        assertEquals(4, retrieve(angler, world.level, .5F));
        assertEquals(5, retrieve(angler, world.level, .9F));
    }

    @Test
    void theGamesWearStandsOnTheClientOrWithTheSwitchOff() {
        var client = new ClientLevel(TestMod.load().registries());
        assertEquals(5, retrieve(new LocalPlayer(client), client, .5F));
        // Only the enable switch is set, so every other server setting stays at its default.
        TestMod.load("[enchantments]\nfirm_lineEnabled = false\n", null);
        assertEquals(5, retrieve(world.player(), world.level, .5F));
    }
}
