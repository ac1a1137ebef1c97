/*
 * Renders one lightmap frame with the local player's helmet set, then reads three pixels and the
 * texture's upload count. Nightwalker level 1 lifts each colour byte by 51 (0x33). The black
 * corner becomes 0xFF333333, white stays white, and a mid pixel gains 0x333333 over the plain
 * frame. A client setting turned off or the server switch turned off keeps the corner black.
 */
package com.zallatec.enchantmentsreforged.client;

import static com.zallatec.enchantmentsreforged.TestMod.enchanted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zallatec.enchantmentsreforged.TestMod;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class LightTextureMixinTest {
    private final Minecraft minecraft = Minecraft.getInstance();

    @BeforeEach
    void client() {
        minecraft.level = new ClientLevel(TestMod.load().registries());
        // A new level and player are built for each test, so a helmet from one test is not carried
        // into the next.
        minecraft.player = new LocalPlayer(minecraft.level);
    }

    @AfterEach
    void leave() {
        minecraft.level = null;
        minecraft.player = null;
        // The second test loads non-default configs, and this reload restores the defaults for the
        // tests that follow.
        TestMod.load();
    }

    /** The darkest and a mid pixel after one frame, and how often the texture was uploaded. */
    private int[] frame(ItemStack helmet) {
        minecraft.player.setItemSlot(EquipmentSlot.HEAD, helmet);
        var lightmap = new LightTexture();
        lightmap.updateLightTexture(1F);
        var pixels = lightmap.texture().getPixels();
        // Index 0 is the darkest corner, index 1 the brightest corner, index 2 an inner pixel and
        // index 3 the upload count.
        return new int[] { pixels.getPixelRGBA(0, 0), pixels.getPixelRGBA(15, 15), pixels.getPixelRGBA(7, 3), lightmap.texture().uploads() };
    }

    @Test
    void nightwalkerLiftsTheLightmapAndUploadsItAgain() {
        int[] lifted = frame(enchanted(Items.DIAMOND_HELMET, "nightwalker", 1));
        assertEquals(0xFF333333, lifted[0]);
        assertEquals(0xFFFFFFFF, lifted[1]);
        int[] plain = frame(new ItemStack(Items.DIAMOND_HELMET));
        // The plain frame is the baseline; the assertion holds only because no byte of this pixel
        // overflows 0xFF.
        assertEquals(plain[2] + 0x333333, lifted[2]);
        // The lifted frame is uploaded twice and the plain frame once.
        assertEquals(2, lifted[3]);
        assertEquals(1, plain[3]);
    }

    @Test
    void theClientSettingOrTheServerSwitchTurnsItOff() {
        // The client file turns off only the lightmap setting; a null server text means the server
        // defaults.
        TestMod.load(null, "nightwalkerLightmap = false\n");
        assertEquals(0xFF000000, frame(enchanted(Items.DIAMOND_HELMET, "nightwalker", 1))[0]);
        TestMod.load("[enchantments]\nnightwalkerEnabled = false\n", null);
        assertEquals(0xFF000000, frame(enchanted(Items.DIAMOND_HELMET, "nightwalker", 1))[0]);
    }
}
