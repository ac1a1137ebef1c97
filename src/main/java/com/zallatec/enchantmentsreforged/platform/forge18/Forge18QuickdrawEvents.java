/*
 * Adjusts the charge of a shot loosed by a server player. The event's charge, the Quickdraw level
 * read from the bow, and the configured strength pass through Rules.quickdrawCharge. The charge
 * stays unchanged when the level is 0 or the enchantment is disabled.
 */
package com.zallatec.enchantmentsreforged.platform.forge18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge18QuickdrawEvents {
    private Forge18QuickdrawEvents() {}

    @SubscribeEvent
    public static void quickdraw(ArrowLooseEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer) || !Forge18ServerConfig.enabled(Definition.QUICKDRAW)) return;
        ServerPlayer player = (ServerPlayer) event.getPlayer();
        int level = EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(Definition.QUICKDRAW).get(), event.getBow());
        if (level > 0) {
            // The value returned by Rules.quickdrawCharge replaces the event's charge.
            event.setCharge(Rules.quickdrawCharge(event.getCharge(), level, Forge18ServerConfig.strength()));
        }
    }
}
