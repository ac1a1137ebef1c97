package com.zallatec.enchantmentsreforged.enchantment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DefinitionTest {
    @Test
    void catalogueHoldsFiftyWithDisarmingAfterPrecision() {
        assertEquals(50, Definition.releaseCatalog().length);
        assertEquals(Definition.PRECISION.ordinal() + 1, Definition.DISARMING.ordinal());
        assertEquals(2, Definition.DISARMING.maxLevel);
        assertEquals(Definition.Rarity.RARE, Definition.DISARMING.rarity);
    }

    @Test
    void idsAndDisplayNames() {
        assertEquals("hunters_mark", Definition.HUNTERS_MARK.id());
        assertEquals("Hunter's Mark", Definition.HUNTERS_MARK.displayName());
        assertEquals("Vein Miner", Definition.VEIN_MINER.displayName());
        assertEquals("Auto Smelt", Definition.AUTO_SMELT.displayName());
    }

    @Test
    void weightFollowsRarity() {
        assertEquals(10, Definition.EXECUTIONER.weight());
        assertEquals(5, Definition.REAPER.weight());
        assertEquals(2, Definition.VEIN_MINER.weight());
        assertEquals(1, Definition.VAMPIRISM.weight());
    }

    @Test
    void slotMapsEquipmentGroups() {
        assertEquals("head", Definition.DEEP_LUNGS.slot());
        assertEquals("armor", Definition.FROSTGUARD.slot());
        assertEquals("feet", Definition.FEATHERSTEP.slot());
        assertEquals("chest", Definition.GLIDER.slot());
        assertEquals("offhand", Definition.GUARDING.slot());
        assertEquals("mainhand", Definition.MAGNETISM.slot());
        assertEquals("mainhand", Definition.FIRM_LINE.slot());
    }
}
