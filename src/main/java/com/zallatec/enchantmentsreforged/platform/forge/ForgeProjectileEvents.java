/*
 * Tracks arrows fired by server players and applies the bow or crossbow's custom enchantments when
 * such an arrow hits a living entity. joined records each arrow's spawn position and a copy of the
 * firing weapon in PROJECTILES, and impact reads that record, falling back to the shooter's
 * main-hand stack when none exists. Ricochet is tried first; if it redirects the arrow, the hit is
 * cancelled and no other effect runs. Salvage rewards are queued and handed out at the end of a
 * later server tick, once the arrow is gone. The leave, logout and server-stop handlers clear the
 * shared maps, so entries do not outlive their entity, player or server.
 */
package com.zallatec.enchantmentsreforged.platform.forge;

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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForgeProjectileEvents {
    private static final int RICOCHET_QUERY_CAP = 32;
    private static final int RICOCHET_CANDIDATE_CAP = 16;
    /**
     * Keyed by arrow UUID; an entry is written on join and removed on a qualifying hit or when the
     * arrow leaves the level.
     */
    private static final Map<UUID,ProjectileData> PROJECTILES = new ConcurrentHashMap<>();
    /**
     * Per-shooter cooldown and hit-count state, created lazily on a player's first qualifying hit
     * and dropped on logout.
     */
    private static final Map<UUID,TemporaryState> STATES = new ConcurrentHashMap<>();
    /**
     * Arrow UUIDs that have already ricocheted, so each arrow redirects at most once.
     */
    private static final Set<UUID> RICOCHET_USED = ConcurrentHashMap.newKeySet();
    private static final ConcurrentLinkedQueue<PendingSalvage> PENDING_SALVAGE = new ConcurrentLinkedQueue<>();
    private ForgeProjectileEvents() {}
    private record ProjectileData(Vec3 start, ItemStack weapon) {}
    private record PendingSalvage(AbstractArrow arrow, ServerPlayer shooter, ItemStack item) {}
    private static int level(ServerPlayer player, ItemStack stack, Definition definition) {
        // Returns 0 when m_41619_ holds for the stack or the definition is switched off in the
        // server config; otherwise it returns the registered enchantment's level on the stack.
        return stack.m_41619_() || !ForgeServerConfig.enabled(definition) ? 0 : EnchantmentHelper.m_44843_(ForgeEnchantments.ALL.get(definition).get(), stack);
    }
    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Runs only on the server side and only for arrows whose owner is a ServerPlayer.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof AbstractArrow arrow && arrow.m_19749_() instanceof ServerPlayer shooter) {
            // The hand holding the bow or crossbow fired the arrow, so its stack is recorded.
            ItemStack weapon = (shooter.m_21205_().m_41720_() instanceof ProjectileWeaponItem ? shooter.m_21205_() : shooter.m_21206_()).m_41777_();
            if (level(shooter, weapon, Definition.LONGSHOT) > 0) PROJECTILES.put(arrow.m_20148_(), new ProjectileData(arrow.m_20182_(), weapon));
             else PROJECTILES.put(arrow.m_20148_(), new ProjectileData(arrow.m_20182_(), weapon));
        }
    }
    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        if (event.getProjectile() instanceof AbstractArrow arrow && arrow.m_19749_() instanceof ServerPlayer shooter
            && event.getRayTraceResult() instanceof EntityHitResult hit && hit.m_82443_() instanceof LivingEntity target && target!=shooter && (!(target instanceof Player) || ForgeServerConfig.pvp())) {
            ProjectileData data = PROJECTILES.get(arrow.m_20148_());
            ItemStack weapon = data == null ? shooter.m_21205_() : data.weapon();
            // A successful ricochet cancels the event and returns here, so the bonus damage,
            // frost, pinning and salvage below do not apply to that hit.
            if (ricochet(event, arrow, shooter, target, weapon)) return;
            long now = shooter.m_9236_().m_46467_();
            TemporaryState state = STATES.computeIfAbsent(shooter.m_20148_(), ignored -> new TemporaryState());
            int hunter = level(shooter, weapon, Definition.HUNTERS_MARK);
            // Hunter's Mark hits are counted per target through the shooter's TemporaryState;
            // without the enchantment the count stays 0.
            int hits = hunter > 0 ? state.hit("hunters_mark", target.m_20148_(), now, 100, 4) : 0;
            int longshot = level(shooter, weapon, Definition.LONGSHOT);
            Vec3 start = data == null ? null : data.start();
            // Without a recorded spawn position the distance is NaN, and that NaN is passed on to
            // Rules.projectileDamage.
            double distance = start == null ? Double.NaN : start.m_82554_(arrow.m_20182_());
            arrow.m_36781_(Rules.projectileDamage(arrow.m_36789_(), hits, hunter, ForgeServerConfig.strength(), distance, longshot, ForgeServerConfig.strength()));
            int frostshot = level(shooter, weapon, Definition.FROSTSHOT);
            // The f_19597_ effect lasts 30 + 10 per level ticks, so level 2 gives 50. The other
            // value rises by 20 per level and is capped at 140.
            if (frostshot > 0) { target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30 + 10 * frostshot, 0), shooter); target.m_146917_(Math.min(140, target.m_146888_() + 20 * frostshot)); }
            int pinning = level(shooter, weapon, Definition.PINNING);
            // Pinning needs an arrow moving with a speed of at least 2.8 and a target for which
            // the m_6084_ check holds.
            if (pinning > 0 && arrow.m_20184_().m_82553_() >= 2.8 && target.m_6084_() && !target.m_20147_()) {
                MobEffectInstance slow = new MobEffectInstance(MobEffects.f_19597_, 25 + 10 * pinning, 1);
                // The cooldown is taken only when the effect was actually applied, so a rejected
                // effect does not consume it.
                if (state.ready("pinning", now) && target.m_147207_(slow, shooter)) state.take("pinning", now, ForgeServerConfig.cooldown());
            }
            ItemStack salvaged = salvage(shooter, arrow, weapon);
            if (!salvaged.m_41619_()) {
                // Setting pickup to ALLOWED lets the arrow itself be collected as well as the
                // queued salvage item.
                arrow.f_36705_ = AbstractArrow.Pickup.ALLOWED;
                PENDING_SALVAGE.add(new PendingSalvage(arrow, shooter, salvaged));
            }
            // The record is removed after every qualifying hit that is not a ricochet.
            PROJECTILES.remove(arrow.m_20148_());
        }
    }

    private static ItemStack salvage(ServerPlayer shooter, AbstractArrow arrow, ItemStack weapon) {
        int level = level(shooter, weapon, Definition.SALVAGE);
        // Salvage stops early with no item when the level is 0, when m_7500_ holds for the
        // shooter, when the arrow is not exactly Arrow, or when m_36889_ is not -1. It also stops
        // when pickup is creative-only or when m_36796_ is positive. The exact-class check is what
        // allows the cast to Arrow.
        if (level == 0 || shooter.m_7500_() || arrow.getClass() != Arrow.class || ((Arrow) arrow).m_36889_() != -1 || arrow.f_36705_ == AbstractArrow.Pickup.CREATIVE_ONLY || arrow.m_36796_() > 0) return ItemStack.f_41583_;
        ResourceKey<Enchantment> infinityKey = ResourceKey.m_135785_(Registries.f_256762_, ResourceLocation.withDefaultNamespace("infinity"));
        // Infinity is looked up through the level's enchantment registry, and a bow carrying it
        // yields no salvage. A missing registry entry counts as level 0.
        int infinity = shooter.m_9236_().m_9598_().m_255025_(Registries.f_256762_).m_254902_(infinityKey)
            .map(holder -> EnchantmentHelper.m_44843_(holder.m_203334_(), weapon)).orElse(0);
        ItemStack item = new ItemStack(Items.f_42412_);
        double chance = Rules.activationChance(level, 0.20, ForgeServerConfig.chance(), 0.12, ForgeServerConfig.strength(), 0.80);
        // One random float per hit is compared against the activation chance; at or above the
        // chance nothing is returned.
        return infinity > 0 || item.m_41619_() || item.m_41613_() != 1 || shooter.m_217043_().m_188501_() >= chance ? ItemStack.f_41583_ : item.m_41777_();
    }

    private static boolean ricochet(ProjectileImpactEvent event, AbstractArrow arrow, ServerPlayer shooter, LivingEntity target, ItemStack weapon) {
        int level = level(shooter, weapon, Definition.RICOCHET);
        // Ricochet is skipped when the level is 0, when this arrow already ricocheted, or when the
        // random roll fails the activation chance.
        if (level == 0 || RICOCHET_USED.contains(arrow.m_20148_()) || shooter.m_217043_().m_188501_() >= Rules.activationChance(level, .12, ForgeServerConfig.chance(), .12, ForgeServerConfig.strength(), .60)) return false;
        // The search radius is 4 + level, limited by the configured radius; level 1 with the
        // default radius of 6 searches 5 blocks.
        double radius = Math.min(ForgeServerConfig.searchRadius(), 4 + level);
        ArrayList<LivingEntity> nearby = new ArrayList<>(RICOCHET_QUERY_CAP);
        ((ServerLevel) shooter.m_9236_()).m_260826_(EntityTypeTest.m_156916_(LivingEntity.class), arrow.m_20191_().m_82400_(radius),
            e -> e != target && e != shooter && e.m_6084_() && !e.m_20147_() && (!(e instanceof Player) || ForgeServerConfig.pvp())
                 && e.m_20280_(arrow) < radius * radius, nearby, RICOCHET_QUERY_CAP);
        LivingEntity next = null;
        // Only the 16 nearest candidates are tested, nearest first, and the first one that passes
        // shooter.m_142582_ becomes the new target.
        for (LivingEntity candidate : Rules.nearest(nearby, Comparator.comparingDouble(e -> e.m_20280_(arrow)), RICOCHET_CANDIDATE_CAP)) {
            if (shooter.m_142582_(candidate)) { next = candidate; break; }
        }
        if (next == null) return false;
        Vec3 direction = next.m_20191_().m_82399_().m_82546_(arrow.m_20182_()).m_82541_();
        double speed = Math.max(1.0, arrow.m_20184_().m_82553_());
        // The arrow is nudged 0.6 blocks toward the new target and keeps its speed, with a floor
        // of 1.0, so a slow arrow still travels.
        arrow.m_146884_(arrow.m_20182_().m_82549_(direction.m_82490_(0.6)));
        arrow.m_20256_(direction.m_82490_(speed));
        arrow.f_19864_=true; ((ServerLevel) shooter.m_9236_()).m_8767_(ParticleTypes.f_123797_, arrow.m_20185_(), arrow.m_20186_(), arrow.m_20189_(), 4, .12, .12, .12, .03);
        // Cancelling the event stops the original hit from applying.
        RICOCHET_USED.add(arrow.m_20148_()); event.setCanceled(true); return true;
    }

    // Salvaged arrows are handed out once the arrow has been removed from the world
    @SubscribeEvent
    public static void finishTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and handles at most 128 queued entries per tick; the rest
        // wait for the next tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (int i=0; i<128; i++) {
            PendingSalvage pending = PENDING_SALVAGE.poll();
            if (pending == null) break;
            // Each entry is polled once. If its arrow test or shooter test fails, the entry is
            // discarded and not re-queued.
            if (pending.arrow.m_213877_() && pending.shooter.m_6084_()) {
                ItemStack toReturn = pending.item.m_41777_();
                // If the item cannot be added to the shooter's inventory, it is dropped as an item
                // entity at the arrow's last position.
                if (!pending.shooter.m_150109_().m_36054_(toReturn)) {
                    ItemEntity drop = new ItemEntity(pending.arrow.m_9236_(), pending.arrow.m_20185_(), pending.arrow.m_20186_(), pending.arrow.m_20189_(), pending.item.m_41777_());
                    drop.m_32060_(); pending.arrow.m_9236_().m_7967_(drop);
                }
            }
        }
    }
    /**
     * Removes both per-arrow records whenever any entity leaves a level, since UUIDs that are not
     * arrows simply miss.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent event) { UUID id = event.getEntity().m_20148_(); PROJECTILES.remove(id); RICOCHET_USED.remove(id); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { STATES.remove(event.getEntity().m_20148_()); }
    /**
     * Clears all shared static state so nothing carries over into a new server session in the same
     * JVM.
     */
    @SubscribeEvent public static void serverStopped(ServerStoppedEvent event) { PROJECTILES.clear(); STATES.clear(); RICOCHET_USED.clear(); PENDING_SALVAGE.clear(); }
}
