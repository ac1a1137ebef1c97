/*
 * Replaces the draw-tick argument that the bow's release handler passes to its pull-progress
 * calculation. The new value comes from the quickdraw rule whenever the shooter is a player
 * holding a quickdraw-enchanted bow. The enchantment is looked up again on every release.
 */
package com.zallatec.enchantmentsreforged.platform.fabric20;

import com.zallatec.enchantmentsreforged.core.Rules;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_1890;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(class_1753.class)
abstract class BowItemMixin {
    @ModifyArg(method = "onStoppedUsing", at = @At(value = "INVOKE", target = "Lnet/minecraft/item/BowItem;getPullProgress(I)F"), index = 0)
    private int enchantmentsreforged$quickdraw(int drawTicks, class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
        // Mobs and other non-player users keep the normal draw time.
        if (!(user instanceof class_1657)) return drawTicks;
        // The id matches the mod-namespace form under which the initializer registers its catalog
        // enchantments.
        class_1887 ench = (class_1887) class_7923.field_41176.method_10223(new class_2960("enchantmentsreforged", "quickdraw"));
        int level = class_1890.method_8225(ench, stack);
        // Only a positive level changes the ticks.
        return level > 0 ? Rules.quickdrawCharge(drawTicks, level, 1D) : drawTicks;
    }
}
