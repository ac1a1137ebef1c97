// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: a kind of fluid.
package net.neoforged.neoforge.fluids;

public class FluidType {
}
