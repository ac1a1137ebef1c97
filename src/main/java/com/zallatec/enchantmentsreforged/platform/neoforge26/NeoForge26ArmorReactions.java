/*
 * Applies three armor reactions when a player takes damage, handling LivingDamageEvent.Post in
 * afterDamage. Molten_skin sets a melee attacker on fire, second_wind grants speed after a heavy
 * hit, and last_stand grants resistance at low health. Each reaction is gated by a
 * NeoForge26VampirismConfig flag and uses armorLevel, which takes the highest level across the
 * four armor slots. Second wind and last stand each keep a per-player cooldown map of the game
 * time at which they may fire again. serverStopped empties both maps.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge26;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class NeoForge26ArmorReactions {

	private static final ResourceKey<Enchantment> SECOND_WIND = key("second_wind");
	private static final ResourceKey<Enchantment> LAST_STAND = key("last_stand");
	private static final ResourceKey<Enchantment> MOLTEN_SKIN = key("molten_skin");

	/**
	 * Missing ids default to 0, so a player's first trigger is not held back by a cooldown.
	 */
	private static final Map<UUID, Long> NEXT_SECOND_WIND = new ConcurrentHashMap<>();
	private static final Map<UUID, Long> NEXT_LAST_STAND = new ConcurrentHashMap<>();

	private NeoForge26ArmorReactions() {
	}

	private static ResourceKey<Enchantment> key(String path) {
		return ResourceKey.create(
				Registries.ENCHANTMENT,
				ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", path));
	}

	/**
	 * Returns 0 when the enchantment is not in the registry. Otherwise it returns the highest
	 * level among head, chest, legs and feet, so a level 2 helmet with level 1 boots gives 2.
	 * Levels do not add up across pieces.
	 */
	private static int armorLevel(Player player, ResourceKey<Enchantment> enchantment) {
		Optional<Holder.Reference<Enchantment>> holder = player.level()
				.registryAccess()
				.lookupOrThrow(Registries.ENCHANTMENT)
				.get(enchantment);

		if (holder.isEmpty()) return 0;

		int level = 0;

		for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
			level = Math.max(level, EnchantmentHelper.getItemEnchantmentLevel(holder.get(), player.getItemBySlot(slot)));
		}

		return level;
	}

	public static void afterDamage(LivingDamageEvent.Post event) {
		if (NeoForge26VampirismConfig.MOLTEN_SKIN_ENABLED.get()) {
			// The attacker must be a living entity other than the wearer and must also be the
			// direct entity, so projectile hits do not count. Damage must be positive. Burn time
			// is 2 + level seconds, for example 5 seconds at level 3.
			if (event.getEntity() instanceof Player wearer &&
					event.getSource().getEntity() instanceof LivingEntity attacker &&
					attacker != wearer &&
					event.getSource().getDirectEntity() == attacker &&
					event.getNewDamage() > 0.0f) {
				final int level = armorLevel(wearer, MOLTEN_SKIN);

				if (level > 0) {
					attacker.igniteForSeconds(2 + level);
				}
			}
		}

		if (event.getEntity() instanceof Player player &&
				!(event.getNewDamage() <= 0.0f)) {
			// Now is the level's game time in ticks, the same unit stored in the cooldown maps.
			final long now = player.level().getGameTime();
			final UUID id = player.getUUID();

			// Second wind needs a single hit whose new damage is at least 4.0.
			if (NeoForge26VampirismConfig.SECOND_WIND_ENABLED.get() &&
					event.getNewDamage() >= 4.0f) {
				final int level = armorLevel(player, SECOND_WIND);

				if (level > 0 &&
						now >= NEXT_SECOND_WIND.getOrDefault(id, 0L)) {
					player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, level - 1), player);
					NEXT_SECOND_WIND.put(id, now + NeoForge26VampirismConfig.COOLDOWN.get());
				}
			}

			if (NeoForge26VampirismConfig.LAST_STAND_ENABLED.get() &&
					player.getHealth() <= player.getMaxHealth() * 0.25f) {
				final int level = armorLevel(player, LAST_STAND);

				if (level > 0 &&
						now >= NEXT_LAST_STAND.getOrDefault(id, 0L)) {
					player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40 + 10 * level, 0), player);
					NEXT_LAST_STAND.put(id, now + NeoForge26VampirismConfig.COOLDOWN.get());
				}
			}
		}
	}

	/**
	 * Clearing the maps keeps stored times from one world out of the next. That world's game time
	 * may be lower, and old entries would otherwise block the reactions.
	 */
	public static void serverStopped(ServerStoppedEvent event) {
		NEXT_SECOND_WIND.clear();
		NEXT_LAST_STAND.clear();
	}
}
