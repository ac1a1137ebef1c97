/*
 * When source.method_5529() is a class_3222 that is also source.method_5526() and the victim is a
 * non-player class_1308, the reaper level on the held item may lower its method_7919 value by one,
 * not below zero. NEXT_USE maps each player to the next allowed tick, with weak keys.
 */
package com.zallatec.enchantmentsreforged.platform.fabric18;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class Fabric18Reaper {

  private static final Map<class_3222, Integer> NEXT_USE = new WeakHashMap<>();

  private Fabric18Reaper() {}

  public static void onDeath(class_1309 victim, class_1282 source) {
    if (!(source.method_5529() instanceof class_3222 player)) {
      return;
    }

    if (source.method_5526() != player || !(victim instanceof class_1308) || victim instanceof class_1657) {
      return;
    }

    class_1799 weapon = player.method_6047();
    class_1887 reaper = class_2378.field_11160.method_10223(new class_2960("enchantmentsreforged", "reaper"));
    int level = class_1890.method_8225(reaper, weapon);
    // Chance is min(0.35, 0.08 * level): 0.16 at level 2, capped from level 5; each use also
    // starts a 200-tick wait.
    if (level <= 0 || !weapon.method_7986() || player.field_6012 < NEXT_USE.getOrDefault(player, 0)
        || player.method_6051().nextFloat() >= Math.min(0.35, 0.08 * level)) {
      return;
    }

    weapon.method_7974(Math.max(0, weapon.method_7919() - 1));
    NEXT_USE.put(player, player.field_6012 + 200);
  }
}
