/*
 * Handles a mob's death by giving its killer's held weapon a chance to lower its method_7919 value
 * by one. It applies only when the source's method_5529 and method_5526 are the same class_3222
 * and the victim is a class_1308 that is not a class_1657. The chance comes from the "reaper"
 * level on the killer's method_6047 stack. Successes for each player are spaced at least 200 ticks
 * apart through NEXT_USE.
 */
package com.zallatec.enchantmentsreforged.platform.fabric211;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1890;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7924;

public final class Fabric211Reaper {
    /**
     * Maps each player to the field_6012 value before which no further repair may happen. Weak
     * keys let entries go away with the player object, and a missing entry reads as 0.
     */
    private static final Map<class_3222, Integer> NEXT_USE = new WeakHashMap<>();

    private Fabric211Reaper() {
    }

    public static void onDeath(class_1309 victim, class_1282 source) {
        // Both method_5529 and method_5526 must return the same player, so a kill where the two
        // differ is ignored.
        if (!(source.method_5529() instanceof class_3222 player) || source.method_5526() != player
                || !(victim instanceof class_1308) || victim instanceof class_1657) {
            return;
        }
        class_1799 weapon = player.method_6047();
        // Looks the enchantment up by id in the world's registry; if the id is absent the level is
        // 0 and the method returns below.
        int level = player.method_37908().method_30349().method_30530(class_7924.field_41265)
                .method_55841(class_2960.method_60655("enchantmentsreforged", "reaper"))
                .map(enchantment -> class_1890.method_8225(enchantment, weapon)).orElse(0);
        // The chance is 0.08 per level, capped at 0.35: level 2 gives 0.16, and level 5 would give
        // 0.40 but is cut to 0.35. A stack failing method_7986 or a player still inside the stored
        // cooldown also stops here.
        if (level <= 0 || !weapon.method_7986() || player.field_6012 < NEXT_USE.getOrDefault(player, 0)
                || player.method_59922().method_43057() >= Math.min(0.35, 0.08 * level)) {
            return;
        }
        // Clamped at zero so a value of 0 stays 0 instead of going negative.
        weapon.method_7974(Math.max(0, weapon.method_7919() - 1));
        // The stamp is written only on success, so failed rolls start no cooldown.
        NEXT_USE.put(player, player.field_6012 + 200);
    }
}
