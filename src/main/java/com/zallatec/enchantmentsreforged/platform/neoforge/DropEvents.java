/*
 * Changes the drops of blocks broken by a server player by editing the event's drop list in place.
 * The steps run in a fixed order: record a pickaxe break for the endurance streak, then
 * auto-smelt, then the bonus crop, then sifting. Because of this order the bonus crop sees drops
 * that are already smelted, and sifting rewards are never smelted. Each enchantment level is read
 * through the breaker's registry, and an enchantment switched off in the server config counts as
 * level 0.
 */
package com.zallatec.enchantmentsreforged.platform.neoforge;

import com.zallatec.enchantmentsreforged.config.ServerConfig;
import com.zallatec.enchantmentsreforged.core.Rules;
import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarrotBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.PotatoBlock;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

@EventBusSubscriber(modid = "enchantmentsreforged")
public final class DropEvents {
    /**
     * Block tags that pick the sifting loot table. sift tests them in the order gravel, sand,
     * dirt.
     */
    private static final TagKey<Block> SAND = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "sifting/sand"));
    private static final TagKey<Block> GRAVEL = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "sifting/gravel"));
    private static final TagKey<Block> DIRT = TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "sifting/dirt"));
    private DropEvents() {
    }

    /**
     * Returns 0 when the config disables the enchantment or the registry has no entry for it.
     * Otherwise it returns the stack's level of that enchantment.
     */
    private static int level(ServerPlayer player, ItemStack stack, Definition id) {
        if (!ServerConfig.enabled(id)) return 0;
        var registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", id.id()));
        return registry.get(key).map(stack::getEnchantmentLevel).orElse(0);
    }

    @SubscribeEvent
    public static void drops(BlockDropsEvent event) {
        // Breakers that are not server players leave the drops unchanged, and so does a missing
        // breaker.
        if (!(event.getBreaker() instanceof ServerPlayer player)) return;
        ItemStack tool = event.getTool();
        int smelt = level(player, tool, Definition.AUTO_SMELT);
        if (tool.is(ItemTags.PICKAXES) && event.getState().is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            // The tool test uses the event's tool, but the stack recorded is the main-hand item.
            // EnduranceState matches sessions by object reference, so this stack decides which
            // session is extended.
            EnduranceState.recordBreak(player, player.getMainHandItem());
        }
        // Silk touch turns smelting off, so silk-touched blocks drop unchanged.
        if (smelt > 0 && !hasVanilla(player, tool, "silk_touch")) smelt(event, player);
        int bounty = level(player, tool, Definition.BOUNTIFUL_HARVEST);
        // Only crops at maximum age qualify. The roll passes when nextFloat, which lies in [0,1),
        // is below the chance returned by Rules.
        if (bounty > 0 && event.getState().getBlock() instanceof CropBlock crop
                && crop.isMaxAge(event.getState())
                && player.getRandom().nextFloat() < Rules.activationChance(bounty, 0.066, ServerConfig.chance(), 0.12, ServerConfig.strength(), 0.25))
            bonusCrop(event, crop);
        int sifting = level(player, tool, Definition.SIFTING);
        if (sifting > 0 && tool.is(ItemTags.SHOVELS) && player.getRandom().nextFloat() < Rules.activationChance(sifting, 0.12, ServerConfig.chance(), 0.12, ServerConfig.strength(), 0.25)) {
            sift(event, player, sifting);
        }
    }

    private static void sift(BlockDropsEvent event, ServerPlayer player, int level) {
        // A block in more than one tag takes the first match. A block in none of the three tags
        // gets no sifting rewards.
        String type = event.getState().is(GRAVEL) ? "gravel" : event.getState().is(SAND) ? "sand" : event.getState().is(DIRT) ? "dirt" : null;
        if (type == null) return;
        var key = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath("enchantmentsreforged", "sifting/" + type));
        LootTable table = event.getLevel().getServer().reloadableRegistries().getLootTable(key);
        LootParams params = new LootParams.Builder(event.getLevel())
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(event.getPos()))
                .withParameter(LootContextParams.BLOCK_STATE, event.getState())
                .withParameter(LootContextParams.TOOL, event.getTool()).withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck() + Math.min(1.0F, 0.25F * level))
                .create(LootContextParamSets.BLOCK);
        List<ItemStack> rewards = new ArrayList<>();
        // Rewards are gathered first, then empty stacks are skipped. Each reward spawns at the
        // center of the broken block.
        table.getRandomItems(params, rewards::add);
        BlockPos pos = event.getPos();
        for (ItemStack reward : rewards) {
            if (!reward.isEmpty()) {
                event.getDrops().add(new ItemEntity(event.getLevel(), pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, reward));
            }
        }
    }

    private static boolean hasVanilla(ServerPlayer player, ItemStack stack, String id) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(id));
        return player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key).map(value -> stack.getEnchantmentLevel(value) > 0).orElse(false);
    }

    /**
     * Adds one item to a single drop. The seed is the crop's clone stack. For carrots and potatoes
     * the seed is the produce, so the first drop matching it is chosen. For other crops the first
     * drop that differs from the seed is chosen, for example wheat over wheat seeds. If no drop
     * matches, the first non-empty drop is used. If the seed is empty, the first non-empty drop is
     * chosen at once.
     */
    private static void bonusCrop(BlockDropsEvent event, CropBlock crop) {
        ItemStack seed = crop.getCloneItemStack(event.getLevel(), event.getPos(), event.getState());
        boolean seedIsProduce = crop instanceof CarrotBlock || crop instanceof PotatoBlock;
        ItemEntity chosen = null;
        for (ItemEntity drop : event.getDrops()) {
            ItemStack stack = drop.getItem();
            if (stack.isEmpty()) continue;
            if (chosen == null) chosen = drop;
            boolean sameAsSeed = ItemStack.isSameItem(stack, seed);
            if (seed.isEmpty() || (seedIsProduce ? sameAsSeed : !sameAsSeed)) { chosen = drop; break; }
        }
        if (chosen == null) return;
        ItemStack stack = chosen.getItem();
        // The item is added to the chosen stack in place. A stack already at its maximum gets a
        // separate one-item entity at the same position instead.
        if (stack.getCount() < stack.getMaxStackSize()) stack.grow(1);
        else event.getDrops().add(new ItemEntity(event.getLevel(), chosen.getX(), chosen.getY(), chosen.getZ(), stack.copyWithCount(1)));
    }

    /**
     * Replaces each drop with its smelting result. The count is the recipe's output count times
     * the input count. Whatever exceeds the output's stack size is split into extra entities. For
     * example, an output count of 1, 100 inputs and a maximum of 64 give the original entity 64
     * and one extra entity 36.
     */
    private static void smelt(BlockDropsEvent event, ServerPlayer player) {
        // New entities are collected here and added after the loop, so the drop list is not
        // changed while the loop walks it.
        List<ItemEntity> extra = new ArrayList<>();
        for (ItemEntity entity : event.getDrops()) {
            ItemStack inputStack = entity.getItem();
            if (inputStack.isEmpty()) continue;
            // The recipe is matched and assembled on a one-item copy. The result is then scaled by
            // the real count.
            SingleRecipeInput input = new SingleRecipeInput(inputStack.copyWithCount(1));
            Optional<RecipeHolder<SmeltingRecipe>> recipe = event.getLevel().getRecipeManager().getRecipeFor(RecipeType.SMELTING, input, event.getLevel());
            if (recipe.isEmpty()) continue;
            ItemStack output = recipe.get().value().assemble(input, event.getLevel().registryAccess());
            if (output.isEmpty()) continue;
            int total = output.getCount() * inputStack.getCount(), max = output.getMaxStackSize();
            entity.setItem(output.copyWithCount(Math.min(total, max)));
            total -= Math.min(total, max);
            while (total > 0) {
                int count = Math.min(total, max);
                ItemEntity split = new ItemEntity(event.getLevel(), entity.getX(), entity.getY(), entity.getZ(), output.copyWithCount(count));
                // Split entities get the default pickup delay. The reused original entity keeps
                // its own delay.
                split.setDefaultPickUpDelay(); extra.add(split); total -= count;
            }
        }
        event.getDrops().addAll(extra);
    }
}
