/*
 * Builds the client config spec, which holds a single boolean, in the static initializer.
 * nightwalkerLightmap reads its current value, and LightTextureMixin checks it on every lightmap
 * update before altering anything.
 */
package com.zallatec.enchantmentsreforged.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {
    public static final ModConfigSpec SPEC;
    private static final ModConfigSpec.BooleanValue NIGHTWALKER_LIGHTMAP;

    static {
        var builder = new ModConfigSpec.Builder();
        NIGHTWALKER_LIGHTMAP = builder.comment("Apply Nightwalker's subtle dark-scene lightmap lift.")
                .define("nightwalkerLightmap", true);
        SPEC = builder.build();
    }

    private ClientConfig() {}
    public static boolean nightwalkerLightmap() { return NIGHTWALKER_LIGHTMAP.get(); }
}
