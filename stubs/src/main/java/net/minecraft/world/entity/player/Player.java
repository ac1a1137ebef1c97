// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: inventory-backed equipment, food, the
// attack-strength ticker, and PlayerTickEvent.Post after each tick, as the game posts it.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    protected int attackStrengthTicker;

    protected Player(Level level) {
        super(level);
    }

    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    /**
     * Fixed 0; the game reads the LUCK attribute.
     */
    public float getLuck() { return 0F; }
    /**
     * Always false here; the game checks the game mode.
     */
    public boolean isCreative() { return false; }

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    /** Ticks for a full swing: 20 divided by the attack speed. */
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20.0 / getAttribute(Attributes.ATTACK_SPEED).getValue());
    }

    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0F, Math.min(1F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }


    public void startFallFlying() { setFallFlying(true); }

    @Override public void tick() {
        super.tick();
        attackStrengthTicker++;
        // Only Post is posted; the game also posts PlayerTickEvent.Pre before the tick.
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
