// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: an image that is uploaded to
// the graphics card; here the uploads are counted.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;
    private int uploads;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public NativeImage getPixels() { return pixels; }
    public void upload() { uploads++; }
    public int uploads() { return uploads; }
}
