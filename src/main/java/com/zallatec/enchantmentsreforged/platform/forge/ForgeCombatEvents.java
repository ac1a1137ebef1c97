/*
 * Applies the mod's enchantment effects by reacting to Forge game events, covering bows, shields,
 * fishing, armor, movement and melee damage. Every handler asks level() for an enchantment's
 * level, and level() returns 0 when the config disables that definition, so a disabled effect
 * behaves like a missing one. Most formulas go to Rules, fed with the config's strength and
 * chance. Per-player cooldowns and armed windows live in a TemporaryState per player UUID. Some
 * effects are armed by one handler and spent by another: guarding arms counterguard, afterDamage
 * arms retaliation, and damage consumes both on the player's next qualifying hit.
 */
package com.zallatec.enchantmentsreforged.platform.forge;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForgeCombatEvents {

    /**
     * Per-player TemporaryState keyed by UUID. Entries are created lazily by state(), removed at
     * logout and cleared when the server stops.
     */
    private static final Map<UUID, TemporaryState> STATES = new ConcurrentHashMap<>();
    /**
     * Maps a staggered entity's UUID to the game time at which its attack-speed modifier must come
     * off. damage() writes it; staggerTick and staggerCleanup remove it.
     */
    private static final Map<UUID, Long> STAGGER_EXPIRY = new ConcurrentHashMap<>();
    // Players whose cleave splash is being dealt, so the splash hits come back here without effects.
    private static final Set<UUID> CLEAVE_GUARD = ConcurrentHashMap.newKeySet();
    /**
     * Built from a fixed name, so the id is the same on every run and every call, and
     * remove-then-add replaces the stagger modifier instead of stacking it.
     */
    private static final UUID STAGGER_ATTACK_SPEED = UUID.nameUUIDFromBytes(
            "enchantmentsreforged:stagger_attack_speed".getBytes(StandardCharsets.UTF_8));
    /**
     * One fixed id per armor slot, in the same order as the slots array in updateVitality, which
     * pairs them by index.
     */
    private static final UUID[] VITALITY_MODIFIERS = {
            UUID.nameUUIDFromBytes("enchantmentsreforged:vitality_head".getBytes(StandardCharsets.UTF_8)),
            UUID.nameUUIDFromBytes("enchantmentsreforged:vitality_chest".getBytes(StandardCharsets.UTF_8)),
            UUID.nameUUIDFromBytes("enchantmentsreforged:vitality_legs".getBytes(StandardCharsets.UTF_8)),
            UUID.nameUUIDFromBytes("enchantmentsreforged:vitality_feet".getBytes(StandardCharsets.UTF_8))
    };

    private ForgeCombatEvents() {}

    /**
     * Runs only on the server for server players. When the bow carries QUICKDRAW it replaces the
     * charge with the value from Rules.quickdrawCharge; at level 0 the charge is left as it was.
     */
    @SubscribeEvent
    public static void quickdraw(ArrowLooseEvent event) {
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        Player player = event.getEntity();
        int level = level(player, event.getBow(), Definition.QUICKDRAW);
        if (level > 0) {
            event.setCharge(Rules.quickdrawCharge(event.getCharge(), level, ForgeServerConfig.strength()));
        }
    }

    /**
     * Cancels one vanilla game event when a server player causes it and the boots roll under the
     * chance from Rules.featherstepChance. All other events and causes pass through untouched.
     */
    @SubscribeEvent
    public static void featherstep(VanillaGameEvent event) {
        if (event.getVanillaEvent() != GameEvent.f_157785_ || !(event.getCause() instanceof ServerPlayer)) {
            return;
        }
        Player player = (Player) event.getCause();
        int level = level(player, player.m_6844_(EquipmentSlot.FEET), Definition.FEATHERSTEP);
        if (level > 0 && player.m_217043_().m_188501_()
                < Rules.featherstepChance(level, ForgeServerConfig.chance(), ForgeServerConfig.strength())) {
            event.setCanceled(true);
        }
    }

    /**
     * Scales the fall's damage multiplier by one minus the reduction that Rules computes from the
     * chest piece's level, 0.12 times strength and 0.30. If Rules returns 0.30, a multiplier of
     * 1.0 becomes 0.70.
     */
    @SubscribeEvent
    public static void softLanding(LivingFallEvent event) {
        // Every player's fall that can hurt posts this; the flyable-fall event is only for
        // players who may fly, and they take no fall damage.
        if (!(event.getEntity() instanceof Player player)) return;
        int level = level(player, player.m_6844_(EquipmentSlot.CHEST), Definition.SOFT_LANDING);
        if (level > 0) {
            event.setDamageMultiplier((float) (event.getDamageMultiplier()
                    * (1.0 - Rules.reduction(level, 0.12 * ForgeServerConfig.strength(), 0.30))));
        }
    }

    /**
     * Returns early when no damage was blocked, on the client, when the shield already takes no
     * damage, or when the blocker is not a player.
     */
    @SubscribeEvent
    public static void guarding(ShieldBlockEvent event) {
        if (event.getBlockedDamage() <= 0.0F || event.getEntity().m_9236_().f_46443_
                || !event.shieldTakesDamage() || !(event.getEntity() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getEntity();
        ItemStack shield = player.m_21211_();
        int level = level(player, shield, Definition.GUARDING);
        // The chance is 0.12 per level, capped at 0.45: level 3 gives 0.36, and level 4 would give
        // 0.48 but is capped to 0.45.
        if (level > 0 && player.m_217043_().m_188501_() < Math.min(0.45F, 0.12F * level)) {
            event.setShieldTakesDamage(false);
        }
        // Counterguard only arms against a living source entity, and against players only when pvp
        // is on. The window is 80 + 20 × level ticks, so level 2 gives 120, and damage() spends it
        // through consumeValue.
        if (event.getDamageSource().m_7639_() instanceof LivingEntity
                && (!(event.getDamageSource().m_7639_() instanceof Player) || ForgeServerConfig.pvp())) {
            level = level(player, shield, Definition.COUNTERGUARD);
            if (level > 0) {
                state(player).arm("counterguard", player.m_9236_().m_46467_(), 80 + 20 * level);
            }
        }
    }

    /**
     * Adds luck to a fishing hook as it joins a server level, provided its owner is a server
     * player holding a fishing rod.
     */
    @SubscribeEvent
    public static void fishingLuck(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof FishingHook) || !(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        FishingHook hook = (FishingHook) event.getEntity();
        ServerPlayer angler = hook.m_37168_() instanceof ServerPlayer ? (ServerPlayer) hook.m_37168_() : null;
        if (angler == null) {
            return;
        }
        // Checks the m_21205_ stack first and falls back to m_21206_. If neither holds a fishing
        // rod, nothing changes.
        ItemStack rod = angler.m_21205_();
        if (!(rod.m_41720_() instanceof FishingRodItem)) {
            rod = angler.m_21206_();
        }
        if (!(rod.m_41720_() instanceof FishingRodItem)) {
            return;
        }
        int deepwater = level(angler, rod, Definition.DEEPWATER_BAIT);
        int treasure = level(angler, rod, Definition.TREASURE_SEEKER);
        // Deepwater counts only inside biomes in that tag, up to 3; treasure adds up to 2; so the
        // bonus ranges from 0 to 5. For example, deepwater 4 inside the tag plus treasure 1 gives
        // 3 + 1 = 4.
        int bonus = 0;
        if (deepwater > 0 && angler.m_9236_().m_204166_(angler.m_20183_()).m_203656_(BiomeTags.f_207602_)) {
            bonus += Math.min(3, deepwater);
        }
        if (treasure > 0) {
            bonus += Math.min(2, treasure);
        }
        if (bonus > 0) {
            // The hook's luck field is private; a failed lookup just leaves the luck unchanged.
            try {
                int currentLuck = (int) ObfuscationReflectionHelper.getPrivateValue(FishingHook.class, hook, "luck");
                ObfuscationReflectionHelper.setPrivateValue(FishingHook.class, hook, currentLuck + bonus, "luck");
            } catch (RuntimeException e) {
                return;
            }
        }
    }

    /**
     * Runs once per server player tick, in the END phase. Vitality runs every tick and magnetism
     * only when f_19797_ is a multiple of 5.
     */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer)) {
            return;
        }

        ServerPlayer player = (ServerPlayer) event.player;
        updateVitality(player);
        if (player.f_19797_ % 5 == 0) {
            magnetism(player);
        }
        ItemStack feet = player.m_6844_(EquipmentSlot.FEET);
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        // This early return also skips the frostguard, lungs, recovery, glider and grip steps
        // below.
        if (speed == null) {
            return;
        }

        int trail = level(player, feet, Definition.TRAILBLAZER);
        BlockPos groundPos = player.m_20183_().m_7495_();
        boolean ground = player.m_20096_()
                && player.m_9236_().m_8055_(groundPos).m_60783_(player.m_9236_(), groundPos, Direction.UP);
        // Trailblazer adds 0.02 × level × strength, capped at 0.06: level 2 at strength 1 gives
        // 0.04, and level 3 at strength 1.5 would give 0.09 but is capped. Passing 0.0 removes the
        // modifier, so it goes away as soon as any condition fails.
        applySpeedModifier(speed, "trailblazer_speed", trail > 0 && player.m_20142_() && ground && !player.m_20069_()
                ? Math.min(0.06, 0.02 * trail * ForgeServerConfig.strength()) : 0.0);

        int surefooted = level(player, feet, Definition.SUREFOOTED);
        // The block under the feet: soul sand and honey are lower than a full block, so the
        // player's own block position is already inside them.
        BlockState under = player.m_9236_().m_8055_(player.m_20097_());
        // Adds 0.025 × level × strength, capped at 0.05, so level 1 gives 0.025 and level 2
        // already hits the cap at strength 1.
        applySpeedModifier(speed, "surefooted_speed", surefooted > 0 && player.m_20096_()
                && (under.m_204336_(BlockTags.f_13080_) || under.m_60713_(Blocks.f_50719_))
                ? Math.min(0.05, 0.025 * surefooted * ForgeServerConfig.strength()) : 0.0);

        // Uses the highest level found on any armor piece, and writes the freeze ticks back only
        // when Rules returns a different value.
        int frostguard = maxArmorLevel(player, Definition.FROSTGUARD);
        if (frostguard > 0) {
            int current = player.m_146888_();
            int reduced = Rules.frostguardFreezeTicks(current, frostguard, ForgeServerConfig.strength(),
                    player.f_19797_, player.m_203117_());
            if (reduced != current) {
                player.m_146917_(reduced);
            }
        }

        int lungs = level(player, player.m_6844_(EquipmentSlot.HEAD), Definition.DEEP_LUNGS);
        if (lungs > 0) {
            // Writes the air value from Rules every tick while the helmet has the enchantment,
            // passing the current and maximum air, the level, the tick counter and the fluid
            // check.
            player.m_20301_(Rules.deepLungsAirSupply(player.m_20146_(), player.m_6062_(),
                    lungs, player.f_19797_, player.m_204029_(FluidTags.f_13131_)));
        }

        int recovery = maxArmorLevel(player, Definition.RECOVERY);
        TemporaryState recoveryState = state(player);
        long now = player.m_9236_().m_46467_();
        // Needs health below maximum, m_38702_ at least 18, the game rule on, and the recovery
        // cooldown free. The cooldown is max(80, 240 / level): level 1 gives 240 ticks, level 2
        // gives 120, and level 3 and higher give 80.
        if (recovery > 0 && player.m_21223_() < player.m_21233_()
                && player.m_36324_().m_38702_() >= 18
                && player.m_284548_().m_46469_().m_46207_(GameRules.f_46139_)
                && recoveryState.take("recovery", now, Math.max(80, 240 / recovery))) {
            // When it fires, it passes 3.0 to m_38703_ and min(0.5, 0.5 × strength) to m_5634_, so
            // strength 0.6 gives 0.3.
            player.m_36324_().m_38703_(3.0F);
            player.m_5634_((float) Math.min(0.5, 0.5 * ForgeServerConfig.strength()));
        }
        int glider = level(player, player.m_6844_(EquipmentSlot.CHEST), Definition.GLIDER);
        Vec3 velocity = player.m_20184_();
        if (glider > 0 && player.m_21255_() && velocity.f_82480_ < 0.0) {
            // Adds up to 0.018 to a downward speed but never makes it positive. At y −0.5 with
            // glider 2 and strength 1 it adds 0.012, giving −0.488; at −0.01 the sum 0.008 is
            // clamped to 0.0.
            double eased = Math.min(0.0, velocity.f_82480_ + Math.min(0.018, 0.006 * glider * ForgeServerConfig.strength()));
            player.m_20334_(velocity.f_82479_, eased, velocity.f_82481_);
            // The client moves its own player, so the change is marked to be sent to it.
            player.f_19864_ = true;
        }
        int grip = level(player, feet, Definition.WALL_GRIP);
        // Only a fall faster than −0.15 is slowed, and it is set to exactly −0.15, so −0.4 becomes
        // −0.15 while −0.1 is left alone.
        if (grip > 0 && player.f_19862_ && player.f_20902_ > 0.05F && !player.m_20096_() && velocity.f_82480_ < -0.15) {
            player.m_20334_(velocity.f_82479_, -0.15, velocity.f_82481_);
            player.f_19864_ = true;
        }
    }

    /**
     * Rebuilds the per-slot max-health modifiers on every tick. Each slot's modifier is removed
     * first, so the add never meets an existing modifier with that id and a level change replaces
     * the old amount. Level 3 adds 1.5 through ADDITION, and taking the piece off drops its
     * modifier on the next tick.
     */
    private static void updateVitality(ServerPlayer player) {
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth == null) {
            return;
        }
        EquipmentSlot[] slots = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
        for (int i = 0; i < slots.length; i++) {
            int level = level(player, player.m_6844_(slots[i]), Definition.VITALITY);
            if (level <= 0) {
                maxHealth.m_22120_(VITALITY_MODIFIERS[i]);
            } else {
                maxHealth.m_22120_(VITALITY_MODIFIERS[i]);
                maxHealth.m_22118_(new AttributeModifier(VITALITY_MODIFIERS[i],
                        "vitality_" + slots[i].m_20751_(), 0.5 * level, AttributeModifier.Operation.ADDITION));
            }
        }
    }

    /**
     * Pulls nearby loose items toward the player when the m_21205_ stack has MAGNETISM. The radius
     * is 3 + level, capped by the configured search radius, so level 2 gives 5 unless the config
     * is smaller.
     */
    private static void magnetism(ServerPlayer player) {
        int level = level(player, player.m_21205_(), Definition.MAGNETISM);
        if (level == 0) {
            return;
        }
        double radius = Math.min(ForgeServerConfig.searchRadius(), 3 + level);
        // Sized to match the limit of 32 passed to the query, so at most 32 items are moved per
        // call.
        ArrayList<ItemEntity> nearby = new ArrayList<>(32);
        player.m_284548_().m_260826_(EntityTypeTest.m_156916_(ItemEntity.class), player.m_20191_().m_82400_(radius),
                item -> item.m_6084_() && !item.m_32063_(), nearby, 32);
        for (ItemEntity item : nearby) {
            // Skips items whose m_19749_ is set to any entity other than this player.
            if (item.m_19749_() != null && item.m_19749_() != player) {
                continue;
            }
            // Aims at a point 0.5 above the player's position and skips items whose squared offset
            // is under 0.09, which keeps items already at the player from jittering.
            Vec3 delta = player.m_20182_().m_82520_(0.0, 0.5, 0.0).m_82546_(item.m_20182_());
            if (delta.m_82556_() < 0.09) {
                continue;
            }
            Vec3 velocity = item.m_20184_();
            Rules.Velocity pull = Rules.magnetismVelocity(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_,
                    delta.f_82479_, delta.f_82480_, delta.f_82481_, level, ForgeServerConfig.strength());
            item.m_20334_(pull.x(), pull.y(), pull.z());
        }
    }

    /**
     * Derives the modifier id from the name, so each name maps to the same UUID on every tick. The
     * modifier is always removed and only re-added when the amount is positive, so 0.0 clears it.
     */
    private static void applySpeedModifier(AttributeInstance speed, String name, double amount) {
        UUID id = UUID.nameUUIDFromBytes(("enchantmentsreforged:" + name).getBytes(StandardCharsets.UTF_8));
        speed.m_22120_(id);
        if (amount > 0.0) {
            speed.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * First reduces damage taken by an armored player, then adds the weapon bonuses of a player
     * attacker. The bonuses compound in order on the running amount, and the cleave splash uses
     * the amount reached before retaliation and counterguard.
     */
    @SubscribeEvent
    public static void damage(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player) {
            Player wearer = (Player) event.getEntity();
            int frostguard = maxArmorLevel(wearer, Definition.FROSTGUARD);
            int cushioning = maxArmorLevel(wearer, Definition.CUSHIONING);
            float amount = event.getAmount();
            // Frostguard and cushioning each reduce only their own damage type, using
            // Rules.reduceDamage with that effect's per-level rate and cap.
            if (frostguard > 0 && event.getSource().m_276093_(DamageTypes.f_268444_)) {
                amount = Rules.reduceDamage(amount, frostguard, 0.10, 0.30, ForgeServerConfig.strength());
            }
            if (cushioning > 0 && event.getSource().m_276093_(DamageTypes.f_268576_)) {
                amount = Rules.reduceDamage(amount, cushioning, 0.12, 0.35, ForgeServerConfig.strength());
            }
            if (amount != event.getAmount()) {
                event.setAmount(amount);
            }
        }

        // The attacker section needs a player whose m_7640_ is the attacker itself. It also needs
        // pvp on for player targets, and that the hit is not one of this player's own cleave
        // splash hits.
        if (!(event.getSource().m_7639_() instanceof Player)) {
            return;
        }
        Player attacker = (Player) event.getSource().m_7639_();
        if (event.getSource().m_7640_() != attacker
                || (event.getEntity() instanceof Player && !ForgeServerConfig.pvp())
                || CLEAVE_GUARD.contains(attacker.m_20148_())) {
            return;
        }

        ItemStack weapon = attacker.m_21205_();
        LivingEntity target = event.getEntity();
        long now = attacker.m_9236_().m_46467_();
        TemporaryState state = state(attacker);
        float amount = event.getAmount();

        int executioner = level(attacker, weapon, Definition.EXECUTIONER);
        // Executioner applies when the target is at or below 30% of its maximum health; with a
        // maximum of 20 that means 6 or less.
        if (executioner > 0 && target.m_21223_() <= target.m_21233_() * 0.30F) {
            amount = Rules.addCappedDamageBonus(amount, executioner, 1, 0.05, 0.18, ForgeServerConfig.strength());
        }

        int precision = level(attacker, weapon, Definition.PRECISION);
        // Precision needs a full-health target and an attack strength that Rules.charged accepts.
        if (precision > 0 && Rules.charged(attacker.m_36403_(0.5F))
                && target.m_21223_() >= target.m_21233_()) {
            amount = Rules.addCappedDamageBonus(amount, precision, 1, 0.04, 0.15, ForgeServerConfig.strength());
        }

        int momentum = level(attacker, weapon, Definition.MOMENTUM);
        if (momentum > 0) {
            // The hit counter for this target uses a window of 50 and a cap of 4. It passes hits −
            // 1, so the first hit on a target adds no bonus.
            int hits = state.hit("momentum", target.m_20148_(), now, 50, 4);
            amount = Rules.addCappedDamageBonus(amount, momentum, Math.max(0, hits - 1), 0.025, 0.20,
                    ForgeServerConfig.strength());
        }

        int cleaving = level(attacker, weapon, Definition.CLEAVING_EDGE);
        // CLEAVE_GUARD.add returns false when this player's splash is already being dealt, so a
        // nested call skips cleaving. The finally block always frees the guard, even when a splash
        // hit throws.
        if (cleaving > 0 && attacker.m_36403_(0.5F) > 0.90F && attacker.m_9236_() instanceof ServerLevel
                && CLEAVE_GUARD.add(attacker.m_20148_())) try {
            // The radius is 2.5 + 0.25 per level, up to level 3: level 1 gives 2.75 and level 3 or
            // higher gives 3.25.
            double radius = 2.5 + 0.25 * Math.min(cleaving, 3);
            for (LivingEntity swept : ((ServerLevel) attacker.m_9236_()).m_6443_(LivingEntity.class, target.m_20191_().m_82400_(radius),
                    entity -> entity != target && entity != attacker && entity.m_6084_()
                            && (!(entity instanceof Player) || ForgeServerConfig.pvp()))) {
                // Only entities whose m_6095_ equals the target's are hit. Each takes 10% of the
                // amount at level 1 and 20% at level 2 or higher, and the hurt event this posts
                // returns early on CLEAVE_GUARD.
                if (target.m_6095_().equals(swept.m_6095_())) {
                    swept.m_6469_(attacker.m_269291_().m_269075_(attacker), amount * (0.10F * Math.min(cleaving, 2)));
                }
            }
        } finally {
            CLEAVE_GUARD.remove(attacker.m_20148_());
        }

        // Retaliation is armed in afterDamage and spent by one hit here. consumeValue returns the
        // armed counterguard level, or 0 when nothing is armed.
        if (state.consume("retaliation", now)) {
            amount = Rules.addCappedDamageBonus(amount, 1, 1, 0.06, 0.15, ForgeServerConfig.strength());
        }
        int counterguard = state.consumeValue("counterguard", now);
        if (counterguard > 0) {
            amount = Rules.addCappedDamageBonus(amount, counterguard, 1, 0.025, 0.12, ForgeServerConfig.strength());
        }
        event.setAmount(amount);

        int frostbite = level(attacker, weapon, Definition.FROSTBITE);
        // Fires on the third or later hit on the same target within the 60 window. The effect
        // lasts 30 + 10 × level ticks, so level 2 gives 50, and freeze ticks grow by 10 × level up
        // to 140.
        if (frostbite > 0 && state.hit("frostbite", target.m_20148_(), now, 60, 3) >= 3) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30 + 10 * frostbite, 0), attacker);
            target.m_146917_(Math.min(140, target.m_146888_() + 10 * frostbite));
        }

        int stagger = level(attacker, weapon, Definition.STAGGER);
        double chance = Rules.activationChance(stagger, 0.08, ForgeServerConfig.chance(), 0.12,
                ForgeServerConfig.strength(), 0.75);
        // The attack-speed modifier is added only if the effect was actually applied. The stagger
        // ends 30 ticks later, when staggerTick removes it.
        if (stagger > 0 && Rules.charged(attacker.m_36403_(0.5F))
                && attacker.m_217043_().m_188501_() < chance
                && target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 0), attacker)) {
            STAGGER_EXPIRY.put(target.m_20148_(), now + 30L);
            AttributeInstance attackSpeed = target.m_21051_(Attributes.f_22283_);
            if (attackSpeed != null) {
                attackSpeed.m_22120_(STAGGER_ATTACK_SPEED);
                // Applied as MULTIPLY_TOTAL with −0.5, so the attack speed is halved while the
                // stagger lasts. The remove just before means a repeat stagger refreshes it
                // instead of failing on a duplicate id.
                attackSpeed.m_22118_(new AttributeModifier(STAGGER_ATTACK_SPEED,
                        "stagger_attack_speed", -0.5, AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }

        int undertow = level(attacker, weapon, Definition.UNDERTOW);
        // Applies only when the target's m_20070_ is true, for 30 + 10 × level ticks.
        if (undertow > 0 && target.m_20070_()) {
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30 + 10 * undertow, 0), attacker);
        }
    }

    /**
     * Runs after damage is final. A player attacker's vampirism comes first, then effects on a
     * damaged player victim, and the victim's state is pruned last.
     */
    @SubscribeEvent
    public static void afterDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        long now = victim.m_9236_().m_46467_();

        if (source.m_7639_() instanceof Player && source.m_7640_() == source.m_7639_()) {
            Player attacker = (Player) source.m_7639_();
            if (victim != attacker && (!(victim instanceof Player) || ForgeServerConfig.pvp())) {
                int vampirism = level(attacker, attacker.m_21205_(), Definition.VAMPIRISM);
                TemporaryState state = state(attacker);
                // Needs missing health, a roll under the configured chance, and a free cooldown.
                // It heals 0.5 × level × strength up to 1.5, so level 2 at strength 1 heals 1.0.
                if (vampirism > 0 && attacker.m_21223_() < attacker.m_21233_()
                        && attacker.m_217043_().m_188501_() < ForgeServerConfig.chance()
                        && state.take("vampirism", now, ForgeServerConfig.cooldown())) {
                    attacker.m_5634_((float) Math.min(1.5, 0.5 * vampirism * ForgeServerConfig.strength()));
                    attacker.m_5496_(SoundEvents.f_11871_, 0.35F, 1.4F);
                    if (attacker.m_9236_() instanceof ServerLevel) {
                        ServerLevel server = (ServerLevel) attacker.m_9236_();
                        // Sends 3 particles at 0.65 of the attacker's m_20206_ above its position.
                        server.m_8767_(ParticleTypes.f_123750_, attacker.m_20185_(), attacker.m_20186_() + attacker.m_20206_() * 0.65,
                                attacker.m_20189_(), 3, 0.18, 0.18, 0.18, 0.01);
                    }
                }
            }
        }

        // The rest runs only for a player victim who took more than zero damage.
        if (!(victim instanceof Player) || event.getAmount() <= 0.0F) {
            return;
        }
        Player player = (Player) victim;
        TemporaryState state = state(player);

        int retaliation = level(player, player.m_21205_(), Definition.RETALIATION);
        if (retaliation > 0) {
            // Each hit taken re-arms retaliation for 100 + 20 × level ticks, so level 1 gives 120.
            state.arm("retaliation", now, 100 + 20 * retaliation);
        }

        int lastStand = maxArmorLevel(player, Definition.LAST_STAND);
        // Fires at or below 25% of maximum health (5 of 20), once per configured cooldown, and
        // lasts 40 + 10 × level ticks.
        if (lastStand > 0 && player.m_21223_() <= player.m_21233_() * 0.25F
                && state.take("last_stand", now, ForgeServerConfig.cooldown())) {
            player.m_147207_(new MobEffectInstance(MobEffects.f_19606_, 40 + 10 * lastStand, 0), player);
            player.m_5496_(SoundEvents.f_12513_, 0.35F, 1.15F);
        }

        int secondWind = maxArmorLevel(player, Definition.SECOND_WIND);
        // Needs at least 4 damage in this hit. The amplifier is level − 1, so level 1 gives
        // amplifier 0.
        if (secondWind > 0 && event.getAmount() >= 4.0F && state.take("second_wind", now, ForgeServerConfig.cooldown())) {
            player.m_147207_(new MobEffectInstance(MobEffects.f_19596_, 50, secondWind - 1), player);
        }

        // Only a living attacker hitting directly, other than the player, is set alight, with 2 +
        // level passed to m_20254_.
        if (source.m_7639_() instanceof LivingEntity && source.m_7639_() != player
                && source.m_7640_() == source.m_7639_() && !player.m_9236_().m_5776_()) {
            int molten = maxArmorLevel(player, Definition.MOLTEN_SKIN);
            if (molten > 0) {
                ((LivingEntity) source.m_7639_()).m_20254_(2 + molten);
            }
        }
        // Called on every pass that gets this far, after the takes and arms above.
        state.prune(now);
    }

    /**
     * When a player's direct kill is a Mob, the weapon may lower its m_41773_ value by one, never
     * below zero, at most once per 200 ticks.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob) || !(event.getSource().m_7639_() instanceof Player)
                || event.getSource().m_7640_() != event.getSource().m_7639_()) {
            return;
        }
        Player player = (Player) event.getSource().m_7639_();
        ItemStack weapon = player.m_21205_();
        int reaper = level(player, weapon, Definition.REAPER);
        // The chance is worked out before the level check, and Rules caps it with 0.35.
        double chance = Rules.activationChance(reaper, 0.08, ForgeServerConfig.chance(), 0.12,
                ForgeServerConfig.strength(), 0.35);
        if (reaper > 0 && weapon.m_41763_()
                && player.m_217043_().m_188501_() < chance
                && state(player).take("reaper", player.m_9236_().m_46467_(), 200)) {
            weapon.m_41721_(Math.max(0, weapon.m_41773_() - 1));
        }
    }

    /**
     * Checked on every living tick. Once game time reaches the stored expiry, the modifier comes
     * off and the entry is removed.
     */
    @SubscribeEvent
    public static void staggerTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        Long expiry = STAGGER_EXPIRY.get(entity.m_20148_());
        if (expiry == null || entity.m_9236_().m_46467_() < expiry) {
            return;
        }
        AttributeInstance attackSpeed = entity.m_21051_(Attributes.f_22283_);
        if (attackSpeed != null) {
            attackSpeed.m_22120_(STAGGER_ATTACK_SPEED);
        }
        // The two-argument remove drops the entry only if it still holds this expiry, so a stagger
        // re-applied in between is kept.
        STAGGER_EXPIRY.remove(entity.m_20148_(), expiry);
    }

    /**
     * Drops a leaving entity's stagger entry and modifier. The attribute is touched only if an
     * entry existed.
     */
    @SubscribeEvent
    public static void staggerCleanup(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof LivingEntity) || STAGGER_EXPIRY.remove(entity.m_20148_()) == null) {
            return;
        }
        AttributeInstance attackSpeed = ((LivingEntity) entity).m_21051_(Attributes.f_22283_);
        if (attackSpeed != null) {
            attackSpeed.m_22120_(STAGGER_ATTACK_SPEED);
        }
    }

    /**
     * Frees this player's state here and in ForgeEnduranceState; state() makes a fresh one on the
     * player's next event.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
        ForgeEnduranceState.logout(event.getEntity().m_20148_());
    }

    /**
     * Clears both per-player stores so no entries carry over into a later server start in the same
     * process.
     */
    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        STATES.clear();
        ForgeEnduranceState.clear();
    }

    /**
     * computeIfAbsent on the concurrent map creates at most one TemporaryState per UUID, even
     * under concurrent calls.
     */
    private static TemporaryState state(Player player) {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new TemporaryState());
    }

    /**
     * Returns the highest level among the four armor slots, not the sum: pieces at 1 and 3 give 3.
     */
    private static int maxArmorLevel(Player player, Definition definition) {
        int max = 0;
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        }) {
            max = Math.max(max, level(player, player.m_6844_(slot), definition));
        }
        return max;
    }

    /**
     * Returns 0 for any definition the config disables; otherwise it asks EnchantmentHelper for
     * the stack's level of the registered enchantment.
     */
    private static int level(Player player, ItemStack stack, Definition definition) {
        if (!ForgeServerConfig.enabled(definition)) {
            return 0;
        }
        return EnchantmentHelper.m_44843_(ForgeEnchantments.ALL.get(definition).get(), stack);
    }

    /**
     * Scales a player's knockback strength by one minus the reduction from Rules, using the
     * highest armor level, 0.10 × strength and 0.35.
     */
    @SubscribeEvent
    public static void steadfast(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getEntity();
        int level = maxArmorLevel(player, Definition.STEADFAST);
        if (level > 0) {
            event.setStrength((float) (event.getStrength() * (1.0 - Rules.reduction(
                    level, 0.10 * ForgeServerConfig.strength(), 0.35))));
        }
    }

    /**
     * Applies undertow when a trident thrown by a server player hits a living entity other than
     * itself. Player targets need pvp on, and the target's m_20070_ must be true.
     */
    @SubscribeEvent
    public static void undertowTrident(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof ThrownTrident)
                || !(((ThrownTrident) event.getProjectile()).m_19749_() instanceof ServerPlayer)
                || !(event.getRayTraceResult() instanceof EntityHitResult)
                || !(((EntityHitResult) event.getRayTraceResult()).m_82443_() instanceof LivingEntity)) {
            return;
        }
        ThrownTrident trident = (ThrownTrident) event.getProjectile();
        ServerPlayer attacker = (ServerPlayer) trident.m_19749_();
        LivingEntity target = (LivingEntity) ((EntityHitResult) event.getRayTraceResult()).m_82443_();
        if (target == attacker || (target instanceof Player && !ForgeServerConfig.pvp()) || !target.m_20070_()) {
            return;
        }
        ItemStack tridentStack;
        try {
            // The trident's item field is private, so it is looked up by its obfuscated name, which
            // the helper maps back in development. If the lookup fails, the effect is skipped.
            tridentStack = (ItemStack) ObfuscationReflectionHelper.getPrivateValue(
                    ThrownTrident.class, trident, "f_37555_");
        } catch (RuntimeException exception) {
            return;
        }
        int undertow = level(attacker, tridentStack, Definition.UNDERTOW);
        if (undertow > 0) {
            // Uses the same duration as melee undertow, 30 + 10 × level ticks.
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30 + 10 * undertow, 0), attacker);
        }
    }
}
