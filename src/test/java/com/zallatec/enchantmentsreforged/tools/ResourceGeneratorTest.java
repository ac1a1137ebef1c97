/*
 * Runs ResourceGenerator's main in a child JVM whose working directory is a temp folder, then
 * reads the files it wrote under src/main/resources. The checks cover the count of enchantment
 * JSON files, the fields of selected enchantments, the mod's and vanilla's enchantment tags, the
 * language file, a loot table and an empty game test structure.
 */
package com.zallatec.enchantmentsreforged.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceGeneratorTest {
    /**
     * JUnit creates this folder fresh for the test and removes it afterwards, so generated files
     * never land in the real source tree.
     */
    @TempDir Path dir;

    /** The generator writes relative to its working directory, so it runs in a JVM of its own there. */
    @Test
    void writesTheDataPack() throws Exception {
        // The child runs on the test's classpath, and inheritIO sends its output to the test
        // console.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ResourceGenerator.class.getName())
                .directory(dir.toFile()).inheritIO().start();
        // An exit code of 0 is required before any generated file is read.
        assertEquals(0, process.waitFor());
        Path data = dir.resolve("src/main/resources/data");
        Path enchantments = data.resolve("enchantmentsreforged/enchantment");
        try (Stream<Path> files = Files.list(enchantments)) {
            // Exactly 50 entries, the same count the mod-loading test finds in the registry; the
            // stream from Files.list is closed by the try block.
            assertEquals(50, files.count());
        }
        // All whitespace is removed, so the contains checks do not depend on formatting, but they
        // still depend on weight coming directly before max_level.
        String vein = Files.readString(enchantments.resolve("vein_miner.json")).replaceAll("\\s", "");
        assertTrue(vein.contains("\"weight\":2,\"max_level\":3,"));
        assertTrue(vein.contains("\"slots\":[\"mainhand\"]"));
        // Each pair is an enchantment id and the only slot group its JSON must list.
        for (String[] slot : new String[][] { { "glider", "chest" }, { "guarding", "offhand" }, { "frostguard", "armor" } })
            assertTrue(Files.readString(enchantments.resolve(slot[0] + ".json")).replaceAll("\\s", "")
                    .contains("\"slots\":[\"" + slot[1] + "\"]"), slot[0]);
        assertTrue(Files.readString(enchantments.resolve("disarming.json")).replaceAll("\\s", "").contains("\"weight\":2,\"max_level\":2,"));
        assertTrue(vein.contains("\"supported_items\":\"#enchantmentsreforged:enchantable/pickaxe\""));
        assertTrue(vein.contains("\"exclusive_set\":\"#enchantmentsreforged:exclusive_set/vein_miner_silk_touch\""));
        assertTrue(Files.readString(data.resolve("enchantmentsreforged/tags/enchantment/exclusive_set/vein_miner_silk_touch.json"))
                .contains("\"minecraft:silk_touch\""));

        String vampirism = Files.readString(enchantments.resolve("vampirism.json")).replaceAll("\\s", "");
        // Vampirism has no primary items, is in the treasure tag and is absent from the
        // enchanting-table tag, while disarming is in that tag.
        assertTrue(vampirism.contains("\"primary_items\":[]"));
        Path vanillaTags = data.resolve("minecraft/tags/enchantment");
        assertTrue(Files.readString(vanillaTags.resolve("treasure.json")).contains("enchantmentsreforged:vampirism"));
        assertFalse(Files.readString(vanillaTags.resolve("in_enchanting_table.json")).contains("enchantmentsreforged:vampirism"));
        assertTrue(Files.readString(vanillaTags.resolve("in_enchanting_table.json")).contains("enchantmentsreforged:disarming"));

        // The language file is not whitespace-stripped, so its checks expect exactly one space
        // after each colon.
        String lang = Files.readString(dir.resolve("src/main/resources/assets/enchantmentsreforged/lang/en_us.json"));
        assertTrue(lang.contains("\"enchantment.enchantmentsreforged.hunters_mark\": \"Hunter's Mark\""));
        // Every Definition needs a .desc key, and a failure reports that definition's id.
        for (var d : com.zallatec.enchantmentsreforged.enchantment.Definition.values())
            assertTrue(lang.contains("\"enchantment.enchantmentsreforged." + d.id() + ".desc\": \""), d.id());
        assertTrue(Files.readString(data.resolve("enchantmentsreforged/loot_table/sifting/gravel.json")).contains("minecraft:flint"));
        assertTrue(Files.exists(data.resolve("enchantmentsreforged/structure/registrationgametests.empty.nbt")));
    }
}
