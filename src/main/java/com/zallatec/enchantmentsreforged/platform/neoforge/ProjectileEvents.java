/*
 * Changes the behaviour of arrows shot by players, including thrown tridents, based on
 * enchantments on the arrow's recorded weapon. joined records a Longshot arrow's spawn point.
 * impact first tries Ricochet, which cancels the hit and redirects the arrow; otherwise it
 * rescales base damage from Hunter's Mark hits and travel distance, applies Frostshot, Pinning and
 * Undertow, and may queue a Salvage refund that finishTick hands out once the arrow is gone.
 * Per-arrow state is keyed by UUID, dropped when the entity leaves its level and cleared when the
 * server stops.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import com.zallatec.enchantmentsreforged.config.ServerConfig;
import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "enchantmentsreforged")
public final class ProjectileEvents {

    /**
     * Spawn positions of Longshot arrows; an entry is removed at the first impact of any kind or
     * at a ricochet, so distance is measured only up to that point.
     */
    private static final Map<UUID, Vec3> START = new ConcurrentHashMap<>();
    /**
     * Arrows that already ricocheted, so each arrow redirects at most once.
     */
    private static final Set<UUID> RICOCHET_USED = ConcurrentHashMap.newKeySet();
    /**
     * This keeps each arrow's base damage from before its first hit, so a piercing arrow's later
     * hits are scored from it and not from an already raised one.
     */
    private static final Map<UUID, Double> BASE_DAMAGE = new ConcurrentHashMap<>();
    /**
     * Most entities gathered by one ricochet search.
     */
    private static final int RICOCHET_QUERY_CAP = 128;
    /**
     * Of those, only the nearest this many are tested for line of sight.
     */
    private static final int RICOCHET_CANDIDATE_CAP = 32;
    /**
     * A refund waiting until its arrow has left the world.
     */
    private record PendingSalvage(
            AbstractArrow arrow,
            ServerPlayer shooter,
            ItemStack item
    ) {
    }
    private static final ConcurrentLinkedQueue<PendingSalvage> PENDING_SALVAGE = new ConcurrentLinkedQueue<>();

    private ProjectileEvents() {
    }

    /**
     * A null or empty weapon stack or a disabled definition gives level 0.
     */
    private static int level(ServerPlayer player, ItemStack stack, Definition id) {
        if (stack == null || stack.isEmpty() || !ServerConfig.enabled(id)) {
            return 0;
        }
        HolderLookup.RegistryLookup<Enchantment> lookup = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", id.id()));
        return lookup.get(key).map(holder -> stack.getEnchantmentLevel(holder)).orElse(0);
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Skips client-side spawns and arrows not owned by a server player; only arrows from a
        // Longshot weapon get a start position.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof AbstractArrow arrow) || !(arrow.getOwner() instanceof ServerPlayer shooter)) {
            return;
        }
        if (level(shooter, arrow.getWeaponItem(), Definition.LONGSHOT) > 0) {
            START.put(arrow.getUUID(), arrow.position());
        }
    }

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow) || !(arrow.getOwner() instanceof ServerPlayer shooter)) {
            return;
        }
        ItemStack weapon = arrow.getWeaponItem();
        // Only hits on a living entity other than the shooter are processed; block hits fall
        // through to the START removal.
        if (event.getRayTraceResult() instanceof EntityHitResult hitResult && hitResult.getEntity() instanceof LivingEntity target && target != shooter) {
            if (target instanceof Player && !ServerConfig.pvp()) return;
            // A successful ricochet has already cancelled this impact, so no damage change or
            // effects are applied.
            if (ricochet(event, arrow, shooter, target, weapon)) return;
            long now = shooter.level().getGameTime();
            int hunter = level(shooter, weapon, Definition.HUNTERS_MARK);
            // Hunter's Mark hits are counted only when the weapon has it; otherwise 0 is passed
            // on.
            int hits = hunter > 0 ? CombatEvents.state(shooter).hit("hunters_mark", target.getUUID(), now, 100, 4) : 0;
            int longshot = level(shooter, weapon, Definition.LONGSHOT);
            Vec3 start = START.get(arrow.getUUID());
            // With no recorded start, for example after a ricochet or when the weapon lacks
            // Longshot, NaN is passed as the distance.
            double distance = start == null ? Double.NaN : start.distanceTo(arrow.position());
            double base = BASE_DAMAGE.computeIfAbsent(arrow.getUUID(), id -> arrow.getBaseDamage());
            arrow.setBaseDamage(Rules.projectileDamage(base, hits, hunter, ServerConfig.strength(),
                    distance, longshot, ServerConfig.strength()));

            int frostshot = level(shooter, weapon, Definition.FROSTSHOT);
            if (frostshot > 0) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + 10 * frostshot, 0), shooter);
                target.setTicksFrozen(Math.min(140, target.getTicksFrozen() + 20 * frostshot));
                shooter.serverLevel().sendParticles(ParticleTypes.SNOWFLAKE, target.getX(), target.getY() + target.getBbHeight() * 0.5, target.getZ(), 6, 0.35, 0.35, 0.35, 0.02);
            }

            int pinning = level(shooter, weapon, Definition.PINNING);
            // Pinning needs a speed of at least 2.8 blocks per tick, and its cooldown starts only
            // if the slowness was actually applied.
            if (pinning > 0 && arrow.getDeltaMovement().length() >= 2.8
                    && target.isAlive() && !target.isInvulnerable()) {
                MobEffectInstance slow = new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 25 + 10 * pinning, 1);
                TemporaryState state = CombatEvents.state(shooter);
                if (state.ready("pinning", now) && target.addEffect(slow, shooter)) {
                    state.take("pinning", now, ServerConfig.cooldown());
                }
            }

            // Undertow is read only for tridents and acts only on targets in water or rain.
            int undertow = arrow instanceof ThrownTrident ? level(shooter, weapon, Definition.UNDERTOW) : 0;
            if (undertow > 0 && target.isInWaterOrRain()) {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + 10 * undertow, 0), shooter);
            }

            ItemStack salvaged = salvage(shooter, arrow, weapon);
            if (!salvaged.isEmpty()) {
                // Pickup is set to allowed once a refund is queued.
                arrow.pickup = AbstractArrow.Pickup.ALLOWED;
                PENDING_SALVAGE.add(new PendingSalvage(arrow, shooter, salvaged));
            }
        }
        START.remove(arrow.getUUID());
    }

    /**
     * Returns a copy of the arrow's pickup stack, or EMPTY when the weapon lacks Salvage, the
     * shooter is in creative, the arrow is creative-only or piercing, the weapon has Infinity, the
     * pickup is not a single item, or the random roll is not below the chance.
     */
    private static ItemStack salvage(ServerPlayer shooter, AbstractArrow arrow, ItemStack weapon) {
        int level = level(shooter, weapon, Definition.SALVAGE);
        if (level == 0 || shooter.isCreative() || arrow.pickup == AbstractArrow.Pickup.CREATIVE_ONLY
                || arrow.getPierceLevel() > 0) {
            return ItemStack.EMPTY;
        }
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace("infinity"));
        int infinity = shooter.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key)
                .map(holder -> weapon.getEnchantmentLevel(holder)).orElse(0);
        ItemStack pickup = arrow.getPickupItemStackOrigin();
        double chance = Rules.activationChance(level, 0.2, ServerConfig.chance(), 0.12, ServerConfig.strength(), 0.8);
        if (infinity > 0 || pickup.isEmpty() || pickup.getCount() != 1 || shooter.getRandom().nextFloat() >= chance) {
            return ItemStack.EMPTY;
        }
        return pickup.copy();
    }

    @SubscribeEvent
    public static void finishTick(ServerTickEvent.Post event) {
        for (int i = 0; i < 128; i++) {
            PendingSalvage pending = PENDING_SALVAGE.poll();
            if (pending == null) break;
            // Only once the arrow is removed and the shooter is alive is the item added to the
            // inventory; if that fails it drops at the arrow's last position with the default
            // pickup delay.
            if (pending.arrow().isRemoved() && pending.shooter().isAlive() && !pending.shooter().getInventory().add(pending.item().copy())) {
                AbstractArrow arrow = pending.arrow();
                ItemEntity drop = new ItemEntity(arrow.level(), arrow.getX(), arrow.getY(), arrow.getZ(), pending.item().copy());
                drop.setDefaultPickUpDelay();
                arrow.level().addFreshEntity(drop);
            }
        }
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        PENDING_SALVAGE.clear();
        START.clear();
        RICOCHET_USED.clear();
        BASE_DAMAGE.clear();
    }

    /**
     * The search radius is 4 plus the level, capped by the config; level 2 gives 6. Candidates
     * come from the arrow's box grown by that radius, then are filtered by true distance, and the
     * nearest one the shooter can see becomes the new target.
     */
    private static boolean ricochet(ProjectileImpactEvent event, AbstractArrow arrow, ServerPlayer shooter, LivingEntity hit, ItemStack weapon) {
        int level = level(shooter, weapon, Definition.RICOCHET);
        if (level == 0 || RICOCHET_USED.contains(arrow.getUUID())
                || shooter.getRandom().nextFloat() >= Rules.activationChance(level, 0.12, ServerConfig.chance(), 0.12, ServerConfig.strength(), 0.6)) {
            return false;
        }
        double radius = Math.min(ServerConfig.searchRadius(), 4 + level);
        double radiusSqr = radius * radius;
        ArrayList<LivingEntity> nearby = new ArrayList<>(RICOCHET_QUERY_CAP);
        shooter.serverLevel().getEntities(EntityTypeTest.forClass(LivingEntity.class), arrow.getBoundingBox().inflate(radius),
                entity -> entity != hit && entity != shooter && entity.isAlive() && !entity.isInvulnerable()
                        && (!(entity instanceof Player) || ServerConfig.pvp()) && entity.distanceToSqr(arrow) < radiusSqr,
                nearby, RICOCHET_QUERY_CAP);
        Comparator<LivingEntity> byDistance = Comparator.comparingDouble(entity -> entity.distanceToSqr(arrow));
        LivingEntity target = null;
        for (LivingEntity candidate : Rules.nearest(nearby, byDistance, RICOCHET_CANDIDATE_CAP)) {
            if (shooter.hasLineOfSight(candidate)) {
                target = candidate;
                break;
            }
        }
        if (target == null) return false;
        Vec3 direction = target.getBoundingBox().getCenter().subtract(arrow.position()).normalize();
        double speed = Math.max(1.0, arrow.getDeltaMovement().length());
        // Moving 0.6 blocks toward the new target carries the arrow off the entity it just hit;
        // the speed is kept at 1.0 or more.
        arrow.setPos(arrow.position().add(direction.scale(0.6)));
        arrow.setDeltaMovement(direction.scale(speed));
        // Marks the new motion to be sent to clients.
        arrow.hurtMarked = true;
        shooter.serverLevel().sendParticles(ParticleTypes.CRIT, arrow.getX(), arrow.getY(), arrow.getZ(), 4, 0.12, 0.12, 0.12, 0.03);
        RICOCHET_USED.add(arrow.getUUID());
        // Removing the start position means the later hit gets no Longshot bonus.
        START.remove(arrow.getUUID());
        // Cancelling means the first entity takes no damage from this impact.
        event.setCanceled(true);
        return true;
    }

    /**
     * Runs for every entity leaving a level and drops its entries from all three per-arrow maps.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) { START.remove(event.getEntity().getUUID()); RICOCHET_USED.remove(event.getEntity().getUUID()); BASE_DAMAGE.remove(event.getEntity().getUUID()); }
}
