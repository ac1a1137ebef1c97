/*
 * Drives the tooltip handler by posting an ItemTooltipEvent with an empty line list on the
 * NeoForge bus and reading back the lines. The mod's own enchantments get one grey translated
 * description and the game's get none. Holding shift with a client level set adds the level and
 * the incompatible enchantments, and a book holding one enchantment in both components still gets
 * one line.
 */
package com.zallatec.enchantmentsreforged.client;

import static com.zallatec.enchantmentsreforged.TestMod.enchanted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.zallatec.enchantmentsreforged.TestMod;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

class EnchantmentTooltipEventsTest {
    @AfterEach
    void leave() {
        // The Minecraft instance is shared by all tests, so shift and the level are reset to keep
        // the shift-only lines out of the other tests.
        Minecraft.getInstance().shiftKeyDown = false;
        Minecraft.getInstance().level = null;
    }

    private static List<Component> tooltip(ItemStack stack) {
        // post returns the same event, so getToolTip gives the list as the handlers left it.
        return NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, new ArrayList<>())).getToolTip();
    }

    @Test
    void aModEnchantmentGetsItsGreyDescription() {
        var lines = tooltip(enchanted(Items.DIAMOND_PICKAXE, "vein_miner", 2));
        assertEquals(1, lines.size());
        assertEquals("enchantment.enchantmentsreforged.vein_miner.desc", ((MutableComponent) lines.get(0)).getKey());
        assertEquals(ChatFormatting.GRAY, ((MutableComponent) lines.get(0)).getStyle());
        // The text at level 2 still lists 4/8/12, which matches 4 blocks per level in
        // Rules.blockLimit, so the description does not change with level.
        assertTrue(lines.get(0).getString().startsWith("Sneak to mine up to 4/8/12"));
        assertEquals("Bonus melee damage against enemies below 30% health.",
                tooltip(enchanted(Items.DIAMOND_SWORD, "executioner", 1)).get(0).getString());
        // A full id is parsed as given, so this is the game's Silk Touch, which gets no line.
        assertTrue(tooltip(enchanted(Items.DIAMOND_PICKAXE, "minecraft:silk_touch", 1)).isEmpty());
    }

    @Test
    void shiftAddsTheLevelAndTheIncompatibleEnchantments() {
        // Without shift only the description line appears, as the first test's single line shows.
        Minecraft.getInstance().level = new ClientLevel(TestMod.load().registries());
        Minecraft.getInstance().shiftKeyDown = true;
        var lines = tooltip(enchanted(Items.DIAMOND_PICKAXE, "vein_miner", 2)).stream().map(Component::getString).toList();
        assertEquals(List.of("Sneak to mine up to 4/8/12 connected extra ores with normal durability.", "Level 2 / 3",
                "Incompatible with: Silk Touch"), lines);
        var frostbite = tooltip(enchanted(Items.DIAMOND_SWORD, "frostbite", 1)).stream().map(Component::getString).toList();
        // For a level-1 sword the third line is the incompatibility line, after the description
        // and the level.
        assertEquals("Incompatible with: Fire Aspect", frostbite.get(2));
    }

    @Test
    void aBookCarryingItTwiceGetsOneLine() {
        var book = enchanted(Items.ENCHANTED_BOOK, "reaper", 1);
        // Copying ENCHANTMENTS into STORED_ENCHANTMENTS puts Reaper on the book twice, and the
        // handler must still give one line.
        book.set(DataComponents.STORED_ENCHANTMENTS, book.get(DataComponents.ENCHANTMENTS));
        assertEquals(1, tooltip(book).size());
    }
}
