/*
 * Loads the mod through TestMod.load and checks what the returned Launcher recorded: the two
 * config files, the event subscriber classes, the mixins applied, and the 50 registered
 * enchantments. A second test starts a separate dedicated-server JVM and reads its printed report.
 * The remaining tests pass TOML text to TestMod.load and read the parsed values back through the
 * static ServerConfig getters.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.zallatec.enchantmentsreforged.TestMod;
import com.zallatec.enchantmentsreforged.client.EnchantmentTooltipEvents;
import com.zallatec.enchantmentsreforged.config.BalancePreset;
import com.zallatec.enchantmentsreforged.config.ServerConfig;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.registries.Registries;
import net.neoforged.fml.config.ModConfig;
import standin.Launcher;
import standin.MixinAgent;

class ModLoadingTest {
    /**
     * ServerConfig is read through static getters, so each test reloads with no config text
     * afterwards; otherwise a preset such as HARDCORE would carry into the next test.
     */
    @AfterEach
    void defaults() {
        TestMod.load();
    }

    @Test
    void theModLoadsOnTheClient() throws Exception {
        Launcher launcher = TestMod.load();
        var files = launcher.configFiles().keySet().stream().map(ModConfig::fileName).toList();
        // List equality depends on order, so the server file must be listed before the client
        // file.
        assertEquals(List.of("enchantmentsreforged-server.toml", "enchantmentsreforged-client.toml"), files);
        assertTrue(launcher.subscribers().containsAll(List.of(CombatEvents.class, ProjectileEvents.class,
                MiningEvents.class, DropEvents.class, EnchantmentTooltipEvents.class)));
        // The mixin assertions come after this call, and get(0) on each list expects at least one
        // mixin recorded for that target class.
        launcher.loadMixinTargets();
        assertTrue(MixinAgent.applied().get("net.minecraft.world.entity.projectile.FishingHook").get(0).contains("FishingHookMixin"));
        assertTrue(MixinAgent.applied().get("net.minecraft.client.renderer.LightTexture").get(0).contains("LightTextureMixin"));
        assertTrue(MixinAgent.failures().isEmpty());
        var registry = launcher.registries().registryOrThrow(Registries.ENCHANTMENT);
        // Only holders in the mod's own namespace are counted, so vanilla enchantments in the same
        // registry do not change the expected 50.
        assertEquals(50, registry.holders().filter(h -> h.key().location().getNamespace().equals("enchantmentsreforged")).count());
        assertEquals(3, TestMod.enchantment("vein_miner").value().getMaxLevel());
    }

    /** A dedicated server runs in a JVM of its own, since the mixin side is chosen when the JVM starts. */
    @Test
    void aDedicatedServerSkipsTheClientParts(@TempDir Path config) throws Exception {
        // The child runs the same java binary and classpath with Launcher as its main class and
        // the temp directory as its one argument, while the system property sets the dist.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.dist=DEDICATED_SERVER", "-javaagent:" + System.getProperty("standin.agent"),
                "-cp", System.getProperty("java.class.path"), Launcher.class.getName(), config.toString())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that fills its pipe cannot block forever;
        // redirectErrorStream merges stderr into this text, and each assertion prints it on
        // failure.
        String report = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), report);
        assertTrue(report.contains("subscriber " + CombatEvents.class.getName()), report);
        assertFalse(report.contains("subscriber " + EnchantmentTooltipEvents.class.getName()), report);
        assertTrue(report.contains("FishingHookMixin from mod (unknown) applied to net.minecraft.world.entity.projectile.FishingHook"), report);
        assertFalse(report.contains("LightTextureMixin"), report);
        assertFalse(report.contains("config CLIENT"), report);
        assertTrue(report.contains("50 enchantments of enchantmentsreforged in the registry"), report);
    }

    @Test
    void serverSettingsAreReadFromTheConfigFile() {
        // The second argument is null, so only server TOML is given; vein miner is not mentioned
        // and keeps its default of enabled.
        var launcher = TestMod.load("preset = \"HARDCORE\"\n[enchantments]\nvampirismEnabled = false\n", null);
        assertEquals(BalancePreset.HARDCORE, ServerConfig.preset());
        assertFalse(ServerConfig.enabled(Definition.VAMPIRISM));
        assertTrue(ServerConfig.enabled(Definition.VEIN_MINER));
        // At least one config entry must point to a file that was actually written, unlike the
        // no-file case below where every value is null.
        assertTrue(launcher.configFiles().values().stream().anyMatch(f -> f != null && Files.exists(f)));
    }

    @Test
    void anOutOfRangeSettingGoesToItsNearestBoundAndAWrongTypeToItsDefault() {
        // strength 5 lies above its range and reads back as 2.0, the upper bound; chance 0.5 is in
        // range and is kept; cooldownTicks "fast" is a string where a number is expected, so it
        // falls back to 100.
        TestMod.load("[effects]\nstrength = 5\nchance = 0.5\ncooldownTicks = \"fast\"\n", null);
        assertEquals(2.0, ServerConfig.strength(), 1e-9);
        assertEquals(0.5, ServerConfig.chance(), 1e-9);
        assertEquals(100, ServerConfig.cooldown());
    }

    @Test
    void withoutAFileEveryDefaultHolds() {
        var launcher = TestMod.load();
        assertTrue(launcher.configFiles().values().stream().allMatch(f -> f == null));
        assertEquals(BalancePreset.VANILLA_PLUS, ServerConfig.preset());
        // With no file, the preset reads VANILLA_PLUS and chance reads 0.12.
        assertEquals(0.12, ServerConfig.chance(), 1e-9);
    }
}
