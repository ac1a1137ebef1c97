/*
 * Each call reads enchantment levels from the player's worn armor and applies six movement and
 * survival effects in a fixed order: glider, wall grip, frostguard, surefooted, deep lungs, then
 * trailblazer. Every level lookup goes through the level's enchantment registry, and an entry that
 * is absent there yields level 0. The surefooted and trailblazer bonuses are transient movement
 * speed modifiers with fixed ids that stay on the attribute between calls. Each call adds,
 * replaces or removes them, so they only stay in step with the player's state if the method keeps
 * being called.
 */
package com.zallatec.enchantmentsreforged.platform.fabric263;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Continuous equipment effects applied every player tick. */
public final class Fabric263Trailblazer {
    /**
     * The trailblazer and surefooted modifiers use separate ids, so both can sit on the speed
     * attribute at once and their additions stack instead of replacing each other.
     */
    private static final Identifier SPEED_MODIFIER = Identifier.fromNamespaceAndPath("enchantmentsreforged", "trailblazer_speed");
    private static final Identifier SUREFOOTED_SPEED = Identifier.fromNamespaceAndPath("enchantmentsreforged", "surefooted_speed");
    /**
     * These keys only name registry entries; if no such enchantment is registered, the lookup is
     * empty and the effect sees level 0.
     */
    private static final ResourceKey<Enchantment> TRAILBLAZER =
            ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "trailblazer"));
    private static final ResourceKey<Enchantment> DEEP_LUNGS =
            ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "deep_lungs"));
    private static final ResourceKey<Enchantment> SUREFOOTED =
            ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "surefooted"));
    private static final ResourceKey<Enchantment> FROSTGUARD =
            ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "frostguard"));
    private static final ResourceKey<Enchantment> GLIDER =
            ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "glider"));
    private static final ResourceKey<Enchantment> WALL_GRIP =
            ResourceKey.create(Registries.ENCHANTMENT, Identifier.fromNamespaceAndPath("enchantmentsreforged", "wall_grip"));

    private Fabric263Trailblazer() {
    }

    /**
     * Runs the effects one after another on the same player. Later steps re-read velocity and
     * attributes that earlier steps may already have changed.
     */
    public static void playerTick(final ServerPlayer player) {
        final int glider = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(GLIDER)
                .map(entry -> EnchantmentHelper.getItemEnchantmentLevel(entry, player.getItemBySlot(EquipmentSlot.CHEST)))
                .orElse(0);
        final Vec3 gliderVelocity = player.getDeltaMovement();
        // Only applies while fall flying and descending. The upward push is 0.006 per level,
        // capped at 0.018: level 2 at y = -0.5 gives -0.488. The outer min keeps it from turning a
        // descent into a climb: level 3 at y = -0.01 would give 0.008, which is clamped to 0.
        if (glider > 0 && player.isFallFlying() && gliderVelocity.y < 0.0D) {
            player.setDeltaMovement(gliderVelocity.x,
                    Math.min(0.0D, gliderVelocity.y + Math.min(0.018D, 0.006D * glider)), gliderVelocity.z);
            // The client moves its own player, so the change is marked to be sent to it.
            player.hurtMarked = true;
        }

        final int wallGrip = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(WALL_GRIP)
                .map(entry -> EnchantmentHelper.getItemEnchantmentLevel(entry, player.getItemBySlot(EquipmentSlot.FEET)))
                .orElse(0);
        // Velocity is read again because the glider step may already have replaced it.
        final Vec3 gripVelocity = player.getDeltaMovement();
        // Any level gives the same cap. A player pressed against a wall in the air and falling
        // faster than 0.15 per tick is slowed to exactly -0.15, while slower falls are left alone.
        if (wallGrip > 0 && player.horizontalCollision && !player.onGround() && gripVelocity.y < -0.15D) {
            player.setDeltaMovement(gripVelocity.x, -0.15D, gripVelocity.z);
            player.hurtMarked = true;
        }

        // The strongest piece counts, not the sum: frostguard 1 on the helmet and 2 on the boots
        // gives 2.
        int frostguard = 0;
        for (final EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            final int level = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(FROSTGUARD)
                    .map(entry -> EnchantmentHelper.getItemEnchantmentLevel(entry, player.getItemBySlot(slot))).orElse(0);
            frostguard = Math.max(frostguard, level);
        }
        if (frostguard > 0 && player.isFreezing() && player.getTicksFrozen() > 0) {
            // Level 1 gives ceil(10 / 1) = 10 ticks between thaws, and level 2 or more gives
            // ceil(10 / 2) = 5. Each thaw removes one frozen tick on top of whatever the game
            // already does.
            final int interval = Math.max(2, (int) Math.ceil(10.0D / Math.min(frostguard, 2)));
            // Timing follows the player's own tick counter, so the first thaw can come sooner than
            // a full interval after freezing starts.
            if (player.tickCount % interval == 0) {
                player.setTicksFrozen(player.getTicksFrozen() - 1);
            }
        }

        final int surefooted = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(SUREFOOTED)
                .map(entry -> EnchantmentHelper.getItemEnchantmentLevel(entry, player.getItemBySlot(EquipmentSlot.FEET)))
                .orElse(0);
        // This checks the block the player stands on. Soul sand and honey are lower than a full
        // block, so the player's own block position is already inside them.
        final BlockState below = player.level().getBlockState(player.getOnPos());
        final boolean surface = below.is(Blocks.SOUL_SAND) || below.is(Blocks.SOUL_SOIL)
                || below.is(Blocks.HONEY_BLOCK);
        // Level 1 gives +0.025 and level 2 or more gives +0.05, and only while the player is on
        // the ground on soul sand, soul soil or honey.
        final double surefootedAmount = surefooted > 0 && player.onGround() && surface
                ? Math.min(0.05D, 0.025D * surefooted) : 0.0D;
        final AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // This is called even when the amount is 0, because that is how the bonus gets removed
        // once the player steps off the surface.
        if (speed != null) {
            applySurefooted(speed, surefootedAmount);
        }

        final int lungs = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(DEEP_LUNGS)
                .map(entry -> EnchantmentHelper.getItemEnchantmentLevel(entry, player.getItemBySlot(EquipmentSlot.HEAD)))
                .orElse(0);
        if (lungs > 0 && player.isUnderWater()) {
            // Integer division gives one air unit back every 80 ticks at level 1, every 40 at
            // level 2, and every 26 (80 / 3) at level 3 or more. The result is capped at maximum
            // air supply.
            final int interval = 80 / Math.min(lungs, 3);
            if (player.tickCount % interval == 0) {
                player.setAirSupply(Math.min(player.getMaxAirSupply(), player.getAirSupply() + 1));
            }
        }

        // Everything above has already run by this point, so a missing speed attribute only skips
        // trailblazer. Moving this check earlier would also skip the other effects.
        if (speed == null) {
            return;
        }
        final ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        final int level = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(TRAILBLAZER)
                .map(entry -> EnchantmentHelper.getItemEnchantmentLevel(entry, boots)).orElse(0);
        // Level 1 gives +0.02, level 2 gives +0.04, and level 3 or more gives +0.06. It only
        // applies while sprinting on the ground and out of water.
        final double amount = level > 0 && player.isSprinting() && player.onGround() && !player.isInWater()
                ? Math.min(0.06D, 0.02D * level)
                : 0.0D;
        final AttributeModifier current = speed.getModifier(SPEED_MODIFIER);
        if (amount <= 0.0D) {
            if (current != null) {
                speed.removeModifier(SPEED_MODIFIER);
            }
            return;
        }
        // The modifier is rebuilt only when it is absent or its amount differs by more than 1e-6,
        // for example after a level change, so a steady state writes nothing to the attribute.
        if (current == null || Math.abs(current.amount() - amount) > 0.000001D) {
            speed.removeModifier(SPEED_MODIFIER);
            speed.addOrUpdateTransientModifier(new AttributeModifier(
                    SPEED_MODIFIER, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Keeps the surefooted modifier in step with the wanted amount, using the same rule as
     * trailblazer: remove it at zero, rebuild it when missing or changed, otherwise leave it
     * alone.
     */
    private static void applySurefooted(final AttributeInstance speed, final double amount) {
        final AttributeModifier current = speed.getModifier(SUREFOOTED_SPEED);
        if (amount <= 0.0D) {
            if (current != null) {
                speed.removeModifier(SUREFOOTED_SPEED);
            }
            return;
        }
        if (current == null || Math.abs(current.amount() - amount) > 0.000001D) {
            speed.removeModifier(SUREFOOTED_SPEED);
            speed.addOrUpdateTransientModifier(new AttributeModifier(
                    SUREFOOTED_SPEED, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }
}
