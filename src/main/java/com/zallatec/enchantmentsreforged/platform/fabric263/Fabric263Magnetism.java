/*
 * Every fifth tick, for a player with Magnetism on the main-hand item, nudges up to 32 nearby
 * items toward a point half a block above the player's feet. Only items that are alive and have no
 * pickup delay are moved. Each item gets a level-scaled pull added to its current velocity, and
 * the resulting speed is capped. Items owned by another player are left alone.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263;

import java.util.ArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pulls nearby dropped items toward the player only when Magnetism is in the main-hand. */
public final class Fabric263Magnetism {
    private static final ResourceKey<Enchantment> MAGNETISM = ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "magnetism"));

    private Fabric263Magnetism() {}

    public static void playerTick(ServerPlayer player) {
        if (player.tickCount % 5 != 0) return;
        int level = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(MAGNETISM).map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, player.getMainHandItem())).orElse(0);
        if (level <= 0) return;
        // The radius is 3 + level blocks, capped at 10, and the player's box is inflated by that
        // much on each side; level 2 searches 5 blocks out.
        double radius = Math.min(10.0, 3.0 + level);
        if (player.level() instanceof ServerLevel serverLevel) {
            AABB search = player.getBoundingBox().inflate(radius);
            ArrayList<ItemEntity> items = new ArrayList<>(32);
            // getEntities stops collecting at 32 matches, so any items beyond that wait for a
            // later cycle.
            serverLevel.getEntities(EntityTypeTest.forClass(ItemEntity.class), item -> item.isAlive()
                    && !item.hasPickUpDelay() && item.getBoundingBox().intersects(search), items, 32);
            for (ItemEntity item : items) {
                if (item.getOwner() != null && item.getOwner() != player) continue;
                Vec3 toPlayer = player.position().add(0, 0.5, 0).subtract(item.position());
                // Items within 0.3 blocks (0.09 is 0.3 squared) are not pulled, which keeps the
                // normalising division below well away from zero.
                if (toPlayer.lengthSqr() < 0.09) continue;
                Vec3 velocity = item.getDeltaMovement();
                double distance = toPlayer.length();
                if (!Double.isFinite(distance) || distance < 0.3) continue;
                // The pull is 0.025 per level, counting at most 3 levels, so the largest pull is
                // 0.075 per cycle.
                double pull = 0.025 * Math.min(level, 3);
                double vx = velocity.x + toPlayer.x / distance * pull;
                double vy = velocity.y + toPlayer.y / distance * pull;
                double vz = velocity.z + toPlayer.z / distance * pull;
                double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
                // Speeds above 0.5 are rescaled to exactly 0.5 while keeping the direction; a
                // speed of 0.8 is multiplied by 0.625.
                if (Double.isFinite(speed) && speed > 0.5) {
                    double scale = 0.5 / speed;
                    vx *= scale;
                    vy *= scale;
                    vz *= scale;
                }
                // A non-finite speed resets the velocity to zero, so NaN or infinite motion is
                // never written back to the item.
                if (!Double.isFinite(speed)) {
                    vx = 0.0;
                    vy = 0.0;
                    vz = 0.0;
                }
                item.setDeltaMovement(vx, vy, vz);
            }
        }
    }
}
