/*
 * Changes combat damage, defense, movement and item pickup for players according to enchantment
 * levels that level() reads from held or worn stacks, with numbers taken from ServerConfig and
 * formulas delegated to Rules. Short-lived per-player effects live in a TemporaryState per player
 * UUID, created lazily by state(). Some are armed in one handler and spent in another: afterDamage
 * arms Retaliation and shield() arms Counterguard, and beforeDamage spends both on the player's
 * next direct hit. Stagger keeps two maps keyed by the target's UUID. beforeDamage writes them,
 * allowStaggeredMobAttack reads them, and staggerTick, staggerCleanup and serverStopped clear
 * them.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import com.zallatec.enchantmentsreforged.config.ServerConfig;
import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.ArrowLooseEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side NeoForge event handlers for combat, movement, and timed enchantment effects.
 * Per-player state is dropped on logout; all temporary maps are cleared when the server stops.
 */
@EventBusSubscriber(modid = "enchantmentsreforged")
public final class CombatEvents {
    /**
     * Per-player TemporaryState keyed by player UUID. state() creates entries, logout removes one
     * and serverStopped clears all of them.
     */
    private static final Map<UUID, TemporaryState> STATES = new ConcurrentHashMap<>();
    /**
     * Game tick at which a staggered entity's stagger ends, keyed by the target's UUID. An entry
     * exists only while the attack speed modifier may still be applied.
     */
    private static final Map<UUID, Long> STAGGER_EXPIRY = new ConcurrentHashMap<>();
    /**
     * Earliest game tick at which a staggered mob may attack again. allowStaggeredMobAttack reads
     * it and moves it forward.
     */
    private static final Map<UUID, Long> STAGGER_NEXT_MOB_ATTACK = new ConcurrentHashMap<>();
    /**
     * A fixed modifier id, so a second stagger updates the same modifier instead of stacking, and
     * removal can target it by id.
     */
    private static final ResourceLocation STAGGER_ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "stagger_attack_speed");

    /**
     * Holds only static handlers and is never instantiated.
     */
    private CombatEvents() {
    }

    @SubscribeEvent
    public static void quickdraw(ArrowLooseEvent event) {
        // Only a server-side player's shot is changed. When the bow carries Quickdraw, the charge
        // is replaced by whatever Rules.quickdrawCharge returns.
        if (event.getLevel().isClientSide || !(event.getEntity() instanceof ServerPlayer player)) return;
        int level = level(player, event.getBow(), Definition.QUICKDRAW);
        if (level > 0) event.setCharge(Rules.quickdrawCharge(event.getCharge(), level, ServerConfig.strength()));
    }

    @SubscribeEvent
    public static void featherstep(VanillaGameEvent event) {
        // Only step game events caused by a server player are considered. Cancelling the event
        // keeps the step from being broadcast to game event listeners.
        if (event.getVanillaEvent() != GameEvent.STEP || !(event.getCause() instanceof ServerPlayer player)) return;
        int level = level(player, player.getItemBySlot(EquipmentSlot.FEET), Definition.FEATHERSTEP);
        // nextFloat is in [0, 1), so a chance of 0.25 cancels about one step in four, and a chance
        // of 0 cancels none.
        if (level > 0 && player.getRandom().nextFloat() < Rules.featherstepChance(level, ServerConfig.chance(), ServerConfig.strength()))
            event.setCanceled(true);
    }

    /**
     * computeIfAbsent makes concurrent first calls for the same player share one TemporaryState.
     */
    static TemporaryState state(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), ignored -> new TemporaryState());
    }

    /**
     * Returns 0 without a registry lookup when the config disables the enchantment. Otherwise it
     * resolves the key in the mod's namespace from id(), and a key missing from the registry also
     * yields 0.
     */
    private static int level(LivingEntity owner, ItemStack stack, Definition id) {
        if (!ServerConfig.enabled(id)) return 0;
        HolderLookup.RegistryLookup<Enchantment> registry = owner.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT,
                ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", id.id()));
        return registry.get(key).map(holder -> stack.getEnchantmentLevel(holder)).orElse(0);
    }

    /**
     * A non-player target is always allowed. A player target is allowed only when the config
     * enables PvP.
     */
    private static boolean allowed(Player attacker, LivingEntity target) {
        return !(target instanceof Player) || ServerConfig.pvp();
    }

    @SubscribeEvent
    public static void beforeDamage(LivingDamageEvent.Pre event) {
        LivingEntity target = event.getEntity();
        Entity source = event.getSource().getEntity();

        // The defensive part runs for any damage to a player, whatever the source. The highest
        // level among the armor pieces counts, so two enchanted pieces do not add together.
        if (target instanceof Player wearer) {
            int frostguard = 0;
            int cushioning = 0;
            for (var armor : wearer.getArmorSlots()) {
                frostguard = Math.max(frostguard, level(wearer, armor, Definition.FROSTGUARD));
                cushioning = Math.max(cushioning, level(wearer, armor, Definition.CUSHIONING));
            }
            // Starts from the current new damage, which earlier listeners may already have
            // changed, and writes back only when a reduction applied.
            float incoming = event.getNewDamage();
            if (frostguard > 0 && event.getSource().is(DamageTypes.FREEZE))
                incoming = Rules.reduceDamage(incoming, frostguard, .10, .30, ServerConfig.strength());
            if (cushioning > 0 && event.getSource().is(DamageTypes.FLY_INTO_WALL))
                incoming = Rules.reduceDamage(incoming, cushioning, .12, .35, ServerConfig.strength());
            if (incoming != event.getNewDamage()) event.setNewDamage(incoming);
        }

        // Requires that the attacker is also the direct entity. A projectile is its own direct
        // entity, so arrows and other shots get none of the bonuses below.
        if (!(source instanceof Player attacker) || event.getSource().getDirectEntity() != attacker
                || !allowed(attacker, target)) return;
        var weapon = attacker.getMainHandItem();
        if (weapon.isEmpty()) return;

        // The level's game time is the clock for every TemporaryState call in this hit.
        long now = attacker.level().getGameTime();
        TemporaryState state = state(attacker);
        // For a player target this already includes the Frostguard and Cushioning reductions
        // above. Each bonus below receives the damage returned by the one before it.
        float damage = event.getNewDamage();

        int level = level(attacker, weapon, Definition.EXECUTIONER);
        // Executioner needs the target at or below 30% of max health, for example 6 or less out of
        // 20.
        if (level > 0 && target.getHealth() <= target.getMaxHealth() * .30F)
            damage = Rules.addCappedDamageBonus(damage, level, 1, .05, .18, ServerConfig.strength());

        level = level(attacker, weapon, Definition.PRECISION);
        // Precision needs a charged swing and a target at full health, so it can add only to the
        // first damaging hit.
        if (level > 0 && Rules.charged(attacker.getAttackStrengthScale(.5F))
                && target.getHealth() >= target.getMaxHealth())
            damage = Rules.addCappedDamageBonus(damage, level, 1, .04, .15, ServerConfig.strength());

        // The count from hit() minus one, floored at zero, is the multiplier. A count of 1 gives
        // no Momentum bonus and a count of 3 gives two steps of .025.
        level = level(attacker, weapon, Definition.MOMENTUM);
        if (level > 0)
            damage = Rules.addCappedDamageBonus(damage, level,
                    Math.max(0, state.hit("momentum", target.getUUID(), now, 50, 4) - 1),
                    .025, .20, ServerConfig.strength());

        // Retaliation is armed from the attacker's earlier damage, not from this weapon. It
        // applies at a fixed level 1 whenever consume() reports an armed entry.
        if (state.consume("retaliation", now))
            damage = Rules.addCappedDamageBonus(damage, 1, 1, .06, .15, ServerConfig.strength());

        // shield() stores the Counterguard level as the value, and it is reused here as the bonus
        // level.
        int guardLevel = state.consumeValue("counterguard", now);
        if (guardLevel > 0)
            damage = Rules.addCappedDamageBonus(damage, guardLevel, 1, .025, .12, ServerConfig.strength());
        // Written once, after every damage bonus. Frostbite, Stagger and Undertow below apply
        // effects but do not change the damage.
        event.setNewDamage(damage);

        level = level(attacker, weapon, Definition.FROSTBITE);
        // Triggers once the count from hit() reaches 3.
        if (level > 0 && state.hit("frostbite", target.getUUID(), now, 60, 3) >= 3) {
            // Duration is 30 + 10 × level ticks, so level 2 gives 50 ticks. Amplifier 0 is
            // Slowness I.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + 10 * level, 0), attacker);
            // Freeze ticks grow by 10 × level and are capped at 140, the vanilla count at which an
            // entity is fully frozen.
            target.setTicksFrozen(Math.min(140, target.getTicksFrozen() + 10 * level));
            if (attacker.level() instanceof ServerLevel serverLevel)
                serverLevel.sendParticles(ParticleTypes.SNOWFLAKE, target.getX(),
                        target.getY() + target.getBbHeight() * .5, target.getZ(), 4, .3, .3, .3, .01);
        }

        level = level(attacker, weapon, Definition.STAGGER);
        // The chance is computed even at level 0, but the level check on the next line guards its
        // use.
        double staggerChance = Rules.activationChance(level, .08, ServerConfig.chance(), .12, ServerConfig.strength(), .75);
        if (level > 0 && Rules.charged(attacker.getAttackStrengthScale(.5F))
                && attacker.getRandom().nextFloat() < staggerChance) {
            var staggerEffect = new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0);
            // Stagger bookkeeping runs only when addEffect succeeds, so a target immune to
            // Slowness gets no attack slowdown. The expiry matches the effect's 30 ticks, and the
            // first mob attack is held back 10 ticks.
            if (target.addEffect(staggerEffect, attacker)) {
                STAGGER_EXPIRY.put(target.getUUID(), now + 30);
                STAGGER_NEXT_MOB_ATTACK.put(target.getUUID(), now + 10);
                var attackSpeed = target.getAttribute(Attributes.ATTACK_SPEED);
                // A mob without an attack speed attribute gets only the Slowness.
                // ADD_MULTIPLIED_BASE takes 20% of the base value, so a base of 4.0 loses 0.8.
                if (attackSpeed != null)
                    attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(STAGGER_ATTACK_SPEED,
                            -.20, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }

        level = level(attacker, weapon, Definition.UNDERTOW);
        // isInWaterOrRain is also true for a target standing in rain, not only one in water.
        if (level > 0 && target.isInWaterOrRain())
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + 10 * level, 0), attacker);
    }

    @SubscribeEvent
    public static void afterDamage(LivingDamageEvent.Post event) {
        Entity attackerEntity = event.getSource().getEntity();
        // Disarming needs PvP enabled, a direct hit from another player, a victim who is not a
        // spectator, and damage still above zero after every reduction.
        if (event.getEntity() instanceof Player victim && attackerEntity instanceof Player attacker
                && event.getSource().getDirectEntity() == attacker
                && victim != attacker && ServerConfig.pvp() && !victim.isSpectator()
                && event.getNewDamage() > 0.0F) {
            int level = level(attacker, attacker.getMainHandItem(), Definition.DISARMING);
            var held = victim.getMainHandItem();
            long now = attacker.level().getGameTime();
            // Items that the config protects are never disarmed.
            if (level > 0 && !held.isEmpty() && !ServerConfig.disarmingItemProtected(held)
                    && attacker.getRandom().nextFloat() < Rules.activationChance(level, .12, ServerConfig.chance(), .12, ServerConfig.strength(), .30)) {
                // The first empty slot of the main inventory receives the weapon; armour and offhand
                // slots are not searched. With a full inventory there is no disarm at all, and nothing
                // is dropped.
                int empty = -1;
                // Only the main inventory list is scanned, so the hotbar is searched along with
                // the rest of the main inventory.
                for (int slot = 0; slot < victim.getInventory().items.size(); slot++)
                    if (victim.getInventory().getItem(slot).isEmpty()) {
                        empty = slot;
                        break;
                    }
                if (empty >= 0) {
                    // The copy goes to the event and is then compared with the live main hand. If
                    // a listener cancels the event, or the hand or the chosen slot changed,
                    // nothing moves, so the item is neither duplicated nor overwritten. take() is
                    // called last, so a failed check short-circuits before it.
                    var disarmed = held.copy();
                    var permission = new DisarmingEvent(attacker, victim, disarmed);
                    NeoForge.EVENT_BUS.post(permission);
                    if (!permission.isCanceled() && ItemStack.matches(disarmed, victim.getMainHandItem())
                            && victim.getInventory().getItem(empty).isEmpty()
                            && state(attacker).take("disarming", now, ServerConfig.cooldown())) {
                        // The copy fills the empty slot before the hand is cleared, moving the
                        // stack within the victim's inventory.
                        victim.getInventory().setItem(empty, disarmed.copy());
                        victim.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    }
                }
            }
        }
        // Runs independently of Disarming, for any direct hit that allowed() permits, whether or
        // not the target is a player.
        if (attackerEntity instanceof Player attacker && event.getSource().getDirectEntity() == attacker
                && event.getEntity() != attacker && allowed(attacker, event.getEntity())) {
            int level = level(attacker, attacker.getMainHandItem(), Definition.VAMPIRISM);
            // The chance is config chance × level, for example 0.05 × 3 = 0.15. A dying attacker
            // or one at full health is skipped before the cooldown is touched.
            if (level > 0 && !attacker.isDeadOrDying() && attacker.getHealth() < attacker.getMaxHealth()
                    && attacker.getRandom().nextFloat()
                    < ServerConfig.chance() * level
                    && state(attacker).take("vampirism", attacker.level().getGameTime(), ServerConfig.cooldown())) {
                // Heals 0.5 × level × strength, capped at 1.5. Level 2 at strength 1 heals 1.0.
                attacker.heal((float) Math.min(1.5, .5 * level * ServerConfig.strength()));
                attacker.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, .35F, 1.4F);
                if (attacker.level() instanceof ServerLevel serverLevel)
                    serverLevel.sendParticles(ParticleTypes.HEART, attacker.getX(),
                            attacker.getY() + attacker.getBbHeight() * .65, attacker.getZ(), 3, .18, .18, .18, .01);
            }
        }

        // The victim-side effects below need a player victim who actually took damage after
        // reductions.
        if (!(event.getEntity() instanceof Player player) || event.getNewDamage() <= 0.0F) return;
        Entity source = event.getSource().getEntity();
        long now = player.level().getGameTime();
        TemporaryState state = state(player);

        int level = level(player, player.getMainHandItem(), Definition.RETALIATION);
        // Retaliation is read from the victim's own main hand. Level 2 arms it for 140 ticks,
        // ready for beforeDamage on the victim's next hit.
        if (level > 0) state.arm("retaliation", now, 100 + 20 * level);

        int lastStand = 0;
        for (var armor : player.getArmorSlots())
            lastStand = Math.max(lastStand, level(player, armor, Definition.LAST_STAND));
        if (lastStand > 0 && player.getHealth() <= player.getMaxHealth() * .25F
                && state.take("last_stand", now, ServerConfig.cooldown())) {
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40 + 10 * lastStand, 0), player);
            player.playSound(SoundEvents.TOTEM_USE, .35F, 1.15F);
            if (player.level() instanceof ServerLevel serverLevel)
                serverLevel.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(),
                        player.getY() + player.getBbHeight() * .55, player.getZ(), 5, .30, .35, .30, .02);
        }

        int secondWind = 0;
        for (var armor : player.getArmorSlots())
            secondWind = Math.max(secondWind, level(player, armor, Definition.SECOND_WIND));
        // Second Wind needs a single hit of at least 4 damage. Amplifier secondWind - 1 means
        // level 1 gives Speed I.
        if (secondWind > 0 && event.getNewDamage() >= 4.0F
                && state.take("second_wind", now, ServerConfig.cooldown()))
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 50, secondWind - 1), player);

        // Molten Skin needs a living attacker who hit directly, so a shooter is not set on fire by
        // their own projectile's hit.
        if (source instanceof LivingEntity attacker && attacker != player
                && event.getSource().getDirectEntity() == attacker
                && !attacker.level().isClientSide()) {
            int molten = 0;
            for (var armor : player.getArmorSlots())
                molten = Math.max(molten, level(player, armor, Definition.MOLTEN_SKIN));
            if (molten > 0) {
                // Burns for 2 + level seconds, for example 4 seconds at level 2.
                attacker.igniteForSeconds(2 + molten);
                if (attacker.level() instanceof ServerLevel serverLevel)
                    serverLevel.sendParticles(ParticleTypes.FLAME, attacker.getX(),
                            attacker.getY() + attacker.getBbHeight() * .5, attacker.getZ(), 3, .2, .25, .2, .01);
            }
        }
        // Pruned after every state call for this hit, using the same tick.
        state.prune(now);
    }

    @SubscribeEvent
    public static void shield(LivingShieldBlockEvent event) {
        // Only a block that vanilla itself decided on is handled. getUseItem is the raised shield.
        if (!(event.getEntity() instanceof Player player) || !event.getOriginalBlock()) return;
        var shield = player.getUseItem();
        int level = level(player, shield, Definition.GUARDING);
        // Guarding scales shield durability loss by 1 - min(.35, .08 × level × strength). Level 3
        // at strength 1 keeps 76% of the loss.
        if (level > 0)
            event.setShieldDamage(event.shieldDamage()
                    * (1 - (float) Math.min(.35, level * .08 * ServerConfig.strength())));
        level = level(player, shield, Definition.COUNTERGUARD);
        DamageSource source = event.getDamageSource();
        // Counterguard follows the same PvP rule as allowed() and arms for 60 + 20 × level ticks,
        // storing the level for beforeDamage.
        if (level > 0 && source.getEntity() instanceof LivingEntity attacker
                && source.getDirectEntity() == attacker
                && (!(attacker instanceof Player) || ServerConfig.pvp()))
            state(player).arm("counterguard", player.level().getGameTime(), 60 + 20 * level, level);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        Entity source = event.getSource().getEntity();
        // Only a player's direct kill of a non-player counts.
        if (!(source instanceof Player killer) || event.getSource().getDirectEntity() != killer
                || event.getEntity() instanceof Player) return;
        var weapon = killer.getMainHandItem();
        int level = level(killer, weapon, Definition.REAPER);
        long now = killer.level().getGameTime();
        // Reaper chance is config chance × level, with a cooldown of at least 200 ticks. A success
        // repairs one durability point, never going below zero.
        if (level > 0 && !weapon.isEmpty() && weapon.isDamaged() && killer.getRandom().nextFloat()
                < ServerConfig.chance() * level
                && state(killer).take("reaper", now, Math.max(200, ServerConfig.cooldown())))
            weapon.setDamageValue(Math.max(0, weapon.getDamageValue() - 1));
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the player's temporary state. Stagger entries are keyed by target and are not
        // touched here.
        STATES.remove(event.getEntity().getUUID());
        EnduranceState.logout(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // Empties every map when the server stops, so no state carries over to a later server in
        // the same process.
        STATES.clear();
        STAGGER_EXPIRY.clear();
        STAGGER_NEXT_MOB_ATTACK.clear();
        EnduranceState.clear();
    }

    /**
     * Returns true when the mob is not staggered or its stagger has ended. For a stagger at tick T
     * (expiry T+30, next T+10), an attack at T+5 is refused, one at T+10 is allowed and moves next
     * to T+40, which is past the expiry. A missing next entry defaults to now and is allowed.
     */
    public static boolean allowStaggeredMobAttack(Mob mob) {
        UUID id = mob.getUUID();
        long now = mob.level().getGameTime();
        Long expiry = STAGGER_EXPIRY.get(id);
        if (expiry == null || now >= expiry) return true;
        long next = STAGGER_NEXT_MOB_ATTACK.getOrDefault(id, now);
        if (now < next) return false;
        STAGGER_NEXT_MOB_ATTACK.put(id, now + 30);
        return true;
    }

    @SubscribeEvent
    public static void staggerTick(EntityTickEvent.Post event) {
        // Only the server copy of an entity clears the entry, since the client copy shares its UUID.
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide) return;
        // Only entities with a stagger entry do any more work.
        Long expiry = STAGGER_EXPIRY.get(entity.getUUID());
        if (expiry == null) return;
        // After expiry the modifier comes off and both entries go. The conditional remove leaves
        // the entry alone if a newer expiry has replaced the one just read.
        if (entity.level().getGameTime() >= expiry) {
            var attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
            if (attackSpeed != null) attackSpeed.removeModifier(STAGGER_ATTACK_SPEED);
            STAGGER_EXPIRY.remove(entity.getUUID(), expiry);
            STAGGER_NEXT_MOB_ATTACK.remove(entity.getUUID());
        }
    }

    @SubscribeEvent
    public static void staggerCleanup(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide) return;
        // Runs cleanup only when an entry existed, and does the same work as staggerTick so the
        // slowdown does not outlive the stagger.
        if (STAGGER_EXPIRY.remove(entity.getUUID()) == null) return;
        STAGGER_NEXT_MOB_ATTACK.remove(entity.getUUID());
        var attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) attackSpeed.removeModifier(STAGGER_ATTACK_SPEED);
    }

    @SubscribeEvent
    public static void magnetism(PlayerTickEvent.Post event) {
        // Runs every fifth tick. A player without Magnetism on the main hand stops at the level
        // check.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 0) return;
        int level = level(player, player.getMainHandItem(), Definition.MAGNETISM);
        if (level == 0) return;
        // The radius is 3 + level capped by the config, so level 2 gives 5 blocks unless the
        // config is smaller.
        double radius = Math.min(ServerConfig.searchRadius(), 3 + level);
        var box = player.getBoundingBox().inflate(radius);
        var nearby = new ArrayList<ItemEntity>(32);
        // At most 32 living item entities without a pickup delay are collected.
        player.serverLevel().getEntities(
                EntityTypeTest.forClass(ItemEntity.class),
                box,
                entity -> entity.isAlive() && !entity.hasPickUpDelay(),
                nearby,
                32
        );
        for (var item : nearby) {
            // Items whose owner is another entity are left alone.
            if (item.getOwner() != null && item.getOwner() != player) continue;
            // Pulls toward a point half a block above the feet. Items within 0.3 blocks (0.09
            // squared) are skipped.
            var delta = player.position().add(0, .5, 0).subtract(item.position());
            if (delta.lengthSqr() < .09) continue;
            var current = item.getDeltaMovement();
            var next = Rules.magnetismVelocity(current.x, current.y, current.z,
                    delta.x, delta.y, delta.z, level, ServerConfig.strength());
            item.setDeltaMovement(next.x(), next.y(), next.z());
        }
    }

    @SubscribeEvent
    public static void movement(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs before the attribute check, so it happens on every tick even for a player without
        // movement speed.
        EnduranceState.validateHeldTool(player);
        var feet = player.getItemBySlot(EquipmentSlot.FEET);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;

        // Trailblazer needs sprinting on a block with a sturdy top face, out of water. It adds
        // min(.06, .02 × level × strength), for example .04 at level 2 and strength 1.
        ResourceLocation trailId = ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "trailblazer_speed");
        int level = level(player, feet, Definition.TRAILBLAZER);
        var groundPos = player.blockPosition().below();
        boolean ground = player.onGround() && player.level().getBlockState(groundPos).isFaceSturdy(player.level(), groundPos, Direction.UP);
        if (level > 0 && player.isSprinting() && ground && !player.isInWater()) {
            double amount = Math.min(.06, .02 * level * ServerConfig.strength());
            speed.addOrUpdateTransientModifier(new AttributeModifier(trailId, amount, AttributeModifier.Operation.ADD_VALUE));
            // The trail particles appear every tenth tick.
            if (player.tickCount % 10 == 0)
                player.serverLevel().sendParticles(ParticleTypes.END_ROD,
                        player.getX(), player.getY() + .08, player.getZ(), 2, .16, .03, .16, .005);
        } else speed.removeModifier(trailId);

        ResourceLocation sureId = ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "surefooted_speed");
        level = level(player, feet, Definition.SUREFOOTED);
        // The block under the feet: soul sand and honey are lower than a full block, so the
        // player's own block position is already inside them.
        var under = player.level().getBlockState(player.getOnPos());
        // Surefooted works on the soul speed blocks and honey, adding min(.05, .025 × level ×
        // strength), and is removed otherwise.
        if (level > 0 && player.onGround() && (under.is(BlockTags.SOUL_SPEED_BLOCKS)
                || under.is(Blocks.HONEY_BLOCK)))
            speed.addOrUpdateTransientModifier(new AttributeModifier(sureId,
                    Math.min(.05, .025 * level * ServerConfig.strength()), AttributeModifier.Operation.ADD_VALUE));
        else speed.removeModifier(sureId);

        int frostguard = 0;
        for (var armor : player.getArmorSlots())
            frostguard = Math.max(frostguard, level(player, armor, Definition.FROSTGUARD));
        // Rules computes the new freeze ticks from the tick count and the freezing flag. They are
        // written only when they change.
        if (frostguard > 0) {
            int current = player.getTicksFrozen();
            int reduced = Rules.frostguardFreezeTicks(
                    current,
                    frostguard,
                    ServerConfig.strength(),
                    player.tickCount,
                    player.isFreezing()
            );
            if (reduced != current) player.setTicksFrozen(reduced);
        }

        // Deep Lungs replaces the air supply with what Rules returns, given whether the eyes are
        // in water.
        int headLevel = level(player, player.getItemBySlot(EquipmentSlot.HEAD), Definition.DEEP_LUNGS);
        if (headLevel > 0)
            player.setAirSupply(Rules.deepLungsAirSupply(
                    player.getAirSupply(),
                    player.getMaxAirSupply(),
                    headLevel,
                    player.tickCount,
                    player.isEyeInFluidType(NeoForgeMod.WATER_TYPE.value())
            ));

        int recovery = 0;
        for (var armor : player.getArmorSlots())
            recovery = Math.max(recovery, level(player, armor, Definition.RECOVERY));
        // Recovery needs missing health, food of at least 18 and natural regeneration on. The
        // cooldown max(80, 240 / level) is 240 ticks at level 1, 120 at level 2 and 80 from level
        // 3 up.
        if (recovery > 0 && player.getHealth() < player.getMaxHealth()
                && player.getFoodData().getFoodLevel() >= 18
                && player.serverLevel().getGameRules().getBoolean(GameRules.RULE_NATURAL_REGENERATION)
                && state(player).take("recovery", player.level().getGameTime(), Math.max(80, 240 / recovery))) {
            // Each heal costs 3 exhaustion and restores min(.5, .5 × strength).
            player.getFoodData().addExhaustion(3.0F);
            player.heal((float) Math.min(.5, .5 * ServerConfig.strength()));
        }

        // Glider reads the chest slot and takes velocity before either adjustment below.
        int glider = level(player, player.getItemBySlot(EquipmentSlot.CHEST), Definition.GLIDER);
        var velocity = player.getDeltaMovement();
        // Descent slows by up to 0.018 per tick, but vertical velocity never becomes positive.
        // The client moves its own player, so each change below is marked to be sent to it.
        if (glider > 0 && player.isFallFlying() && velocity.y < 0) {
            // Level 2 at strength 1 adds .012, so a y velocity of -0.01 becomes 0 rather than
            // 0.002.
            player.setDeltaMovement(velocity.x,
                    Math.min(0, velocity.y + Math.min(.018, .006 * glider * ServerConfig.strength())),
                    velocity.z);
            player.hurtMarked = true;
        }

        // Wall Grip needs forward input, a horizontal collision and a fall faster than .15, which
        // it clamps to exactly -.15.
        int grip = level(player, feet, Definition.WALL_GRIP);
        if (grip > 0 && player.horizontalCollision && player.zza > .05F
                && !player.onGround() && velocity.y < -.15) {
            player.setDeltaMovement(velocity.x, -.15, velocity.z);
            player.hurtMarked = true;
        }
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // Steadfast uses the highest level among the armor pieces and scales knockback strength by
        // 1 minus Rules.reduction, with .35 passed as the limit.
        if (!(event.getEntity() instanceof Player player)) return;
        int level = 0;
        for (var armor : player.getArmorSlots())
            level = Math.max(level, level(player, armor, Definition.STEADFAST));
        if (level > 0)
            event.setStrength((float) (event.getStrength()
                    * (1 - Rules.reduction(level, .10 * ServerConfig.strength(), .35))));
    }

    @SubscribeEvent
    public static void softLanding(LivingFallEvent event) {
        // Every player's fall that can hurt comes here; the flyable-fall event is only for
        // players who may fly, and they take no fall damage.
        if (!(event.getEntity() instanceof Player player)) return;
        // Soft Landing is read from the chest slot and scales the fall damage multiplier by 1
        // minus Rules.reduction, with .30 passed as the limit.
        int level = level(player, player.getItemBySlot(EquipmentSlot.CHEST), Definition.SOFT_LANDING);
        if (level > 0)
            event.setDamageMultiplier((float) (event.getDamageMultiplier()
                    * (1 - Rules.reduction(level, .12 * ServerConfig.strength(), .30))));
    }
}
