/*
 * Applies the mod's combat, fishing and armour enchantment effects by reacting to Forge game
 * events on the server. Per-player timed effects live in a TemporaryState map keyed by UUID.
 * armCounterguard arms the counterguard effect, and combatBonus reads it back on the player's next
 * qualifying hit. Every enchantment lookup goes through level, which yields 0 when the config
 * disables that enchantment. Logout drops a player's entries, and server stop clears all shared
 * maps, so nothing carries over between sessions.
 */
package com.zallatec.enchantmentsreforged.platform.forge17;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.core.TemporaryState;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.fmlserverevents.FMLServerStoppedEvent;

@Mod.EventBusSubscriber(modid = EnchantmentsReforgedForge17.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge17AdvancedEvents {
  /**
   * Entries are created lazily by state and stay until logout or server stop.
   */
  private static final Map<UUID, TemporaryState> STATES = new ConcurrentHashMap<>();
  // Players currently dealing sweep damage; keeps the sweep hits from triggering another sweep.
  private static final Set<UUID> CLEAVING = ConcurrentHashMap.newKeySet();
  /**
   * Holds one modifier id per armour slot, in the same order as the slots array in playerTick;
   * name-based UUIDs come out the same on every run, so a modifier saved earlier can still be
   * found and removed.
   */
  private static final UUID[] VITALITY = {id("vitality_head"), id("vitality_chest"), id("vitality_legs"), id("vitality_feet")};

  private Forge17AdvancedEvents() {
  }

  /**
   * Ignores a missing attacker and, with PvP off, player attackers. The duration grows with level:
   * level 2 gives 80 + 40 = 120 ticks from the player's current tick count, and the level itself
   * is stored as the value read back later.
   */
  public static void armCounterguard(ServerPlayer player, ItemStack shield, LivingEntity attacker) {
    if (attacker == null || attacker instanceof Player && !Forge17ServerConfig.pvp()) return;
    int level = level(player, shield, Definition.COUNTERGUARD);
    if (level > 0) state(player).arm("counterguard", player.f_19797_, 80 + 20 * level, level);
  }

  @SubscribeEvent
  public static void combatBonus(LivingHurtEvent event) {
    // Only hits caused by a server player qualify, and the source's two reported entities must be
    // the same one; self-hits and, with PvP off, player targets are skipped.
    if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)
      || event.getSource().m_7640_() != event.getSource().m_7639_()
      || event.getEntityLiving() == attacker
      || event.getEntityLiving() instanceof Player && !Forge17ServerConfig.pvp()) return;
    TemporaryState state = state(attacker);
    int guard = state.consumeValue("counterguard", attacker.f_19797_);
    float amount = event.getAmount();
    // A positive counterguard level boosts the damage before the sweep runs, so the sweep damage
    // below is based on the boosted amount.
    if (guard > 0) amount = Rules.addCappedDamageBonus(amount, guard, 1, 0.025, 0.12, Forge17ServerConfig.strength());
    int cleave = level(attacker, attacker.m_21205_(), Definition.CLEAVING_EDGE);
    // The set's add returns false while this attacker's sweep is already running, so the hurt
    // calls below cannot open a nested sweep.
    if (cleave > 0 && Rules.charged(attacker.m_36403_(0.5F)) && attacker.f_19853_ instanceof ServerLevel level && CLEAVING.add(attacker.m_142081_())) {
      try {
        // Level 1 gives a 2.75-block reach, and level 3 and above gives 3.25.
        double radius = 2.5D + 0.25D * Math.min(cleave, 3);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, event.getEntityLiving().m_142469_().m_82400_(radius),
          other -> other != event.getEntityLiving() && other != attacker && other.m_6084_() && (!(other instanceof Player) || Forge17ServerConfig.pvp()))) {
          // Only entities of the target's own type are hit, each for 10% of the amount at level 1
          // or 20% from level 2 on.
          if (event.getEntityLiving().m_6095_().equals(entity.m_6095_()))
            entity.m_6469_(DamageSource.m_19344_(attacker), amount * (0.10F * Math.min(cleave, 2)));
        }
      } finally {
        // Removed in finally so that an exception from a hurt call cannot leave the player unable
        // to cleave again.
        CLEAVING.remove(attacker.m_142081_());
      }
    }
    // Writing back only on a change leaves the event untouched when no bonus applied.
    if (amount != event.getAmount()) event.setAmount(amount);
  }

  @SubscribeEvent
  public static void fishingLuck(EntityJoinWorldEvent event) {
    if (!(event.getEntity() instanceof FishingHook hook) || event.getWorld().f_46443_ || !(hook.m_37168_() instanceof ServerPlayer player)) return;
    ItemStack rod = player.m_21205_();
    // The main hand is checked first; the off hand counts only when the main hand holds no rod.
    if (!(rod.m_41720_() instanceof FishingRodItem)) rod = player.m_21206_();
    if (!(rod.m_41720_() instanceof FishingRodItem)) return;
    int bonus = 0;
    int deep = level(player, rod, Definition.DEEPWATER_BAIT);
    int treasure = level(player, rod, Definition.TREASURE_SEEKER);
    ResourceLocation biome = player.f_19853_.m_5962_().m_175515_(Registry.f_122885_).m_7981_(player.f_19853_.m_46857_(player.m_142538_()));
    // Only the biome path is matched, by substring, and the namespace is ignored.
    if (deep > 0 && biome != null && biome.m_135815_().contains("deep_ocean")) bonus += Math.min(3, deep);
    // With both caps the added luck is at most 3 + 2 = 5.
    if (treasure > 0) bonus += Math.min(2, treasure);
    if (bonus == 0) return;
    // The hook's luck field is read and written by reflection; any runtime failure, including a
    // failed Integer cast, is swallowed, and the hook keeps its own luck.
    try {
      int luck = (Integer) ObfuscationReflectionHelper.getPrivateValue(FishingHook.class, hook, "luck");
      ObfuscationReflectionHelper.setPrivateValue(FishingHook.class, hook, luck + bonus, "luck");
    } catch (RuntimeException ignored) {
    }
  }

  @SubscribeEvent
  public static void playerTick(TickEvent.PlayerTickEvent event) {
    if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
    AttributeInstance health = player.m_21051_(Attributes.f_22276_);
    if (health != null) {
      EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
      for (int i = 0; i < slots.length; i++) {
        int level = level(player, player.m_6844_(slots[i]), Definition.VITALITY);
        // Removing the modifier before re-adding it each tick means a changed or removed
        // enchantment takes effect at once and the same id is never added twice. Each level adds
        // 0.5 health, so level 2 in all four slots gives 4.
        health.m_22120_(VITALITY[i]);
        if (level > 0) health.m_22118_(new AttributeModifier(VITALITY[i], "vitality_" + slots[i].m_20751_(), 0.5D * level, AttributeModifier.Operation.ADDITION));
      }
    }
    int glider = level(player, player.m_6844_(EquipmentSlot.CHEST), Definition.GLIDER);
    Vec3 velocity = player.m_20184_();
    if (glider > 0 && player.m_21255_() && velocity.f_82480_ < 0.0D) {
      // Lift is 0.006 per level times strength, capped at 0.018, and the outer min keeps the
      // result at or below zero; falling at -0.1 with level 2 and strength 1 gives -0.088.
      double drag = Math.min(0.0D, velocity.f_82480_ + Math.min(0.018D, 0.006D * glider * Forge17ServerConfig.strength()));
      player.m_20334_(velocity.f_82479_, drag, velocity.f_82481_);
      // The client moves its own player, so the change is marked to be sent to it.
      player.f_19864_ = true;
    }
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Endurance state is dropped at the same time, keyed by the same UUID.
    STATES.remove(event.getEntity().m_142081_());
    Forge17EnduranceState.logout(event.getEntity().m_142081_());
  }

  @SubscribeEvent
  public static void serverStopped(FMLServerStoppedEvent event) {
    STATES.clear();
    CLEAVING.clear();
    Forge17EnduranceState.clear();
  }

  private static TemporaryState state(Player player) { return STATES.computeIfAbsent(player.m_142081_(), ignored -> new TemporaryState()); }
  private static int level(Player player, ItemStack stack, Definition definition) {
    // Disabled enchantments read as level 0, so every caller's level > 0 check also turns the
    // effect off.
    if (!Forge17ServerConfig.enabled(definition)) return 0;
    return EnchantmentHelper.m_44843_((Enchantment) Forge17Enchantments.ALL.get(definition).get(), stack);
  }
  private static UUID id(String name) { return UUID.nameUUIDFromBytes(("enchantmentsreforged:" + name).getBytes(StandardCharsets.UTF_8)); }
}
