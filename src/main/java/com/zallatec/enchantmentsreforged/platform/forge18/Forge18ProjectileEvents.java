/*
 * Tracks arrows fired by server players and applies bow and crossbow enchantments when they hit
 * living targets. joined records each arrow's starting point and a copy of the firing weapon under
 * the arrow's id. impact first tries a ricochet, which redirects the arrow and cancels the hit;
 * otherwise it adjusts damage, applies frost and pinning effects and may queue a salvaged arrow.
 * finishTick hands out queued arrows at the end of the server tick. The leave, logout and
 * server-stop handlers drop the maps' entries so per-arrow and per-shooter state doesn't outlive
 * its entity or the server.
 */
package com.zallatec.enchantmentsreforged.platform.forge18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge18ProjectileEvents {
    private static final int RICOCHET_QUERY_CAP = 32;
    /**
     * How many of the nearest candidates are checked, in distance order, for a ricochet target.
     */
    private static final int RICOCHET_CANDIDATE_CAP = 16;
    /**
     * Start point and weapon per arrow id, removed after a non-ricochet hit or when the arrow
     * leaves the world.
     */
    private static final Map<UUID, ProjectileData> PROJECTILES = new ConcurrentHashMap<>();
    /**
     * Per-shooter hit counts and cooldowns, shared by all of that shooter's arrows and dropped on
     * logout.
     */
    private static final Map<UUID, TemporaryState> STATES = new ConcurrentHashMap<>();
    /**
     * Arrow ids that have already ricocheted; each arrow bounces at most once.
     */
    private static final Set<UUID> RICOCHET_USED = ConcurrentHashMap.newKeySet();
    // Salvaged arrows are handed out at the end of the server tick, once the arrow is gone.
    private static final ConcurrentLinkedQueue<PendingSalvage> PENDING_SALVAGE = new ConcurrentLinkedQueue<>();

    private Forge18ProjectileEvents() {}

    private record ProjectileData(Vec3 start, ItemStack weapon) {}

    private record PendingSalvage(AbstractArrow arrow, ServerPlayer shooter, ItemStack item) {}

    private static int level(ServerPlayer player, ItemStack stack, Definition definition) {
        // An empty stack or a disabled enchantment counts as level 0.
        if (stack.m_41619_() || !Forge18ServerConfig.enabled(definition)) return 0;
        return EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(definition).get(), stack);
    }

    @SubscribeEvent
    public static void joined(EntityJoinWorldEvent event) {
        if (event.getWorld().f_46443_ || !(event.getEntity() instanceof AbstractArrow arrow)
                || !(arrow.m_37282_() instanceof ServerPlayer shooter)) return;
        // A copy, so later changes to the held stack leave the recorded enchantments unchanged. It
        // comes from the hand holding the bow or crossbow that fired the arrow.
        ItemStack weapon = (shooter.m_21205_().m_41720_() instanceof ProjectileWeaponItem ? shooter.m_21205_() : shooter.m_21206_()).m_41777_();
        if (level(shooter, weapon, Definition.LONGSHOT) > 0) {
            PROJECTILES.put(arrow.m_142081_(), new ProjectileData(arrow.m_20182_(), weapon));
        } else {
            PROJECTILES.put(arrow.m_142081_(), new ProjectileData(arrow.m_20182_(), weapon));
        }
    }

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        // Only arrows owned by a server player that strike a living entity other than the shooter
        // are handled; players count only when pvp is enabled.
        if (!(event.getProjectile() instanceof AbstractArrow arrow)
                || !(arrow.m_37282_() instanceof ServerPlayer shooter)
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)
                || !(hit.m_82443_() instanceof LivingEntity target)
                || target == shooter || target instanceof Player && !Forge18ServerConfig.pvp()) return;
        ProjectileData data = PROJECTILES.get(arrow.m_142081_());
        // Without a record, the shooter's current main-hand stack stands in for the weapon, and
        // the distance below becomes NaN.
        ItemStack weapon = data == null ? shooter.m_21205_() : data.weapon;
        // After a ricochet the record is kept, so the arrow's next hit still uses its first start
        // point and weapon.
        if (ricochet(event, arrow, shooter, target, weapon)) return;
        long now = shooter.f_19853_.m_46467_();
        TemporaryState state = STATES.computeIfAbsent(shooter.m_142081_(), ignored -> new TemporaryState());
        int hunter = level(shooter, weapon, Definition.HUNTERS_MARK);
        // The hit count is kept per target id in the shooter's TemporaryState, so it carries
        // across arrows.
        int hits = hunter > 0 ? state.hit("hunters_mark", target.m_142081_(), now, 100, 4) : 0;
        int longshot = level(shooter, weapon, Definition.LONGSHOT);
        Vec3 start = data == null ? null : data.start;
        double distance = start == null ? Double.NaN : start.m_82554_(arrow.m_20182_());
        arrow.m_36781_(Rules.projectileDamage(arrow.m_36789_(), hits, hunter, Forge18ServerConfig.strength(),
                distance, longshot, Forge18ServerConfig.strength()));

        int frostshot = level(shooter, weapon, Definition.FROSTSHOT);
        if (frostshot > 0) {
            // Level 2 gives a level-0 slowness of 50 ticks. The counter that Frostguard lowers in
            // the movement handler is raised by 20 per level, capped at 140.
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30 + 10 * frostshot, 0), shooter);
            target.m_146917_(Math.min(140, target.m_146888_() + 20 * frostshot));
        }
        int pinning = level(shooter, weapon, Definition.PINNING);
        // Pinning needs an arrow speed of at least 2.8, and the cooldown is shared by all of the
        // shooter's targets.
        if (pinning > 0 && arrow.m_20184_().m_82553_() >= 2.8 && target.m_6084_() && !target.m_20147_()) {
            MobEffectInstance slow = new MobEffectInstance(MobEffects.f_19597_, 25 + 10 * pinning, 1);
            // The cooldown starts only if the effect was actually applied, so a rejected effect
            // doesn't use it up.
            if (state.ready("pinning", now) && target.m_147207_(slow, shooter))
                state.take("pinning", now, Forge18ServerConfig.cooldown());
        }
        ItemStack salvaged = salvage(shooter, arrow, weapon);
        if (!salvaged.m_41619_()) {
            // The arrow is made pickable as well as queued for the shooter.
            arrow.f_36705_ = AbstractArrow.Pickup.ALLOWED;
            PENDING_SALVAGE.add(new PendingSalvage(arrow, shooter, salvaged));
        }
        PROJECTILES.remove(arrow.m_142081_());
    }

    private static ItemStack salvage(ServerPlayer shooter, AbstractArrow arrow, ItemStack weapon) {
        int level = level(shooter, weapon, Definition.SALVAGE);
        // Only an exact Arrow, not a subclass, passing every listed check can be salvaged;
        // anything else returns the empty stack.
        if (level == 0 || shooter.m_7500_() || arrow.getClass() != Arrow.class || ((Arrow) arrow).m_36889_() != -1
                || arrow.f_36705_ == AbstractArrow.Pickup.CREATIVE_ONLY || arrow.m_36796_() > 0) return ItemStack.f_41583_;
        int infinity = EnchantmentHelper.m_44843_(Enchantments.f_44952_, weapon);
        ItemStack pickup = new ItemStack(Items.f_42412_);
        double chance = Rules.activationChance(level, 0.2, Forge18ServerConfig.chance(), 0.12,
                Forge18ServerConfig.strength(), 0.8);
        // A weapon with Infinity never salvages; otherwise a float below the chance from
        // Rules.activationChance yields one arrow.
        return infinity > 0 || pickup.m_41619_() || pickup.m_41613_() != 1
                || shooter.m_21187_().nextFloat() >= chance ? ItemStack.f_41583_ : pickup.m_41777_();
    }

    private static boolean ricochet(ProjectileImpactEvent event, AbstractArrow arrow, ServerPlayer shooter,
                                    LivingEntity hit, ItemStack weapon) {
        int level = level(shooter, weapon, Definition.RICOCHET);
        // The chance roll happens only when the arrow has Ricochet and has not bounced yet.
        if (level == 0 || RICOCHET_USED.contains(arrow.m_142081_())
                || shooter.m_21187_().nextFloat() >= Rules.activationChance(level, 0.12, Forge18ServerConfig.chance(),
                0.12, Forge18ServerConfig.strength(), 0.6)) return false;
        double radius = Math.min(Forge18ServerConfig.searchRadius(), 4 + level);
        // The box query is trimmed by the squared-distance test to a sphere of the radius, which
        // is 4 + level unless the configured search radius is smaller.
        List<LivingEntity> nearby = ((ServerLevel) shooter.f_19853_).m_6443_(LivingEntity.class,
                arrow.m_142469_().m_82400_(radius), entity -> entity != hit && entity != shooter && entity.m_6084_()
                        && !entity.m_20147_() && (!(entity instanceof Player) || Forge18ServerConfig.pvp())
                        && entity.m_20280_(arrow) < radius * radius);
        LivingEntity next = null;
        for (LivingEntity candidate : Rules.nearest(nearby, Comparator.comparingDouble(entity -> entity.m_20280_(arrow)),
                RICOCHET_CANDIDATE_CAP)) {
            // The nearest candidate that passes the check against the shooter wins; if none of the
            // nearest 16 does, there is no ricochet.
            if (shooter.m_142582_(candidate)) {
                next = candidate;
                break;
            }
        }
        if (next == null) return false;
        Vec3 direction = next.m_142469_().m_82399_().m_82546_(arrow.m_20182_()).m_82541_();
        // The new speed keeps the arrow's current speed but never drops below 1.0.
        double speed = Math.max(1.0, arrow.m_20184_().m_82553_());
        // The arrow is first moved 0.6 blocks along the new heading, then given its new velocity.
        arrow.m_146884_(arrow.m_20182_().m_82549_(direction.m_82490_(0.6)));
        arrow.m_20256_(direction.m_82490_(speed));
        arrow.f_19864_ = true;
        ((ServerLevel) shooter.f_19853_).m_8767_(ParticleTypes.f_123797_, arrow.m_20185_(), arrow.m_20186_(),
                arrow.m_20189_(), 4, 0.12, 0.12, 0.12, 0.03);
        RICOCHET_USED.add(arrow.m_142081_());
        // Cancelling makes the hit on the first target do nothing, so no damage or effects apply
        // to it.
        event.setCanceled(true);
        return true;
    }

    @SubscribeEvent
    public static void finishTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // At most 128 entries are handled per tick; the rest wait in the queue for later ticks.
        for (int i = 0; i < 128; i++) {
            PendingSalvage pending = PENDING_SALVAGE.poll();
            if (pending == null) break;
            // A polled entry that fails these checks is discarded, not put back.
            if (!pending.arrow.m_146910_() || !pending.shooter.m_6084_()) continue;
            ItemStack item = pending.item.m_41777_();
            // When the inventory doesn't take the item, a fresh copy is dropped where the arrow
            // was.
            if (!pending.shooter.m_150109_().m_36054_(item)) {
                ItemEntity drop = new ItemEntity(pending.arrow.f_19853_, pending.arrow.m_20185_(),
                        pending.arrow.m_20186_(), pending.arrow.m_20189_(), pending.item.m_41777_());
                drop.m_32060_();
                pending.arrow.f_19853_.m_7967_(drop);
            }
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveWorldEvent event) {
        // Any entity's id is removed, which is harmless for non-arrows since they are never keyed
        // here.
        UUID id = event.getEntity().m_142081_();
        PROJECTILES.remove(id);
        RICOCHET_USED.remove(id);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_142081_());
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        PROJECTILES.clear();
        STATES.clear();
        RICOCHET_USED.clear();
        PENDING_SALVAGE.clear();
    }
}
