// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForgeMod: the water fluid type.
package net.neoforged.neoforge.common;

import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NeoForgeMod {
    public static final DeferredHolder<FluidType, FluidType> WATER_TYPE = new DeferredHolder<>(new FluidType());

    private NeoForgeMod() {}
}
