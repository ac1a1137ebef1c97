/*
 * Adds melee combat bonuses for server players from enchantments on the weapon or shield.
 * beforeDamage raises the damage of a direct hit and then applies slowing, freezing and stagger
 * effects. shieldBlock and afterDamage arm one-shot bonuses in a per-player TemporaryState, which
 * the attacker's next beforeDamage consumes. Stagger lowers the target's attack speed until a
 * game-time expiry: tick removes the modifier once that time is reached, and entityLeave removes
 * it early. serverStoppedCleanup empties both maps.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge26;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class NeoForge26CombatBonuses {
    /**
     * Registry keys for this mod's enchantments, resolved against the live registry on each event,
     * so a missing entry reads as level 0.
     */
    private static final ResourceKey<Enchantment> EXECUTIONER = key("executioner");
    private static final ResourceKey<Enchantment> PRECISION = key("precision");
    private static final ResourceKey<Enchantment> MOMENTUM = key("momentum");
    private static final ResourceKey<Enchantment> RETALIATION = key("retaliation");
    private static final ResourceKey<Enchantment> FROSTBITE = key("frostbite");
    private static final ResourceKey<Enchantment> UNDERTOW = key("undertow");
    private static final ResourceKey<Enchantment> STAGGER = key("stagger");
    private static final ResourceKey<Enchantment> COUNTERGUARD = key("counterguard");
    private static final ResourceKey<Enchantment> GUARDING = key("guarding");
    /**
     * A fixed modifier id makes a repeat stagger replace the existing modifier instead of
     * stacking, and lets removeModifier find it later.
     */
    private static final ResourceLocation STAGGER_ATTACK_SPEED = ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "stagger_attack_speed");
    /**
     * Keyed by the attacking or blocking player's UUID, and shared by the hit counters and the
     * armed retaliation and counterguard values.
     */
    private static final Map<UUID, TemporaryState> STATES = new ConcurrentHashMap<>();
    /**
     * Keyed by the staggered target's UUID; the value is the game time at which its attack-speed
     * modifier is removed.
     */
    private static final Map<UUID, Long> STAGGER_EXPIRY = new ConcurrentHashMap<>();

    private NeoForge26CombatBonuses() {
    }

    private static ResourceKey<Enchantment> key(String id) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", id));
    }

    /**
     * Only direct hits count: an arrow's damage source has the arrow as direct entity and fails
     * the check. Self-hits are excluded, and players are hit only when the PvP option is on.
     */
    public static void beforeDamage(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        if (event.getSource().getDirectEntity() != attacker || event.getEntity() == attacker
                || event.getEntity() instanceof Player && !NeoForge26VampirismConfig.PVP.get()) return;

        HolderLookup.RegistryLookup<Enchantment> registry = attacker.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ItemStack weapon = attacker.getMainHandItem();
        float amount = event.getNewDamage();

        int executioner = registry.get(EXECUTIONER).map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, weapon)).orElse(0);
        // Executioner applies at or below 30% of max health, for example health 6 or less on a
        // 20-health target.
        if (executioner > 0 && event.getEntity().getHealth() <= event.getEntity().getMaxHealth() * 0.30F) {
            amount = Rules.addCappedDamageBonus(amount, executioner, 1, 0.05, 0.18, NeoForge26VampirismConfig.STRENGTH.get());
        }
        int precision = registry.get(PRECISION).map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, weapon)).orElse(0);
        // Precision needs a charged swing and a target at full health, so only the opening blow of
        // a fight qualifies.
        if (precision > 0 && Rules.charged(attacker.getAttackStrengthScale(0.5F))
                && event.getEntity().getHealth() >= event.getEntity().getMaxHealth()) {
            amount = Rules.addCappedDamageBonus(amount, precision, 1, 0.04, 0.15, NeoForge26VampirismConfig.STRENGTH.get());
        }

        int momentum = registry.get(MOMENTUM).map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, weapon)).orElse(0);
        // The state is created even without Momentum because the retaliation and counterguard
        // values below are read from it on every qualifying hit.
        TemporaryState state = STATES.computeIfAbsent(attacker.getUUID(), ignored -> new TemporaryState());
        if (momentum > 0) {
            int hits = state.hit("momentum", event.getEntity().getUUID(), attacker.tickCount, 50, 4);
            // The bonus is fed hits minus one, so the first hit on a target adds nothing and later
            // hits each add a step.
            amount = Rules.addCappedDamageBonus(amount, momentum, Math.max(0, hits - 1), 0.025, 0.20, NeoForge26VampirismConfig.STRENGTH.get());
        }
        // Retaliation and counterguard are consumed whatever weapon is held, so the next
        // qualifying hit spends them.
        int retaliation = state.consumeValue("retaliation", attacker.tickCount);
        if (retaliation > 0) {
            amount = Rules.addCappedDamageBonus(amount, retaliation, 1, 0.06, 0.15, NeoForge26VampirismConfig.STRENGTH.get());
        }
        int counterguard = state.consumeValue("counterguard", attacker.tickCount);
        if (counterguard > 0) {
            amount = Rules.addCappedDamageBonus(amount, counterguard, 1, 0.025, 0.12, NeoForge26VampirismConfig.STRENGTH.get());
        }
        // Damage is written back before the effects below, so the effects never change the damage
        // of this hit.
        event.setNewDamage(amount);

        LivingEntity target = event.getEntity();
        int frostbite = registry.get(FROSTBITE).map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, weapon)).orElse(0);
        if (frostbite > 0 && state.hit("frostbite", target.getUUID(), attacker.tickCount, 60, 3) >= 3) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + 10 * frostbite, 0), attacker);
            target.setTicksFrozen(Math.min(140, target.getTicksFrozen() + 10 * frostbite));
        }
        int undertow = registry.get(UNDERTOW).map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, weapon)).orElse(0);
        if (undertow > 0 && target.isInWaterOrRain()) {
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30 + 10 * undertow, 0), attacker);
        }
        int stagger = registry.get(STAGGER).map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, weapon)).orElse(0);
        // The chance is computed even at level 0, but the stagger > 0 check below keeps it from
        // being used then.
        double chance = Rules.activationChance(stagger, 0.08, NeoForge26VampirismConfig.CHANCE.get(), 0.12, NeoForge26VampirismConfig.STRENGTH.get(), 0.75);
        if (stagger > 0 && Rules.charged(attacker.getAttackStrengthScale(0.5F))
                && attacker.getRandom().nextFloat() < chance
                && target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 0), attacker)) {
            // The 30-tick expiry matches the Slowness duration applied above.
            STAGGER_EXPIRY.put(target.getUUID(), attacker.level().getGameTime() + 30L);
            AttributeInstance attackSpeed = target.getAttribute(Attributes.ATTACK_SPEED);
            if (attackSpeed != null) {
                // ADD_MULTIPLIED_BASE with -0.20 takes 20% of the base attack speed away.
                attackSpeed.addOrUpdateTransientModifier(new AttributeModifier(STAGGER_ATTACK_SPEED, -0.20, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
        }
    }

    public static void shieldBlock(LivingShieldBlockEvent event) {
        // Only the original block decision counts, and the shield is read from the item the player
        // is using.
        if (!(event.getEntity() instanceof ServerPlayer player) || !event.getOriginalBlock()) return;
        HolderLookup.RegistryLookup<Enchantment> registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ItemStack shield = player.getUseItem();
        int guarding = registry.get(GUARDING).map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, shield)).orElse(0);
        // The chance is 12% per level, capped at 45%: level 3 gives 36%, while level 4 would give
        // 48% and is capped.
        if (guarding > 0 && player.getRandom().nextFloat() < Math.min(0.45, 0.12 * guarding)) {
            event.setShieldDamage(0);
        }
        int counterguard = registry.get(COUNTERGUARD).map(e -> EnchantmentHelper.getItemEnchantmentLevel(e, shield)).orElse(0);
        if (counterguard > 0) {
            STATES.computeIfAbsent(player.getUUID(), ignored -> new TemporaryState())
                    .arm("counterguard", player.tickCount, 80 + 20 * counterguard, counterguard);
        }
    }

    public static void afterDamage(LivingDamageEvent.Post event) {
        // Only a server player who actually took damage arms Retaliation; zero-damage hits are
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer wearer) || event.getNewDamage() <= 0.0F) return;
        Optional<Holder.Reference<Enchantment>> holder = wearer.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(RETALIATION);
        if (holder.isEmpty()) return;
        int level = EnchantmentHelper.getItemEnchantmentLevel(holder.get(), wearer.getMainHandItem());
        if (level > 0) {
            STATES.computeIfAbsent(wearer.getUUID(), ignored -> new TemporaryState())
                    .arm("retaliation", wearer.tickCount, 100 + 20 * level, level);
        }
    }

    public static void tick(EntityTickEvent.Post event) {
        // Only the server copy of an entity clears the entry, since the client copy shares its UUID.
        if (!(event.getEntity() instanceof LivingEntity entity) || entity.level().isClientSide()) return;
        Long expiry = STAGGER_EXPIRY.get(entity.getUUID());
        // Nothing happens until game time reaches the stored expiry, so the modifier lasts at
        // least the 30 ticks set in beforeDamage.
        if (expiry == null || entity.level().getGameTime() < expiry) return;
        AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
        if (attackSpeed != null) attackSpeed.removeModifier(STAGGER_ATTACK_SPEED);
        // The two-argument remove deletes the entry only if it still holds this expiry, so a newer
        // stagger stored meanwhile is kept.
        STAGGER_EXPIRY.remove(entity.getUUID(), expiry);
    }

    public static void entityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity entity && !entity.level().isClientSide()
                && STAGGER_EXPIRY.remove(entity.getUUID()) != null) {
            AttributeInstance attackSpeed = entity.getAttribute(Attributes.ATTACK_SPEED);
            if (attackSpeed != null) attackSpeed.removeModifier(STAGGER_ATTACK_SPEED);
        }
    }

    /**
     * Both maps are static, so without this, entries would carry over into the next server started
     * in the same process.
     */
    public static void serverStoppedCleanup(ServerStoppedEvent ignored) {
        STATES.clear();
        STAGGER_EXPIRY.clear();
    }
}
