// Stand-in for Minecraft's net.minecraft.world.level.block.PotatoBlock: the potato is seed and produce.
package net.minecraft.world.level.block;

public class PotatoBlock extends CropBlock {
    public PotatoBlock() {
        super("potato", "potato", 2);
    }
}
