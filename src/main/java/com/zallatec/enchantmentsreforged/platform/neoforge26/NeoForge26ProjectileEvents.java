/*
 * Changes arrows fired by server players, using enchantments read from the arrow's weapon item.
 * joined records the spawn position of Longshot arrows. impact first tries a one-time ricochet; if
 * that redirects the arrow it cancels the hit and returns. Otherwise it rescales the arrow's base
 * damage from the Hunter's Mark counter and the flight distance, then applies frostshot and
 * pinning and may return the arrow. The static maps are keyed by arrow or shooter UUID and are
 * cleared on leave and on server stop.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge26;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.mixin.neoforge26.NeoForge26AbstractArrowAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class NeoForge26ProjectileEvents {
    private static final Map<UUID, Vec3> START = new ConcurrentHashMap<>();
    private static final Map<UUID, TemporaryState> MARKS = new ConcurrentHashMap<>();
    private static final Set<UUID> RICOCHET_USED = ConcurrentHashMap.newKeySet();
    /**
     * Keeps each arrow's base damage from before its first hit, so a piercing arrow's later hits
     * are scored from it and not from an already raised one.
     */
    private static final Map<UUID, Double> BASE_DAMAGE = new ConcurrentHashMap<>();
    /**
     * The maximum number of ricochet candidates passed to Rules.nearest, which limits how many
     * line-of-sight checks one ricochet can cost.
     */
    private static final int CANDIDATE_CAP = 32;

    private NeoForge26ProjectileEvents() {}

    private static ResourceKey<Enchantment> key(String id) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", id));
    }

    private static int level(ServerPlayer player, ItemStack weapon, String id) {
        // An empty weapon item reads as level 0 without touching the registry.
        if (weapon.isEmpty()) return 0;
        return player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key(id))
                .map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, weapon)).orElse(0);
    }

    private static boolean canHit(ServerPlayer shooter, LivingEntity target) {
        // Any living target except the shooter qualifies, and players only when the PvP option is
        // on; this filter applies to direct hits and ricochet candidates alike.
        return target != shooter && (!(target instanceof Player) || NeoForge26VampirismConfig.PVP.get());
    }

    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Arrow arrow)
                || !(arrow.getOwner() instanceof ServerPlayer shooter)) return;
        // Only arrows from a Longshot weapon get a start position, so all other arrows score their
        // distance as NaN in impact.
        if (level(shooter, arrow.getWeaponItem(), "longshot") > 0) START.put(arrow.getUUID(), arrow.position());
    }

    public static void impact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof Arrow arrow) || arrow.level().isClientSide()
                || !(arrow.getOwner() instanceof ServerPlayer shooter)
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.getEntity() instanceof LivingEntity target) || !canHit(shooter, target)) return;

        ItemStack weapon = arrow.getWeaponItem();
        // A ricochet cancels this hit, so no damage bonus or effect is applied to the first
        // target.
        if (ricochet(event, arrow, shooter, target, weapon)) return;

        long now = shooter.level().getGameTime();
        TemporaryState state = MARKS.computeIfAbsent(shooter.getUUID(), ignored -> new TemporaryState());
        int huntersMark = level(shooter, weapon, "hunters_mark");
        // Hunter's Mark counts hits per target by game time, using the values 100 and 4; without
        // the enchantment the count is 0.
        int hits = huntersMark > 0 ? state.hit("hunters_mark", target.getUUID(), now, 100, 4) : 0;
        int longshot = level(shooter, weapon, "longshot");
        Vec3 start = START.get(arrow.getUUID());
        // NaN marks an unknown distance: either the arrow had no Longshot start, or the entry was
        // removed after a ricochet or an earlier hit.
        double distance = start == null ? Double.NaN : start.distanceTo(arrow.position());
        double base = BASE_DAMAGE.computeIfAbsent(arrow.getUUID(), ignored -> ((NeoForge26AbstractArrowAccessor) arrow).enchantmentsreforged$getBaseDamage());
        // The same STRENGTH value is passed twice, once for each of the two bonuses.
        arrow.setBaseDamage(Rules.projectileDamage(base,
                hits, huntersMark, NeoForge26VampirismConfig.STRENGTH.get(), distance, longshot, NeoForge26VampirismConfig.STRENGTH.get()));

        int frostshot = level(shooter, weapon, "frostshot");
        if (frostshot > 0) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + 15 * frostshot, 0), shooter);
            target.setTicksFrozen(Math.min(140, target.getTicksFrozen() + 20 * frostshot));
        }
        int pinning = level(shooter, weapon, "pinning");
        double chance = Rules.activationChance(pinning, 0.12, NeoForge26VampirismConfig.CHANCE.get(), 0.12, NeoForge26VampirismConfig.STRENGTH.get(), 0.70);
        // Pinning needs a speed of at least 2.8 blocks per tick and a living, vulnerable target,
        // then gives Slowness II (amplifier 1).
        if (pinning > 0 && arrow.getDeltaMovement().length() >= 2.8 && target.isAlive()
                && !target.isInvulnerable() && shooter.getRandom().nextFloat() < chance) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + 15 * pinning, 1), shooter);
        }
        // The arrow is used up on the hit, so a salvaged one goes back to the shooter's inventory.
        if (salvage(shooter, arrow, weapon)) shooter.getInventory().add(arrow.getPickupItemStackOrigin().copy());
        // Removed after every hit, so a piercing arrow's later hits have no distance.
        START.remove(arrow.getUUID());
    }

    private static boolean salvage(ServerPlayer shooter, Arrow arrow, ItemStack weapon) {
        int salvage = level(shooter, weapon, "salvage");
        Optional<Holder.Reference<Enchantment>> infinity = shooter.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(Enchantments.INFINITY);
        int infinityLevel = infinity.map(holder -> EnchantmentHelper.getItemEnchantmentLevel(holder, weapon)).orElse(0);
        // Salvage applies only to plain arrows without piercing, not from an Infinity weapon and
        // not in creative mode. The chance is 8% per level, capped at 35%: level 4 gives 32%, and
        // level 5 is capped at 35%.
        return salvage > 0 && arrow.getPickupItemStackOrigin().is(Items.ARROW) && arrow.getPierceLevel() == 0
                && infinityLevel == 0 && !shooter.isCreative() && shooter.getRandom().nextFloat() < Math.min(0.35, 0.08 * salvage);
    }

    private static boolean ricochet(ProjectileImpactEvent event, Arrow arrow, ServerPlayer shooter, LivingEntity hit, ItemStack weapon) {
        int level = level(shooter, weapon, "ricochet");
        // A recorded UUID limits each arrow to one ricochet.
        if (level == 0 || RICOCHET_USED.contains(arrow.getUUID())) return false;
        if (shooter.getRandom().nextFloat() >= Rules.activationChance(level, 0.12, NeoForge26VampirismConfig.CHANCE.get(), 0.12, NeoForge26VampirismConfig.STRENGTH.get(), 0.65)) return false;

        // The radius is 4 + level, so level 2 searches 6 blocks; the box is inflated, and the
        // squared-distance test trims it to a sphere.
        double radius = 4 + level;
        ArrayList<LivingEntity> nearby = new ArrayList<>(arrow.level().getEntitiesOfClass(LivingEntity.class, arrow.getBoundingBox().inflate(radius),
                candidate -> candidate != hit && canHit(shooter, candidate) && candidate.isAlive()
                        && !candidate.isInvulnerable() && candidate.distanceToSqr(arrow) < radius * radius));
        Comparator<LivingEntity> byDistance = Comparator.comparingDouble(candidate -> candidate.distanceToSqr(arrow));
        LivingEntity target = null;
        for (LivingEntity candidate : Rules.nearest(nearby, byDistance, CANDIDATE_CAP)) {
            // Line of sight is checked from the shooter, not from the arrow, and the first visible
            // candidate in Rules.nearest's order is chosen.
            if (shooter.hasLineOfSight(candidate)) {
                target = candidate;
                break;
            }
        }
        if (target == null) return false;
        Vec3 direction = target.getBoundingBox().getCenter().subtract(arrow.position()).normalize();
        // The arrow is moved 0.6 blocks toward the new target, then sent at its current speed or
        // 1.0, whichever is higher.
        arrow.setPos(arrow.position().add(direction.scale(0.6)));
        arrow.setDeltaMovement(direction.scale(Math.max(1.0, arrow.getDeltaMovement().length())));
        RICOCHET_USED.add(arrow.getUUID());
        START.remove(arrow.getUUID());
        // Cancelling the impact stops the arrow from hitting the first target, and true tells
        // impact to skip its bonuses.
        event.setCanceled(true);
        return true;
    }

    public static void left(EntityLeaveLevelEvent event) {
        // START, RICOCHET_USED and BASE_DAMAGE are keyed by arrow while MARKS is keyed by shooter,
        // so a single UUID clears whichever one left.
        UUID id = event.getEntity().getUUID();
        START.remove(id);
        RICOCHET_USED.remove(id);
        BASE_DAMAGE.remove(id);
        MARKS.remove(id);
    }

    public static void serverStopped(ServerStoppedEvent ignored) {
        START.clear();
        RICOCHET_USED.clear();
        BASE_DAMAGE.clear();
        MARKS.clear();
    }
}
