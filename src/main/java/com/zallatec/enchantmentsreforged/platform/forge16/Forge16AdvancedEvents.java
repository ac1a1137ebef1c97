/*
 * Applies the advanced enchantment effects by reacting to Forge sound, hurt, living-update,
 * entity-join, player-tick, logout and server-stop events. Per-player TemporaryState objects, kept
 * in STATES by UUID and created lazily by state(), carry short windows between calls: the
 * Counterguard value that armCounterguard stores and combatBonus later consumes, and the hit
 * counts for Momentum and Frostbite. Stagger is split over two handlers: combatBonus adds the
 * STAGGER_ATTACK_SPEED modifier and records an expiry in STAGGER_EXPIRY, and staggerTick removes
 * the modifier once the entity's field_70173_aa reaches that value. Logout drops one player's
 * state, and server stop clears every shared collection.
 */
package com.zallatec.enchantmentsreforged.platform.forge16;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.FishingBobberEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.FishingRodItem;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.PlaySoundAtEntityEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Event hooks for the advanced enchantments. */
@Mod.EventBusSubscriber(modid = EnchantmentsReforgedForge16.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge16AdvancedEvents {
    /**
     * Keyed by UUID, so entries stay until logout or stopped removes them; the concurrent map is
     * shared by state() and those handlers.
     */
    private static final Map<UUID, TemporaryState> STATES = new ConcurrentHashMap<>();
    /**
     * Attackers with a Cleaving Edge sweep in progress; a nested combatBonus call for the same
     * attacker during the sweep finds the UUID present and cannot start a second sweep.
     */
    private static final Set<UUID> CLEAVING = ConcurrentHashMap.newKeySet();
    /**
     * Weak keys let entities no longer referenced elsewhere drop out even if staggerTick never
     * removes them.
     */
    private static final Map<LivingEntity, Integer> STAGGER_EXPIRY = new WeakHashMap<>();
    private static final UUID STAGGER_ATTACK_SPEED =
            UUID.fromString("d33150df-d287-4f34-94a4-a519df7312de");
    /**
     * One modifier id per armor slot, in the same HEAD, CHEST, LEGS, FEET order as the slots array
     * in playerTick, which indexes both with the same i.
     */
    private static final UUID[] VITALITY = {
            id("vitality_head"), id("vitality_chest"), id("vitality_legs"), id("vitality_feet")
    };

    private Forge16AdvancedEvents() {
    }

    /**
     * Cancels step sounds, which a player plays in the player category, for a grounded player
     * wearing Featherstep boots, at the chance Rules.featherstepChance gives.
     */
    @SubscribeEvent
    public static void featherstep(PlaySoundAtEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayerEntity)
                || event.getCategory() != SoundCategory.PLAYERS) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntity();
        if (player.func_175149_v() || !player.func_233570_aj_()) {
            return;
        }
        SoundEvent sound = event.getSound();
        // Only sounds whose registry path ends in ".step" qualify; a sound without a registry name
        // is let through.
        if (sound == null || sound.getRegistryName() == null
                || !sound.getRegistryName().func_110623_a().endsWith(".step")) {
            return;
        }
        int level = level(player.func_184582_a(EquipmentSlotType.FEET), Definition.FEATHERSTEP);
        if (level > 0 && player.func_70681_au().nextFloat()
                < Rules.featherstepChance(level, 1.0, 1.0)) {
            event.setCanceled(true);
        }
    }

    /**
     * Arms a Counterguard window for 80 + 20 * level ticks holding the shield's level, e.g. level
     * 2 gives 120 ticks with value 2, which combatBonus consumes on the player's next qualifying
     * hit. It is not subscribed to any event, so it acts only when called directly. A null
     * attacker, or a player attacker while player.func_184102_h().func_71219_W() is false, arms
     * nothing.
     */
    public static void armCounterguard(
            ServerPlayerEntity player,
            ItemStack shield,
            LivingEntity attacker) {
        if (attacker == null || attacker instanceof PlayerEntity
                && !player.func_184102_h().func_71219_W()) {
            return;
        }
        int level = level(shield, Definition.COUNTERGUARD);
        if (level > 0) {
            state(player).arm("counterguard", player.field_70173_aa, 80 + 20 * level, level);
        }
    }

    @SubscribeEvent
    public static void combatBonus(LivingHurtEvent event) {
        // The entity from func_76346_g() must be a server player and func_76364_f() must return
        // that same entity.
        if (!(event.getSource().func_76346_g() instanceof ServerPlayerEntity)
                || event.getSource().func_76364_f() != event.getSource().func_76346_g()) {
            return;
        }
        ServerPlayerEntity attacker = (ServerPlayerEntity) event.getSource().func_76346_g();
        LivingEntity target = event.getEntityLiving();
        if (target == attacker
                || target instanceof PlayerEntity && !attacker.func_184102_h().func_71219_W()) {
            return;
        }
        ItemStack weapon = attacker.func_184614_ca();
        TemporaryState state = state(attacker);
        // Each bonus below is passed the amount already raised by the earlier ones; the bonus
        // arithmetic itself lives in Rules.addCappedDamageBonus.
        float amount = event.getAmount();

        int executioner = level(weapon, Definition.EXECUTIONER);
        // Example: with func_110138_aP() of 20 the target qualifies at func_110143_aJ() of 6 or
        // less.
        if (executioner > 0 && target.func_110143_aJ() <= target.func_110138_aP() * 0.30F) {
            amount = Rules.addCappedDamageBonus(amount, executioner, 1, 0.05, 0.18, 1.0);
        }

        int precision = level(weapon, Definition.PRECISION);
        if (precision > 0 && Rules.charged(attacker.func_184825_o(0.5F))
                && target.func_110143_aJ() >= target.func_110138_aP()) {
            amount = Rules.addCappedDamageBonus(amount, precision, 1, 0.04, 0.15, 1.0);
        }

        int momentum = level(weapon, Definition.MOMENTUM);
        if (momentum > 0) {
            // The count passed on is hits - 1 floored at 0, so a hits value of 1 adds nothing and
            // 3 passes a count of 2.
            int hits = state.hit("momentum", target.func_110124_au(),
                    attacker.field_70173_aa, 50, 4);
            amount = Rules.addCappedDamageBonus(amount, momentum, Math.max(0, hits - 1),
                    0.025, 0.20, 1.0);
        }

        // A value of 0 means nothing is pending; the bonus uses the stored shield level, not a
        // weapon level.
        int counterguard = state.consumeValue("counterguard", attacker.field_70173_aa);
        if (counterguard > 0) {
            amount = Rules.addCappedDamageBonus(amount, counterguard, 1, 0.025, 0.12, 1.0);
        }

        int cleaving = level(weapon, Definition.CLEAVING_EDGE);
        if (cleaving > 0 && Rules.charged(attacker.func_184825_o(0.5F))
                && attacker.field_70170_p instanceof ServerWorld
                && CLEAVING.add(attacker.func_110124_au())) {
            try {
                ServerWorld world = (ServerWorld) attacker.field_70170_p;
                // The radius grows by 0.25 per level up to level 3, giving 2.75 at level 1 and
                // 3.25 at level 3 and above.
                double radius = 2.5 + 0.25 * Math.min(cleaving, 3);
                for (LivingEntity swept : world.func_175647_a(
                        LivingEntity.class,
                        target.func_174813_aQ().func_186662_g(radius),
                        entity -> entity != target
                                && entity != attacker
                                && entity.func_70089_S()
                                && (!(entity instanceof PlayerEntity)
                                        || attacker.func_184102_h().func_71219_W()))) {
                    // Only swept entities whose func_200600_R() equals the target's are hit, each
                    // for 10% of the boosted amount at level 1 and 20% from level 2, e.g. 10
                    // damage at level 2 deals 2.
                    if (target.func_200600_R() == swept.func_200600_R()) {
                        swept.func_70097_a(DamageSource.func_76365_a(attacker),
                                amount * (0.10F * Math.min(cleaving, 2)));
                    }
                }
            } finally {
                // Removing in finally keeps the attacker from being locked out of later sweeps if
                // the damage call throws.
                CLEAVING.remove(attacker.func_110124_au());
            }
        }
        if (amount != event.getAmount()) {
            event.setAmount(amount);
        }

        int frostbite = level(weapon, Definition.FROSTBITE);
        // Fires when state.hit reports 3 or more for this target; the base duration 30 + 10 *
        // level, e.g. 50 at level 2, is first adjusted for the target's Frostguard armor.
        if (frostbite > 0 && state.hit("frostbite", target.func_110124_au(),
                attacker.field_70173_aa, 60, 3) >= 3) {
            target.func_195064_c(new EffectInstance(
                    Effects.field_76421_d,
                    frostguardSlowTicks(target, 30 + 10 * frostbite),
                    0));
        }

        int stagger = level(weapon, Definition.STAGGER);
        // Computed even when stagger is 0; the stagger > 0 test below keeps it from being used
        // then.
        double chance = Rules.activationChance(stagger, 0.08, 0.12, 0.12, 1.0, 0.75);
        if (stagger > 0 && Rules.charged(attacker.func_184825_o(0.5F))
                && attacker.func_70681_au().nextFloat() < chance
                && target.func_195064_c(new EffectInstance(Effects.field_76421_d, 30, 0))) {
            // Each new stagger moves the expiry to 30 ticks ahead, matching the effect length,
            // while the modifier is added only when absent, so repeated staggers extend the window
            // instead of stacking.
            STAGGER_EXPIRY.put(target, target.field_70173_aa + 30);
            ModifiableAttributeInstance speed =
                    target.func_110148_a(Attributes.field_233825_h_);
            if (speed != null && speed.func_111127_a(STAGGER_ATTACK_SPEED) == null) {
                // MULTIPLY_TOTAL with -0.50 halves the attribute's final value.
                speed.func_233767_b_(new AttributeModifier(
                        STAGGER_ATTACK_SPEED,
                        "stagger_attack_speed",
                        -0.50,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            }
        }
    }

    @SubscribeEvent
    public static void staggerTick(LivingEvent.LivingUpdateEvent event) {
        LivingEntity entity = event.getEntityLiving();
        Integer expiry = STAGGER_EXPIRY.get(entity);
        // This runs on every update of every living entity, so entities with no entry or an expiry
        // not yet reached return after one map lookup.
        if (expiry == null || entity.field_70173_aa < expiry) {
            return;
        }
        ModifiableAttributeInstance speed = entity.func_110148_a(Attributes.field_233825_h_);
        if (speed != null) {
            speed.func_188479_b(STAGGER_ATTACK_SPEED);
        }
        STAGGER_EXPIRY.remove(entity);
    }

    @SubscribeEvent
    public static void joinWorld(EntityJoinWorldEvent event) {
        if (!(event.getEntity() instanceof FishingBobberEntity) || event.getWorld().field_72995_K) {
            return;
        }
        FishingBobberEntity hook = (FishingBobberEntity) event.getEntity();
        if (!(hook.func_234616_v_() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity angler = (ServerPlayerEntity) hook.func_234616_v_();
        ItemStack rod = angler.func_184614_ca();
        // The off-hand stack is used only when the main-hand stack is not a fishing rod.
        if (!(rod.func_77973_b() instanceof FishingRodItem)) {
            rod = angler.func_184592_cb();
        }
        if (!(rod.func_77973_b() instanceof FishingRodItem)) {
            return;
        }
        // Example: Deepwater Bait 4 in a biome whose key path contains "deep_ocean" gives 3, plus
        // Treasure Seeker 1 gives 1, for 4; elsewhere only Treasure Seeker, capped at 2, counts.
        int bonus = 0;
        int deepwater = level(rod, Definition.DEEPWATER_BAIT);
        int treasure = level(rod, Definition.TREASURE_SEEKER);
        ResourceLocation biome = ForgeRegistries.BIOMES.getKey(
                angler.field_70170_p.func_226691_t_(angler.func_233580_cy_()));
        if (deepwater > 0 && biome != null && biome.func_110623_a().contains("deep_ocean")) {
            bonus += Math.min(3, deepwater);
        }
        if (treasure > 0) {
            bonus += Math.min(2, treasure);
        }
        if (bonus <= 0) {
            return;
        }
        // Any RuntimeException from the reflective read or write leaves the bobber's luck value as
        // it was.
        try {
            int luck = (Integer) ObfuscationReflectionHelper.getPrivateValue(
                    FishingBobberEntity.class, hook, "field_191518_aw");
            ObfuscationReflectionHelper.setPrivateValue(
                    FishingBobberEntity.class, hook, luck + bonus, "field_191518_aw");
        } catch (RuntimeException ignored) {
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        ModifiableAttributeInstance maxHealth = player.func_110148_a(Attributes.field_233818_a_);
        if (maxHealth != null) {
            EquipmentSlotType[] slots = {
                    EquipmentSlotType.HEAD,
                    EquipmentSlotType.CHEST,
                    EquipmentSlotType.LEGS,
                    EquipmentSlotType.FEET
            };
            for (int i = 0; i < slots.length; i++) {
                int level = level(player.func_184582_a(slots[i]), Definition.VITALITY);
                // Each slot's modifier is removed and re-added every tick, so armor changes take
                // effect on the next tick; e.g. Vitality 3 on the helmet and 2 on the boots give
                // +1.5 and +1.0 under two ids.
                maxHealth.func_188479_b(VITALITY[i]);
                if (level > 0) {
                    maxHealth.func_233767_b_(new AttributeModifier(
                            VITALITY[i],
                            "vitality_" + slots[i].func_188450_d(),
                            0.50 * level,
                            AttributeModifier.Operation.ADDITION));
                }
            }
        }
        int glider = level(player.func_184582_a(EquipmentSlotType.CHEST), Definition.GLIDER);
        Vector3d motion = player.func_213322_ci();
        // Level 2 adds 0.012, so -0.5 becomes -0.488; levels 3 and up add the 0.018 cap, and
        // Math.min with 0 keeps the result from turning upward, e.g. -0.01 at level 3 becomes 0.
        if (glider > 0 && player.func_184613_cA() && motion.field_72448_b < 0.0) {
            double eased = Math.min(
                    0.0,
                    motion.field_72448_b + Math.min(0.018, 0.006 * glider));
            player.func_213293_j(motion.field_72450_a, eased, motion.field_72449_c);
            // The client moves its own player, so the change is marked to be sent to it.
            player.field_70133_I = true;
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getPlayer().func_110124_au());
        Forge16EnduranceState.logout(event.getPlayer().func_110124_au());
    }

    @SubscribeEvent
    public static void stopped(FMLServerStoppedEvent event) {
        // Empties every static collection so nothing carries over into a later server run in the
        // same process.
        STATES.clear();
        CLEAVING.clear();
        STAGGER_EXPIRY.clear();
        Forge16EnduranceState.clear();
    }

    private static int level(ItemStack stack, Definition definition) {
        // Looks up the registered enchantment for the definition in Forge16Enchantments.ALL and
        // returns what EnchantmentHelper.func_77506_a reports for the stack.
        return EnchantmentHelper.func_77506_a(
                Forge16Enchantments.ALL.get(definition).get(), stack);
    }

    /** Slow duration for the wearer, adjusted by the highest Frostguard level on their armor. */
    public static int frostguardSlowTicks(LivingEntity wearer, int ticks) {
        int frostguard = 0;
        // Takes the highest Frostguard level over the items from func_184193_aE(); a wearer with
        // none passes 0 to Rules.
        for (ItemStack armor : wearer.func_184193_aE()) {
            frostguard = Math.max(frostguard, level(armor, Definition.FROSTGUARD));
        }
        return Rules.frostguardFallbackSlowTicks(ticks, frostguard, 1.0);
    }

    private static TemporaryState state(ServerPlayerEntity player) {
        TemporaryState state = STATES.get(player.func_110124_au());
        if (state == null) {
            state = new TemporaryState();
            STATES.put(player.func_110124_au(), state);
        }
        return state;
    }

    private static UUID id(String name) {
        // nameUUIDFromBytes is deterministic, so each name gives the same id on every call and
        // run, which lets playerTick remove the modifier it added earlier.
        return UUID.nameUUIDFromBytes(
                ("enchantmentsreforged:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
