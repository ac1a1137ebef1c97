/*
 * Cancels some step game events for server players whose feet armor carries the featherstep
 * enchantment, so those steps are never emitted. The injection runs as a default interface method
 * at the head of LevelAccessor.gameEvent and ignores every event other than STEP. It then requires
 * the source entity to be a ServerPlayer and reads the enchantment level from the FEET item.
 * Finally it rolls the player's random against Rules.featherstepChance for that level.
 */
package com.zallatec.enchantmentsreforged.mixin.neoforge26;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.gameevent.GameEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelAccessor.class)
interface NeoForge26FeatherstepMixin {

	@Inject(
			method = "gameEvent(Lnet/minecraft/core/Holder;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/gameevent/GameEvent$Context;)V",
			at = @At("HEAD"),
			cancellable = true
	)
	default void enchantmentsreforged$suppressStep(
			Holder<GameEvent> gameEvent,
			BlockPos pos,
			GameEvent.Context context,
			CallbackInfo ci
	) {
		// Filtering on STEP first keeps the registry lookups off the path of every other event.
		if (!gameEvent.equals(GameEvent.STEP)) return;

		// A null or non-player source fails the instanceof check. The chain short-circuits, so the
		// second lookup's plain get() only runs after the first lookup found the enchantment at a
		// level above zero. The roll passes when nextFloat, in [0, 1), is below the chance.
		if (context.sourceEntity() instanceof ServerPlayer player &&
				player.registryAccess()
						.lookupOrThrow(Registries.ENCHANTMENT)
						.get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "featherstep")))
						.map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, player.getItemBySlot(EquipmentSlot.FEET)))
						.orElse(0) > 0 &&
				player.getRandom().nextFloat() < Rules.featherstepChance(
						EnchantmentHelper.getItemEnchantmentLevel(
								player.registryAccess()
										.lookupOrThrow(Registries.ENCHANTMENT)
										.get(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "featherstep")))
										.get(),
								player.getItemBySlot(EquipmentSlot.FEET)
						),
						1.0,
						1.0
				)
		) {
			// Cancelling at HEAD skips the rest of gameEvent, so this step is not dispatched.
			ci.cancel();
		}
	}
}
