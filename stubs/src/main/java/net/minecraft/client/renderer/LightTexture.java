// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: the 16x16 lightmap (x block light,
// y sky light), filled with grey levels by brightness each frame and uploaded.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

public class LightTexture {
    private final NativeImage lightPixels = new NativeImage(16, 16);
    private final DynamicTexture lightTexture = new DynamicTexture(lightPixels);

    public DynamicTexture texture() { return lightTexture; }

    public void updateLightTexture(float partialTick) {
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                float brightness = Math.max(x, y) / 15F;
                int grey = (int) (brightness * brightness * 255);
                lightPixels.setPixelRGBA(x, y, 0xFF000000 | grey << 16 | grey << 8 | grey);
            }
        }
        lightTexture.upload();
    }
}
