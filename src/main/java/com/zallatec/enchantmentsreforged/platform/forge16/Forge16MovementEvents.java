/*
 * Adjusts movement and survival for server-side players according to their enchanted armor and
 * held item. Knockback is scaled by the strongest Steadfast armor piece. Each end-phase player
 * tick runs, in order, wall grip, deep lungs, recovery healing, a magnetism pull every fifth tick,
 * and the Surefooted and Trailblazer speed bonuses. Every level is read through
 * Forge16MiningEvents.level. Recovery keeps a per-player next-allowed tick in a shared map, and
 * the two speed bonuses are attribute modifiers under fixed ids that each tick keeps, swaps or
 * removes.
 */
package com.zallatec.enchantmentsreforged.platform.forge16;

import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.Blocks;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.GameRules;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "enchantmentsreforged", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Forge16MovementEvents {
    /**
     * Fixed ids let every tick find, compare and remove the modifier this class added earlier
     * instead of stacking new ones.
     */
    private static final UUID TRAILBLAZER_SPEED = UUID.fromString("e1993cf4-7b7b-4ec5-81e4-650ce960ef67");
    private static final UUID SUREFOOTED_SPEED = UUID.fromString("96c0b718-44f5-40a7-8c38-6cae1d64d85e");
    /**
     * Tick count at which each player may next heal from Recovery. A missing entry reads as 0, so
     * the first qualifying tick heals at once. Weak keys let player objects that are no longer
     * referenced drop out.
     */
    private static final Map<ServerPlayerEntity, Integer> NEXT_RECOVERY = new WeakHashMap<>();

    private Forge16MovementEvents() {
    }

    @SubscribeEvent
    public static void steadfast(LivingKnockBackEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.getEntityLiving();
        // Takes the highest Steadfast level across the four armor slots, not the sum.
        int level = 0;
        for (EquipmentSlotType slot : new EquipmentSlotType[]{EquipmentSlotType.HEAD,
                EquipmentSlotType.CHEST,
                EquipmentSlotType.LEGS,
                EquipmentSlotType.FEET}) level = Math.max(level, Forge16MiningEvents.level(player.func_184582_a(slot),
                Definition.STEADFAST));
        if (level > 0) {
            // The cut is 10% per level, capped at 35%: level 2 keeps 0.8 of the strength, and
            // level 4 would cut 40% but is held to 35%, keeping 0.65.
            event.setStrength((float) (event.getStrength() * (1.0 - Math.min(0.35, level * 0.10))));
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the end phase, and only for server player objects.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        int wallGrip = Forge16MiningEvents.level(player.func_184582_a(EquipmentSlotType.FEET), Definition.WALL_GRIP);
        Vector3d gripVelocity = player.func_213322_ci();
        // Wall grip needs the enchanted boots and the two player checks below, and only acts when
        // vertical speed is below -0.15. It then sets vertical speed to exactly -0.15 and keeps
        // both horizontal parts, so falling is slowed rather than stopped.
        if (wallGrip > 0
                && player.field_70123_F
                && !player.func_233570_aj_()
                && gripVelocity.field_72448_b < -0.15) {
            player.func_213293_j(gripVelocity.field_72450_a,
                -0.15,
                gripVelocity.field_72449_c);
            // The client moves its own player, so the change is marked to be sent to it.
            player.field_70133_I = true;
        }
        // The air value is replaced each tick by whatever Rules.deepLungsAirSupply returns from
        // the current and maximum air, the level, the tick count and a fluid-tag test.
        int lungs = Forge16MiningEvents.level(player.func_184582_a(EquipmentSlotType.HEAD), Definition.DEEP_LUNGS);
        if (lungs > 0) player.func_70050_g(Rules.deepLungsAirSupply(player.func_70086_ai(),
                player.func_205010_bg(),
                lungs,
                player.field_70173_aa,
                player.func_208600_a(FluidTags.field_206959_a)));
        int recovery = 0;
        for (EquipmentSlotType slot : new EquipmentSlotType[]{EquipmentSlotType.HEAD,
                EquipmentSlotType.CHEST,
                EquipmentSlotType.LEGS,
                EquipmentSlotType.FEET}) recovery = Math.max(recovery,
                Forge16MiningEvents.level(player.func_184582_a(slot), Definition.RECOVERY));
        // Heals only when health is below its maximum, a food-stats value is at least 18 and the
        // world's game-rule check passes.
        if (recovery > 0
                && player.func_110143_aJ() < player.func_110138_aP()
                && player.func_71024_bL().func_75116_a() >= 18
                && player.field_70170_p.func_82736_K().func_223586_b(GameRules.field_223606_i)) {
            int next = NEXT_RECOVERY.getOrDefault(player, 0);
            // Each heal charges 3.0 to the player's food stats and restores 0.5 health. The wait
            // is max(80, 240 / level): level 1 waits 240 ticks, level 2 waits 120, level 3 waits
            // 80, and level 4 would give 60 but is raised to 80.
            if (player.field_70173_aa >= next) {
                player.func_71024_bL().func_75113_a(3.0f);
                player.func_70691_i(0.5f);
                NEXT_RECOVERY.put(player, player.field_70173_aa + Math.max(80, 240 / recovery));
            }
        }
        // The modulo on the tick count limits the item search to one tick in five.
        if (player.field_70173_aa % 5 == 0) magnetism(player);
        ModifiableAttributeInstance speed = player.func_110148_a(Attributes.field_233821_d_);
        // Without the speed attribute instance neither bonus can be kept, so the tick ends here.
        if (speed == null) return;
        int surefooted = Forge16MiningEvents.level(player.func_184582_a(EquipmentSlotType.FEET),
                Definition.SUREFOOTED);
        // The block under the feet: soul sand and honey are lower than a full block, so the
        // player's own block position is already inside them.
        Block ground = player.field_70170_p.func_180495_p(new BlockPos(player.func_226277_ct_(), player.func_226278_cu_() - 0.2, player.func_226281_cx_())).func_177230_c();
        boolean surface = ground == Blocks.field_150425_aM
                || ground == Blocks.field_235336_cN_
                || ground == Blocks.field_226907_mc_;
        // 0.025 per level, capped at 0.05, so level 2 and above all give 0.05. It applies only
        // while the grounded check passes on one of the three listed blocks.
        double surefootedAmount = surefooted > 0 && player.func_233570_aj_() && surface ? Math.min(0.05,
                0.025 * surefooted) : 0.0;
        AttributeModifier surefootedModifier = speed.func_111127_a(SUREFOOTED_SPEED);
        // The modifier is removed when there is no bonus. Otherwise it is replaced only if missing
        // or if its amount differs by more than 1e-6, so an unchanged bonus is not re-added every
        // tick.
        if (surefootedAmount <= 0.0) {
            if (surefootedModifier != null) speed.func_188479_b(SUREFOOTED_SPEED);
        } else if ((surefootedModifier == null || Math.abs(surefootedModifier.func_111164_d() - surefootedAmount) > 1.0E-6)) {
            if (surefootedModifier != null) speed.func_188479_b(SUREFOOTED_SPEED);
            speed.func_233767_b_(new AttributeModifier(
                    SUREFOOTED_SPEED,
                    "Enchantments Reforged Surefooted",
                    surefootedAmount,
                    AttributeModifier.Operation.ADDITION));
        }
        ItemStack boots = player.func_184582_a(EquipmentSlotType.FEET);
        int level = Forge16MiningEvents.level(boots, Definition.TRAILBLAZER);
        // 0.02 per level, capped at 0.06, which level 3 reaches. The bonus needs the boots plus
        // all three movement checks, and drops to 0 as soon as one fails.
        double amount = level > 0
                && player.func_70051_ag()
                && player.func_233570_aj_()
                && !player.func_70090_H() ? Math.min(0.06, 0.02 * level) : 0.0;
        AttributeModifier current = speed.func_111127_a(TRAILBLAZER_SPEED);
        // Kept in sync the same way as the Surefooted modifier above.
        if (amount <= 0.0) {
            if (current != null) speed.func_188479_b(TRAILBLAZER_SPEED);
        } else if ((current == null || Math.abs(current.func_111164_d() - amount) > 1.0E-6)) {
            if (current != null) speed.func_188479_b(TRAILBLAZER_SPEED);
            speed.func_233767_b_(new AttributeModifier(
                    TRAILBLAZER_SPEED,
                    "Enchantments Reforged Trailblazer",
                    amount,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * The held item's Magnetism level sets the radius at 3 + level, capped at 10: level 1 searches
     * 4 blocks, and level 7 or higher searches 10.
     */
    private static void magnetism(ServerPlayerEntity player) {
        int level = Forge16MiningEvents.level(player.func_184614_ca(), Definition.MAGNETISM);
        if (level <= 0) return;
        double radius = Math.min(10.0, 3.0 + level);
        List<ItemEntity> nearby = player.field_70170_p.func_175647_a(ItemEntity.class,
                player.func_174813_aQ().func_186662_g(radius),
                entity -> entity.func_70089_S() && !entity.func_174874_s());
        // Handles at most 32 matches per call, which bounds the work when many items lie nearby.
        for (int i = 0; i < nearby.size() && i < 32; i++) {
            ItemEntity item = nearby.get(i);
            // Skips items whose func_200215_l() id is set to some other player's id.
            if (item.func_200215_l() != null && !item.func_200215_l().equals(player.func_110124_au())) continue;
            // The target point is 0.5 above the player's position. Items whose offset measure is
            // below 0.09 are left alone, so those already at the player are not pushed back and
            // forth.
            Vector3d delta = player.func_213303_ch().func_72441_c(0, 0.5, 0).func_178788_d(item.func_213303_ch());
            if (delta.func_189985_c() < 0.09) continue;
            Vector3d velocity = item.func_213322_ci();
            // Rules.magnetismVelocity blends the item's current velocity with the offset according
            // to the level, and the result becomes the item's new velocity.
            Rules.Velocity pull = Rules.magnetismVelocity(velocity.field_72450_a,
                    velocity.field_72448_b,
                    velocity.field_72449_c,
                    delta.field_72450_a,
                    delta.field_72448_b,
                    delta.field_72449_c,
                    level,
                    1.0);
            item.func_213293_j(pull.x(), pull.y(), pull.z());
        }
    }
}
