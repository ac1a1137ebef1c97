/*
 * Applies bow and crossbow enchantments to arrows shot by server players. When an arrow joins a
 * world, its launch position and a copy of the shooter's weapon are stored under the arrow's id.
 * When the arrow hits a living entity, that weapon is checked first for ricochet, which may
 * redirect the arrow and cancel the hit. Otherwise it drives the hunter's-mark and longshot
 * damage, frostshot and pinning slowness, and a salvage roll. Salvaged arrows are queued and
 * handed out at the end of the server tick. The maps are trimmed when entities leave, when players
 * log out and when the server stops.
 */
package com.zallatec.enchantmentsreforged.platform.forge16;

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

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.enchantment.Enchantments;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.entity.projectile.ArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.item.ShootableItem;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge16ProjectileEvents {
    /**
     * Launch data keyed by arrow id. An entry is added on join and dropped after a completed hit
     * or when the arrow leaves.
     */
    private static final Map<UUID, ProjectileData> PROJECTILES = new ConcurrentHashMap<>();
    /**
     * Cooldown and hit-count state keyed by shooter id, shared across all of that shooter's
     * arrows.
     */
    private static final Map<UUID, TemporaryState> STATES = new ConcurrentHashMap<>();
    /**
     * Ids of arrows that have already ricocheted, so each tracked arrow bounces at most once.
     */
    private static final Set<UUID> RICOCHET_USED = ConcurrentHashMap.newKeySet();
    /**
     * Salvage awards waiting to be handed out by finishTick.
     */
    private static final ConcurrentLinkedQueue<PendingSalvage> SALVAGE = new ConcurrentLinkedQueue<>();

    private Forge16ProjectileEvents() {
    }

    /**
     * An empty stack counts as level 0. Otherwise the definition is mapped to its registered
     * enchantment through Forge16Enchantments.ALL and looked up on the stack.
     */
    private static int level(ServerPlayerEntity p, ItemStack stack, Definition d) {
        if (stack.func_190926_b()) return 0;
        return EnchantmentHelper.func_77506_a(Forge16Enchantments.ALL.get(d).get(), stack);
    }

    @SubscribeEvent
    public static void joined(EntityJoinWorldEvent event) {
        if (event.getWorld().field_72995_K || !(event.getEntity() instanceof AbstractArrowEntity)) return;
        AbstractArrowEntity arrow = (AbstractArrowEntity) event.getEntity();
        // Only arrows whose owner is a server player are tracked.
        if (!(arrow.func_234616_v_() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity shooter = (ServerPlayerEntity) arrow.func_234616_v_();
        // The weapon is copied at launch, so later hits use the bow's enchantments as shot, even
        // if the held item changes. It comes from the hand holding the bow or crossbow.
        ItemStack weapon = shooter.func_184614_ca().func_77973_b() instanceof ShootableItem ? shooter.func_184614_ca() : shooter.func_184592_cb();
        PROJECTILES.put(arrow.func_110124_au(), new ProjectileData(arrow.func_213303_ch(),
                weapon.func_77946_l()));
    }

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        if (!(event.getEntity() instanceof AbstractArrowEntity)) return;
        AbstractArrowEntity arrow = (AbstractArrowEntity) event.getEntity();
        if (!(arrow.func_234616_v_() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity shooter = (ServerPlayerEntity) arrow.func_234616_v_();
        // Only entity hits on a living entity go further; block hits are ignored here.
        if (!(event.getRayTraceResult() instanceof EntityRayTraceResult)
                || !(((EntityRayTraceResult) event.getRayTraceResult()).func_216348_a() instanceof LivingEntity)) return;
        LivingEntity target = (LivingEntity) ((EntityRayTraceResult) event.getRayTraceResult()).func_216348_a();
        // Shooters never affect themselves, and they affect other players only when the server's
        // func_71219_W() check passes.
        if (target == shooter || (target instanceof PlayerEntity && !shooter.func_184102_h().func_71219_W())) return;
        ProjectileData data = PROJECTILES.get(arrow.func_110124_au());
        // With no stored data the shooter's currently held item is used, and the distance below
        // becomes NaN.
        ItemStack weapon = data == null ? shooter.func_184614_ca() : data.weapon;
        // A ricochet cancels this impact and skips everything below. The arrow stays tracked, so
        // its next hit still uses the launch data.
        if (Forge16ProjectileEvents.ricochet(event, arrow, shooter, target, weapon)) return;
        long now = shooter.field_70173_aa;
        TemporaryState state = STATES.computeIfAbsent(shooter.func_110124_au(), ignored -> new TemporaryState());
        int hunter = level(shooter, weapon, Definition.HUNTERS_MARK);
        // The hunter's-mark count comes from state.hit for this target, with the values 100 and 4
        // passed through. It stays 0 without the enchantment.
        int hits = hunter > 0 ? state.hit("hunters_mark", target.func_110124_au(), now, 100, 4) : 0;
        int longshot = level(shooter, weapon, Definition.LONGSHOT);
        // Distance from the launch point to the impact point feeds the longshot part of
        // Rules.projectileDamage.
        double distance = data == null ? Double.NaN : data.start.func_72438_d(arrow.func_213303_ch());
        arrow.func_70239_b(Rules.projectileDamage(arrow.func_70242_d(),
                hits,
                hunter,
                1.0,
                distance,
                longshot,
                1.0));
        int frostshot = level(shooter, weapon, Definition.FROSTSHOT);
        // The base slowness is 30 + 10 × level ticks, so level 2 gives 50. The target's frostguard
        // can change that through Forge16AdvancedEvents.frostguardSlowTicks.
        if (frostshot > 0)
            target.func_195064_c(new EffectInstance(Effects.field_76421_d,
                    Forge16AdvancedEvents.frostguardSlowTicks(target, 30 + (10 * frostshot)),
                    0));
        int pinning = level(shooter, weapon, Definition.PINNING);
        // Pinning needs an arrow speed of at least 2.8, a live target that passes func_190530_aW,
        // and a ready "pinning" cooldown. The effect lasts 25 + 10 × level ticks at amplifier 1,
        // so level 3 gives 55 ticks. The 100-tick cooldown is taken only if the effect was
        // actually applied.
        if (pinning > 0
                && arrow.func_213322_ci().func_72433_c() >= 2.8
                && target.func_70089_S()
                && !target.func_190530_aW()
                && state.ready("pinning", now)
                && target.func_195064_c(new EffectInstance(Effects.field_76421_d, 25 + (10 * pinning), 1))) state.take(
                "pinning",
                now,
                100);
        // On success the arrow's pickup status becomes ALLOWED, and the extra arrow is queued
        // rather than given right away.
        ItemStack salvage = Forge16ProjectileEvents.salvage(shooter, arrow, weapon);
        if (!salvage.func_190926_b()) {
            arrow.field_70251_a = AbstractArrowEntity.PickupStatus.ALLOWED;
            SALVAGE.add(new PendingSalvage(arrow, shooter, salvage));
        }
        PROJECTILES.remove(arrow.func_110124_au());
    }

    private static ItemStack salvage(ServerPlayerEntity shooter, AbstractArrowEntity arrow, ItemStack weapon) {
        int level = level(shooter, weapon, Definition.SALVAGE);
        // No salvage is given without the enchantment, when func_184812_l_() passes, for any arrow
        // class other than exactly ArrowEntity, when func_184557_n() is not -1, for creative-only
        // pickup, when func_213874_s() is positive, or when the weapon carries the listed vanilla
        // enchantment.
        if (level == 0
                || shooter.func_184812_l_()
                || arrow.getClass() != ArrowEntity.class
                || ((ArrowEntity) arrow).func_184557_n() != -1
                || arrow.field_70251_a == AbstractArrowEntity.PickupStatus.CREATIVE_ONLY
                || arrow.func_213874_s() > 0
                || EnchantmentHelper.func_77506_a(Enchantments.field_185312_x, weapon) > 0) return ItemStack.field_190927_a;
        double chance = Rules.activationChance(level, 0.20, 0.12, 0.12, 1.0, 0.80);
        // nextFloat() is below 1.0, so a chance of 1.0 or more always succeeds.
        if (shooter.func_70681_au().nextFloat() >= chance) return ItemStack.field_190927_a;
        return new ItemStack(Items.field_151032_g);
    }

    private static boolean ricochet(ProjectileImpactEvent event,
                                    AbstractArrowEntity arrow,
                                    ServerPlayerEntity shooter,
                                    LivingEntity hit,
                                    ItemStack weapon) {
        int level = level(shooter, weapon, Definition.RICOCHET);
        // The chance is computed before the level check, but level 0 returns false regardless of
        // the roll.
        double chance = Rules.activationChance(level, 0.12, 0.12, 0.12, 1.0, 0.60);
        if (level == 0
                || RICOCHET_USED.contains(arrow.func_110124_au())
                || shooter.func_70681_au().nextFloat() >= chance) return false;
        // The radius is 4 + level, capped at 8. The search box is cut down to a sphere by the
        // squared-distance filter, so corner entities are excluded.
        double radius = Math.min(8, 4 + level);
        List<LivingEntity> nearby = shooter.field_70170_p.func_175647_a(LivingEntity.class,
                arrow.func_174813_aQ().func_186662_g(radius),
                entity -> entity != hit
                        && entity != shooter
                        && entity.func_70089_S()
                        && !entity.func_190530_aW()
                        && (!(entity instanceof PlayerEntity) || shooter.func_184102_h().func_71219_W())
                        && entity.func_70068_e(arrow) < radius * radius);
        LivingEntity next = null;
        // Rules.nearest orders the candidates by distance and yields up to 16. The first one that
        // passes the shooter's func_70685_l check becomes the new target.
        for (LivingEntity candidate : Rules.nearest(nearby,
                Comparator.comparingDouble(entity -> entity.func_70068_e(arrow)),
                16)) {
            if (shooter.func_70685_l(candidate)) {
                next = candidate;
                break;
            }
        }
        if (next == null) return false;
        // Aims at the center of the new target's bounding box, using a unit vector.
        Vector3d direction = next.func_174813_aQ().func_189972_c()
                .func_178788_d(arrow.func_213303_ch())
                .func_72432_b();
        // The redirected arrow keeps its speed, but never less than 1.0.
        double speed = Math.max(1.0, arrow.func_213322_ci().func_72433_c());
        // Moves the arrow 0.6 along the new direction, away from the entity it just struck.
        arrow.func_70107_b(arrow.func_226277_ct_() + direction.field_72450_a * 0.6,
                arrow.func_226278_cu_() + direction.field_72448_b * 0.6,
                arrow.func_226281_cx_() + direction.field_72449_c * 0.6);
        arrow.func_213317_d(direction.func_186678_a(speed));
        RICOCHET_USED.add(arrow.func_110124_au());
        event.setCanceled(true);
        return true;
    }

    @SubscribeEvent
    public static void finishTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Handles at most 128 entries per tick and stops early once the queue is empty. An entry
        // whose arrow is still alive, or whose shooter is dead, is discarded rather than requeued.
        for (int i = 0; i < 128; i++) {
            PendingSalvage pending = SALVAGE.poll();
            if (pending == null) return;
            if (pending.arrow.func_70089_S() || !pending.shooter.func_70089_S()) continue;
            ItemStack item = pending.item.func_77946_l();
            // The item goes into the inventory if it fits, and is otherwise dropped at the arrow's
            // last position. Fresh copies are used, so the queued stack itself is never handed
            // out.
            if (!pending.shooter.field_71071_by.func_70441_a(item)) pending.shooter.field_70170_p.func_217376_c(new ItemEntity(
                    pending.shooter.field_70170_p,
                    pending.arrow.func_226277_ct_(),
                    pending.arrow.func_226278_cu_(),
                    pending.arrow.func_226281_cx_(),
                    pending.item.func_77946_l()));
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveWorldEvent event) {
        // Runs for every entity that leaves. Both sets are keyed by arrow id, so clearing a
        // non-arrow id has no effect.
        UUID id = event.getEntity().func_110124_au();
        PROJECTILES.remove(id);
        RICOCHET_USED.remove(id);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getPlayer().func_110124_au());
    }

    @SubscribeEvent
    public static void serverStopped(FMLServerStoppedEvent event) {
        PROJECTILES.clear();
        STATES.clear();
        RICOCHET_USED.clear();
        SALVAGE.clear();
    }

    /**
     * Launch position and weapon copy recorded for one arrow.
     */
    private static final class ProjectileData {
        final Vector3d start;
        final ItemStack weapon;

        ProjectileData(Vector3d start, ItemStack weapon) {
            this.start = start;
            this.weapon = weapon;
        }
    }

    /**
     * One queued salvage award, with the arrow whose position is used for a drop.
     */
    private static final class PendingSalvage {
        final AbstractArrowEntity arrow;
        final ServerPlayerEntity shooter;
        final ItemStack item;

        PendingSalvage(AbstractArrowEntity arrow, ServerPlayerEntity shooter, ItemStack item) {
            this.arrow = arrow;
            this.shooter = shooter;
            this.item = item;
        }
    }
}
