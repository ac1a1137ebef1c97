// Stand-in for Minecraft's net.minecraft.world.level.block.CarrotBlock: the carrot is seed and produce.
package net.minecraft.world.level.block;

public class CarrotBlock extends CropBlock {
    public CarrotBlock() {
        super("carrot", "carrot", 2);
    }
}
