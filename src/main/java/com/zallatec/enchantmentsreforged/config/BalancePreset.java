/*
 * Each preset bundles five multipliers that rescale base balance values. Strength results are
 * capped at 2 and chance results at 1. Integer results go through one shared helper that rounds
 * them and clamps them into a fixed range.
 */
package com.zallatec.enchantmentsreforged.config;

public enum BalancePreset {
    VANILLA_PLUS(1D, 1D, 1D, 1D, 1D),
    RELAXED(1.15D, 1.20D, .75D, 1D, 1D),
    ADVENTURE(1.05D, 1.10D, .90D, 1.25D, 1.25D),
    HARDCORE(.75D, .75D, 1.50D, .75D, .75D);
    public final double strengthScale;
    public final double chanceScale;
    public final double cooldownScale;
    public final double radiusScale;
    public final double blockCapScale;
    BalancePreset(double strengthScale, double chanceScale, double cooldownScale, double radiusScale, double blockCapScale) { this.strengthScale = strengthScale; this.chanceScale = chanceScale; this.cooldownScale = cooldownScale; this.radiusScale = radiusScale; this.blockCapScale = blockCapScale; }
    public double strength(double base) { return Math.min(2D, base * strengthScale); }
    public double chance(double base) { return Math.min(1D, base * chanceScale); }
    public int cooldown(int base) { return scaled(base, cooldownScale, 1, 72000); }
    public int searchRadius(int base) { return scaled(base, radiusScale, 1, 16); }
    public int blockCap(int base) { return scaled(base, blockCapScale, 1, 128); }
    /**
     * Rounds before clamping. For example, a HARDCORE cooldown of 100 gives round(150.0) = 150,
     * and a base of 0 still yields the minimum of 1.
     */
    private static int scaled(int base, double scale, int min, int max) { return Math.max(min, Math.min(max, (int)Math.round(base * scale))); }
}
