/*
 * Adds explanatory lines to item tooltips for enchantments in the "enchantmentsreforged"
 * namespace, covering both enchantments applied to an item and those stored on it. addDescriptions
 * reads the stack's two enchantment components and passes each one to append, together with one
 * shared set. append writes a gray description line for each enchantment. While shift is held, it
 * also writes the current and maximum level and a sorted list of incompatible enchantments taken
 * from the current world's registry.
 */
package com.zallatec.enchantmentsreforged.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "enchantmentsreforged", value = Dist.CLIENT)
public final class EnchantmentTooltipEvents {
    private EnchantmentTooltipEvents() {}

    @SubscribeEvent
    public static void addDescriptions(ItemTooltipEvent event) {
        // Shared by both append calls, so an enchantment found in both components is described
        // only once.
        Set<ResourceLocation> rendered = new HashSet<>();
        var stack = event.getItemStack();
        append(stack.get(DataComponents.ENCHANTMENTS), event, rendered);
        append(stack.get(DataComponents.STORED_ENCHANTMENTS), event, rendered);
    }

    private static void append(ItemEnchantments enchantments, ItemTooltipEvent event,
            Set<ResourceLocation> rendered) {
        // A stack that lacks the component yields null here, and there is nothing to add.
        if (enchantments == null) return;
        for (var entry : enchantments.entrySet()) {
            // unwrapKey is empty for a holder without a registry key, which leaves id null so the
            // entry is skipped below.
            var id = entry.getKey().unwrapKey().map(key -> key.location()).orElse(null);
            // The namespace test runs before rendered.add, so enchantments from other namespaces
            // never enter the set; add returns false for an id already seen, which skips the
            // duplicate.
            if (id == null
                    || !"enchantmentsreforged".equals(id.getNamespace())
                    || !rendered.add(id)) continue;
            // The key is built from the id: an id "enchantmentsreforged:p" gives
            // "enchantment.enchantmentsreforged.p.desc".
            event.getToolTip().add(Component.translatable(
                            "enchantment." + id.getNamespace() + "." + id.getPath() + ".desc")
                    .withStyle(ChatFormatting.GRAY));
            // The description is always shown; the level and incompatibility details appear only
            // while shift is held.
            if (!Screen.hasShiftDown()) continue;
            var enchantment = entry.getKey().value();
            event.getToolTip().add(Component.translatable("enchantment.enchantmentsreforged.tooltip.level",
                    entry.getIntValue(), enchantment.getMaxLevel()).withStyle(ChatFormatting.DARK_GRAY));
            var level = Minecraft.getInstance().level;
            // With no client world loaded there is no registry to compare against, so the
            // incompatibility line is skipped.
            if (level == null) continue;
            var registry = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            // Every registered enchantment except this one is tested, and incompatible ones are
            // listed by display name in alphabetical order, so the output is stable.
            var incompatible = registry.holders()
                    .filter(other -> !other.equals(entry.getKey())
                            && !Enchantment.areCompatible(entry.getKey(), other))
                    .map(other -> other.value().description().getString())
                    .sorted()
                    .toList();
            // No line is added when nothing conflicts.
            if (!incompatible.isEmpty()) {
                event.getToolTip().add(Component.translatable(
                                "enchantment.enchantmentsreforged.tooltip.incompatible",
                                String.join(", ", incompatible))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
    }
}
