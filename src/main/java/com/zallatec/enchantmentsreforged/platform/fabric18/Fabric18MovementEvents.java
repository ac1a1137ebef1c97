/*
 * At the end of every server tick, applies each player's armor enchantments: slower falls while
 * method_6128 is true, a capped slide speed against walls, a faster count-down of method_32312, an
 * air value from Rules, and two movement speed modifiers. The modifiers, keyed by fixed UUIDs, are
 * the only state kept between ticks; each tick adds, replaces or removes them to match the current
 * bonus.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1304;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;

public final class Fabric18MovementEvents {

  /**
   * Fixed and distinct so a later tick can find and remove the modifier it added.
   */
  private static final UUID SPEED_MODIFIER = UUID.fromString("e1993cf4-7b7b-4ec5-81e4-650ce960ef67");

  private static final UUID SUREFOOTED_SPEED = UUID.fromString("96c0b718-44f5-40a7-8c38-6cae1d64d85e");

  private Fabric18MovementEvents() {}

  public static void register() {
    ServerTickEvents.END_SERVER_TICK.register(server -> {
      for (class_3222 player : server.method_3760().method_14571()) {
        update(player);
      }
    });
  }

  private static void update(class_3222 player) {
    class_1887 glider = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.GLIDER.id()));
    int glide = class_1890.method_8225(glider, player.method_6118(class_1304.field_6174));
    class_243 gliderMotion = player.method_18798();
    if (glide > 0 && player.method_6128() && gliderMotion.field_1351 < 0.0) {
      // Adds min(0.018, 0.006 * level) to a falling vertical speed, never past 0: at level 2, -0.5
      // becomes -0.488.
      player.method_18800(gliderMotion.field_1352, Math.min(0.0, gliderMotion.field_1351 + Math.min(0.018, 0.006 * glide)), gliderMotion.field_1350);
      // The client moves its own player, so the change is sent to it.
      player.field_6037 = true;
    }

    class_1887 wallGrip = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.WALL_GRIP.id()));
    int grip = class_1890.method_8225(wallGrip, player.method_6118(class_1304.field_6166));
    class_243 gripMotion = player.method_18798();
    // Against a wall and off the ground, faster falls are clamped: -0.4 becomes -0.15, while -0.1
    // is left alone.
    if (grip > 0 && player.field_5976 && !player.method_24828() && gripMotion.field_1351 < -0.15) {
      player.method_18800(gripMotion.field_1352, -0.15, gripMotion.field_1350);
      player.field_6037 = true;
    }

    int frostguard = 0;
    class_1887 frost = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.FROSTGUARD.id()));
    // Uses the highest level among the four slots, not their sum.
    for (class_1304 slot : new class_1304[] { class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166 }) {
      frostguard = Math.max(frostguard, class_1890.method_8225(frost, player.method_6118(slot)));
    }
    if (frostguard > 0 && player.method_32312() > 0) {
      // Level 1 gives ceil(10 / 1) = 10 ticks and level 2 or more gives 5, so the value drops by 1
      // every 10 or 5 ticks and never below 0.
      int interval = Math.max(2, (int) Math.ceil(10.0 / Math.min(frostguard, 2)));
      if (player.field_6012 % interval == 0) {
        player.method_32317(player.method_32312() - 1);
      }
    }

    class_1887 deepLungs = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.DEEP_LUNGS.id()));
    int lungs = class_1890.method_8225(deepLungs, player.method_6118(class_1304.field_6169));
    if (lungs > 0) {
      // Rules.deepLungsAirSupply gets the current and max air, the level, the tick counter and the
      // method_5869 flag; its result is set every tick.
      player.method_5855(Rules.deepLungsAirSupply(player.method_5669(), player.method_5748(), lungs, player.field_6012, player.method_5869()));
    }

    class_1324 speed = player.method_5996(class_5134.field_23719);
    // Without the attribute neither speed modifier is touched.
    if (speed == null) {
      return;
    }

    class_1887 sure = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.SUREFOOTED.id()));
    int surefooted = class_1890.method_8225(sure, player.method_6118(class_1304.field_6166));
    // The block under the feet: soul sand and honey are lower than a full block, so the player's
    // own block position is already inside them.
    class_2680 under = player.field_6002.method_8320(new class_2338(player.method_23317(), player.method_23318() - 0.2, player.method_23321()));
    class_2248 surface = under.method_26204();
    boolean safeSurface = surface == class_2246.field_10114
        || surface == class_2246.field_22090
        || surface == class_2246.field_21211;
    // Bonus is min(0.05, 0.025 * level) on ground over one of the three blocks: 0.025 at level 1,
    // 0.05 from level 2.
    double surefootedBonus = surefooted > 0 && player.method_24828() && safeSurface ? Math.min(0.05, 0.025 * surefooted) : 0.0;
    class_1322 currentSurefooted = speed.method_6199(SUREFOOTED_SPEED);
    if (surefootedBonus <= 0.0) {
      if (currentSurefooted != null) {
        speed.method_6200(SUREFOOTED_SPEED);
      }
    } else if (currentSurefooted == null || Math.abs(currentSurefooted.method_6186() - surefootedBonus) > 1e-6) {
      if (currentSurefooted != null) {
        speed.method_6200(SUREFOOTED_SPEED);
      }
      speed.method_26835(new class_1322(SUREFOOTED_SPEED, "Enchantments Reforged Surefooted",
          surefootedBonus, class_1322.class_1323.field_6328));
    }

    class_1887 trailblazer = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", Definition.TRAILBLAZER.id()));
    int level = class_1890.method_8225(trailblazer, player.method_6118(class_1304.field_6166));
    // Needs method_5624, ground contact and no method_5799: 0.02 per level, up to 0.06 at level 3.
    double bonus = level > 0 && player.method_5624() && player.method_24828() && !player.method_5799()
        ? Math.min(0.06, 0.02 * level) : 0.0;

    class_1322 existing = speed.method_6199(SPEED_MODIFIER);
    if (bonus <= 0.0) {
      if (existing != null) {
        speed.method_6200(SPEED_MODIFIER);
      }
      return;
    }

    if (existing != null && Math.abs(existing.method_6186() - bonus) <= 1.0E-6) {
      return;
    }

    if (existing != null) {
      speed.method_6200(SPEED_MODIFIER);
    }
    speed.method_26835(new class_1322(SPEED_MODIFIER, "Enchantments Reforged Trailblazer", bonus, class_1322.class_1323.field_6328));
  }
}
