/*
 * Adjusts a bow's draw charge when a server player releases an arrow: the bow's Quickdraw level,
 * read through Forge16MiningEvents.level, is passed with the current charge to
 * Rules.quickdrawCharge, and the result replaces the event's charge.
 */
package com.zallatec.enchantmentsreforged.platform.forge16;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge16QuickdrawEvents {
    private Forge16QuickdrawEvents() {
    }

    @SubscribeEvent
    public static void quickdraw(ArrowLooseEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        int level = Forge16MiningEvents.level(event.getBow(), Definition.QUICKDRAW);
        // At level 0 the charge is left untouched. Otherwise the 1.0 passed along is the last
        // argument to Rules.quickdrawCharge.
        if (level > 0) event.setCharge(Rules.quickdrawCharge(event.getCharge(), level, 1.0));
    }
}
