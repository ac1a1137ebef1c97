/*
 * Applies enchantment effects from Forge-bus events on the server. Shield blocks may spare the
 * shield and arm a counterguard bonus, which the player's next qualifying hit consumes; that hit
 * may also cleave nearby entities of the target's type. Fishing hooks gain luck, and at the end of
 * each player tick vitality health modifiers are reapplied and glider falls are slowed. Per-player
 * TemporaryState objects sit in STATES, are created on first use and are dropped on logout or
 * server stop. Enchantment levels all come from level(), which yields 0 for enchantments the
 * config disables.
 */
package com.zallatec.enchantmentsreforged.platform.forge18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@Mod.EventBusSubscriber(modid = EnchantmentsReforgedForge18.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge18AdvancedEvents {
    /**
     * One TemporaryState per player UUID, created by state() and removed on logout.
     */
    private static final Map<UUID, TemporaryState> STATES = new ConcurrentHashMap<>();
    // Attackers currently dealing cleave damage, so the resulting hurt events do not cleave again
    private static final Set<UUID> CLEAVING = ConcurrentHashMap.newKeySet();
    /**
     * Fixed name-based modifier ids, one per armour slot, in the same order as the slots array in
     * playerTick, so each tick can remove exactly the modifier it added before.
     */
    private static final UUID[] VITALITY = {
        id("vitality_head"), id("vitality_chest"), id("vitality_legs"), id("vitality_feet")
    };

    private Forge18AdvancedEvents() {
    }

    @SubscribeEvent
    public static void shieldBlock(ShieldBlockEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.f_19853_.f_46443_ || event.getBlockedDamage() <= 0.0F || !event.shieldTakesDamage()) {
            return;
        }
        ItemStack shield = player.m_21211_();
        int guarding = level(player, shield, Definition.GUARDING);
        // The chance is 12% per level, capped at 45%: level 3 gives 0.36, while level 4 gives 0.48
        // and is capped to 0.45.
        if (guarding > 0 && player.m_21187_().nextFloat() < Math.min(0.45F, 0.12F * guarding)) {
            event.setShieldTakesDamage(false);
        }
        if (event.getDamageSource().m_7639_() instanceof LivingEntity && (!(event.getDamageSource().m_7639_() instanceof Player) || Forge18ServerConfig.pvp())) {
            int counterguard = level(player, shield, Definition.COUNTERGUARD);
            if (counterguard > 0) {
                // The window is 80 + 20 × level (level 2: 120), counted from f_19797_, and the
                // level is stored as the value that the next hit consumes.
                state(player).arm("counterguard", player.f_19797_, 80 + 20 * counterguard, counterguard);
            }
        }
    }

    @SubscribeEvent
    public static void combatBonus(LivingHurtEvent event) {
        // Only sources whose m_7639_ and m_7640_ are the same ServerPlayer are handled.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker) || event.getSource().m_7640_() != attacker) return;
        LivingEntity target = event.getEntityLiving();
        // These checks run before the counterguard value is consumed, so self-hits and blocked PvP
        // hits leave the bonus armed.
        if (target == attacker || target instanceof Player && !Forge18ServerConfig.pvp()) return;
        TemporaryState state = state(attacker);
        int counterguard = state.consumeValue("counterguard", attacker.f_19797_);
        float amount = event.getAmount();
        if (counterguard > 0) amount = Rules.addCappedDamageBonus(amount, counterguard, 1, 0.025, 0.12, Forge18ServerConfig.strength());
        int cleaving = level(attacker, attacker.m_21205_(), Definition.CLEAVING_EDGE);
        // CLEAVING.add returns false while this attacker is already cleaving, so it acts as the
        // re-entry guard; the finally block frees the attacker even if dealing damage throws.
        if (cleaving > 0 && Rules.charged(attacker.m_36403_(0.5F)) && attacker.f_19853_ instanceof ServerLevel level && CLEAVING.add(attacker.m_142081_())) {
            try {
                // The radius is 2.75 at level 1 and stops growing at 3.25 from level 3.
                double radius = 2.5 + 0.25 * Math.min(cleaving, 3);
                for (LivingEntity swept : level.m_6443_(
                    LivingEntity.class,
                    target.m_142469_().m_82400_(radius),
                    entity -> entity != target && entity != attacker && entity.m_6084_() && (!(entity instanceof Player) || Forge18ServerConfig.pvp())
                )) {
                    // Only entities with the same m_6095_ as the target take splash damage.
                    if (target.m_6095_().equals(swept.m_6095_())) {
                        // The splash is 10% of the hit at level 1 and 20% from level 2, taken
                        // after any counterguard bonus; for example, an 8-point hit at level 2
                        // deals 1.6.
                        swept.m_6469_(DamageSource.m_19344_(attacker), amount * (0.1F * Math.min(cleaving, 2)));
                    }
                }
            } finally {
                CLEAVING.remove(attacker.m_142081_());
            }
        }
        // The event is written only when a bonus changed the amount.
        if (amount != event.getAmount()) event.setAmount(amount);
    }

    @SubscribeEvent
    public static void fishingLuck(EntityJoinWorldEvent event) {
        if (!(event.getEntity() instanceof FishingHook hook) || event.getWorld().f_46443_ || !(hook.m_37168_() instanceof ServerPlayer angler)) return;
        // The stack from m_21205_ is checked first and the one from m_21206_ second; if neither is
        // a FishingRodItem, the hook is left unchanged.
        ItemStack rod = angler.m_21205_();
        if (!(rod.m_41720_() instanceof FishingRodItem)) {
            rod = angler.m_21206_();
        }
        if (!(rod.m_41720_() instanceof FishingRodItem)) return;
        int bonus = 0;
        int deepwater = level(angler, rod, Definition.DEEPWATER_BAIT);
        int treasure = level(angler, rod, Definition.TREASURE_SEEKER);
        // Deepwater adds up to 3 when the biome at the angler's position has tag f_207602_, and
        // treasure adds up to 2, so the bonus is at most 5.
        if (deepwater > 0 && angler.f_19853_.m_204166_(angler.m_142538_()).m_203656_(BiomeTags.f_207602_)) bonus += Math.min(3, deepwater);
        if (treasure > 0) bonus += Math.min(2, treasure);
        if (bonus == 0) return;
        // The hook's luck field is private; failures to access it are ignored
        try {
            int luck = ObfuscationReflectionHelper.getPrivateValue(FishingHook.class, hook, "luck");
            // The bonus is added to the hook's existing luck rather than replacing it.
            ObfuscationReflectionHelper.setPrivateValue(FishingHook.class, hook, luck + bonus, "luck");
        } catch (RuntimeException ignored) {
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // The handler acts only on ServerPlayer instances and only in the END phase.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        AttributeInstance maxHealth = player.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) {
            EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
            for (int i = 0; i < slots.length; i++) {
                int level = level(player, player.m_6844_(slots[i]), Definition.VITALITY);
                // The old modifier is removed every tick before it is re-added, so bonuses never
                // stack, and removing the armour or lowering its level takes effect on the next
                // tick.
                maxHealth.m_22120_(VITALITY[i]);
                if (level > 0) {
                    // Each level adds 0.5 max health per slot; for example, level 3 gives +1.5.
                    maxHealth.m_22118_(new AttributeModifier(VITALITY[i], "vitality_" + slots[i].m_20751_(), 0.5 * level, AttributeModifier.Operation.ADDITION));
                }
            }
        }
        int glider = level(player, player.m_6844_(EquipmentSlot.CHEST), Definition.GLIDER);
        Vec3 velocity = player.m_20184_();
        // Slowing applies only while m_21255_ holds and the player is moving downward.
        if (glider > 0 && player.m_21255_() && velocity.f_82480_ < 0.0) {
            // The lift is 0.006 × level × strength, capped at 0.018; for example, at level 2 and
            // strength 1, a downward speed of 0.5 becomes 0.488. The outer min keeps the result at
            // or below zero, so the player is never pushed upward.
            double eased = Math.min(0.0, velocity.f_82480_ + Math.min(0.018, 0.006 * glider * Forge18ServerConfig.strength()));
            player.m_20334_(velocity.f_82479_, eased, velocity.f_82481_);
            // The client moves its own player, so the change is marked to be sent to it.
            player.f_19864_ = true;
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The player's endurance state is also discarded here.
        STATES.remove(event.getEntity().m_142081_());
        Forge18EnduranceState.logout(event.getEntity().m_142081_());
    }

    @SubscribeEvent
    public static void serverStopped(ServerStoppedEvent event) {
        // All shared state is cleared so that a server started again in the same process begins
        // empty.
        STATES.clear();
        CLEAVING.clear();
        Forge18EnduranceState.clear();
    }

    private static TemporaryState state(Player player) {
        // The state is created on first use and shared by all later handlers for the same UUID.
        return STATES.computeIfAbsent(player.m_142081_(), ignored -> new TemporaryState());
    }

    private static int level(Player player, ItemStack stack, Definition definition) {
        // A config-disabled enchantment reads as level 0 everywhere, so every effect switches off
        // together.
        if (!Forge18ServerConfig.enabled(definition)) return 0;
        return EnchantmentHelper.m_44843_(Forge18Enchantments.ALL.get(definition).get(), stack);
    }

    private static UUID id(String name) {
        // A namespaced name gives the same UUID on every run, which keeps the modifier ids stable
        // across restarts.
        return UUID.nameUUIDFromBytes(("enchantmentsreforged:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
