/*
 * Two hooks on Player cover a shield in use. The first replaces the damage passed to hurtAndBreak
 * in hurtCurrentlyUsedShield, and may set it to 0 when Guarding is on the item returned by
 * m_21211_. The second runs after blockUsingShield returns and hands the player, that item and the
 * attacker to Forge17AdvancedEvents.armCounterguard. Both hooks act only for ServerPlayer
 * instances.
 */
package com.zallatec.enchantmentsreforged.platform.forge17.mixin;

import com.zallatec.enchantmentsreforged.enchantment.Definition;
import com.zallatec.enchantmentsreforged.platform.forge17.Forge17AdvancedEvents;
import com.zallatec.enchantmentsreforged.platform.forge17.Forge17Enchantments;
import com.zallatec.enchantmentsreforged.platform.forge17.Forge17ServerConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
abstract class Forge17ShieldMixin {
    /**
     * Index 0 selects the first argument of hurtAndBreak, the int amount, so only that damage
     * value changes.
     */
    @ModifyArg(method = "hurtCurrentlyUsedShield(F)V", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;hurtAndBreak(ILnet/minecraft/world/entity/LivingEntity;Ljava/util/function/Consumer;)V"), index = 0)
    private int enchantmentsreforged$saveShieldWear(int damage) {
        LivingEntity wearer = (LivingEntity) (Object) this;
        // A non-server player, or a disabled GUARDING switch, passes vanilla's damage through
        // unchanged.
        if (!(wearer instanceof ServerPlayer) || !Forge17ServerConfig.enabled(Definition.GUARDING)) return damage;
        var player = (ServerPlayer) wearer;
        int level = EnchantmentHelper.m_44843_(Forge17Enchantments.ALL.get(Definition.GUARDING).get(), player.m_21211_());
        // Guarding takes effect with probability min(0.45, 0.12 × level): level 2 gives 0.24,
        // while level 4 would give 0.48 and is capped at 0.45. Because level > 0 is checked first,
        // the random is not drawn when the item lacks the enchantment.
        return level > 0 && player.m_21187_().nextFloat() < Math.min(0.45F, 0.12F * level) ? 0 : damage;
    }

    /**
     * Injecting at RETURN means vanilla's blocking logic has already run before Counterguard is
     * armed.
     */
    @Inject(method = "blockUsingShield(Lnet/minecraft/world/entity/LivingEntity;)V", at = @At("RETURN"))
    private void enchantmentsreforged$armCounterguard(LivingEntity attacker,
 CallbackInfo info) {
        LivingEntity wearer = (LivingEntity) (Object) this;
        if (wearer instanceof ServerPlayer) {
            Forge17AdvancedEvents.armCounterguard((ServerPlayer) wearer, ((ServerPlayer) wearer).m_21211_(), attacker);
        }
    }
}
