package com.zallatec.enchantmentsreforged.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * The enchantments' formulas, in plain Java. Scaled effects follow one idiom: per-level amount times
 * level times strength, with each mechanic's own cap applied last. A level of 0 or less always gives the
 * neutral result.
 */
public final class Rules {
    private Rules() {}

    /** Item velocity after one Magnetism pull. */
    public record Velocity(double x, double y, double z) {}

    /** Excavator offset: x clockwise of the facing, y up, z forward. */
    public record Offset(int x, int y, int z) {}

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A percentage bonus on the running damage: perStack x level x stacks x strength, capped. Zero stacks
     * add nothing, so the first hit of a streak gives no bonus.
     */
    public static float addCappedDamageBonus(float damage, int level, int stacks, double perStack, double cap, double strength) {
        if (level <= 0 || stacks <= 0) return damage;
        double bonus = clamp(perStack * level * stacks * strength, 0, cap);
        return (float) (damage * (1 + bonus));
    }

    /**
     * perLevel x level, scaled by the configured chance against its default baseChance and by strength,
     * then capped.
     */
    public static double activationChance(int level, double perLevel, double chance, double baseChance, double strength, double cap) {
        if (level <= 0 || baseChance <= 0) return 0;
        return clamp(perLevel * level * (chance / baseChance) * strength, 0, cap);
    }

    /** Only a fully charged swing counts. */
    public static boolean charged(float attackStrengthScale) {
        return attackStrengthScale >= 1.0F;
    }

    /** The fraction of pickaxe wear removed: 0.5% per streak step and level, the streak counted up to 12. */
    public static double endurance(int streak, int level, double strength) {
        if (streak <= 0 || level <= 0) return 0;
        return clamp(.005 * Math.min(streak, 12) * level * strength, 0, 1);
    }

    public static double featherstepChance(int level, double chance, double strength) {
        if (level <= 0) return 0;
        return clamp(chance * level * strength, 0, 1);
    }

    /**
     * The rod wear left after Firm Line: 8/12/16% removed for levels 1 to 3 at default settings. The
     * fractional part of the saved wear is removed when the roll falls under it.
     */
    public static int firmLineWear(int wear, int level, float roll, double chance, double strength) {
        if (level <= 0 || wear <= 0) return wear;
        double fraction = clamp(.04 * (level + 1) * (chance / .12) * strength, 0, 1);
        double saved = wear * fraction;
        int whole = (int) Math.floor(saved);
        return Math.max(0, wear - whole - (roll < saved - whole ? 1 : 0));
    }

    /** The config-less form other versions call: the default chance 0.12 and strength 1.0. */
    public static int firmLineWear(int wear, int level, float roll) {
        return firmLineWear(wear, level, roll, .12, 1.0);
    }

    /** Frozen ticks step down by one every period: 10 ticks at level 1, 5 at level 2 and up, at strength 1. */
    public static int frostguardFreezeTicks(int ticksFrozen, int level, double strength, int tickCount, boolean freezing) {
        if (level <= 0 || ticksFrozen <= 0 || !freezing) return ticksFrozen;
        double scale = Math.min(level, 2) * strength;
        int period = scale <= 0 ? Integer.MAX_VALUE : (int) Math.max(2, Math.ceil(10.0 / scale));
        return tickCount % period == 0 ? ticksFrozen - 1 : ticksFrozen;
    }

    /** Under water, one extra air point every 80, 40 or 26 ticks, never above the maximum. */
    public static int deepLungsAirSupply(int air, int maxAir, int level, int tickCount, boolean underwater) {
        if (level <= 0 || !underwater) return air;
        int interval = 80 / Math.min(level, 3);
        return tickCount % interval == 0 ? Math.min(maxAir, air + 1) : air;
    }

    /**
     * Pulls the velocity toward delta by 0.025 per level (capped at 0.075) and limits the speed to 0.5.
     * Within 0.3 blocks the velocity is left as it is; a non-finite result is zeroed.
     */
    public static Velocity magnetismVelocity(double vx, double vy, double vz, double dx, double dy, double dz, int level, double strength) {
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!Double.isFinite(distance) || distance < .3) return new Velocity(vx, vy, vz);
        double pull = level <= 0 ? 0 : Math.min(.075, .025 * level * strength);
        double x = vx + dx / distance * pull, y = vy + dy / distance * pull, z = vz + dz / distance * pull;
        double speed = Math.sqrt(x * x + y * y + z * z);
        if (!Double.isFinite(speed)) return new Velocity(0, 0, 0);
        if (speed > .5) {
            double scale = .5 / speed;
            return new Velocity(x * scale, y * scale, z * scale);
        }
        return new Velocity(x, y, z);
    }

    /** How many extra blocks a chained break may take. */
    public static int blockLimit(String kind, int level, int cap) {
        if (level <= 0) return 0;
        return switch (kind) {
            case "vein_miner" -> Math.min(cap, 4 * level);
            case "excavator" -> Math.min(cap, level == 1 ? 1 : 8);
            default -> throw new IllegalArgumentException("Unknown block limit: " + kind);
        };
    }

    /** Level 1: the block above; level 2 and up: the 3x3 plane around the origin, column by column. */
    public static List<Offset> excavatorOffsets(int level) {
        if (level <= 0) return List.of();
        if (level == 1) return List.of(new Offset(0, 1, 0));
        List<Offset> offsets = new ArrayList<>(8);
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 1; y++)
                if (x != 0 || y != 0) offsets.add(new Offset(x, y, 0));
        return List.copyOf(offsets);
    }

    /** The first limit items under order, ties kept in input order; the input is not changed. */
    public static <T> List<T> nearest(Collection<? extends T> items, Comparator<? super T> order, int limit) {
        if (limit <= 0) return new ArrayList<>();
        List<T> sorted = new ArrayList<>(items);
        sorted.sort(order);
        return new ArrayList<>(sorted.subList(0, Math.min(limit, sorted.size())));
    }

    /** Lifts each colour byte of an ABGR pixel by 51 per level, capped at 255; alpha is kept. */
    public static int nightwalkerPixel(int abgr, int level) {
        if (level <= 0) return abgr;
        int lift = Math.min(255, 51 * level);
        int result = abgr & 0xFF000000;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = Math.min(255, ((abgr >>> shift) & 0xFF) + lift);
            result |= channel << shift;
        }
        return result;
    }

    /** Deepslate and nether variants count as their ore: one leading prefix is stripped, the namespace kept. */
    public static String oreFamily(String namespace, String path) {
        if (path.startsWith("deepslate_")) path = path.substring("deepslate_".length());
        else if (path.startsWith("nether_")) path = path.substring("nether_".length());
        return namespace + ":" + path;
    }

    /**
     * Hunter's Mark adds 2.5% per level for each hit after the first (capped at 20%); Longshot adds 0.5%
     * per block and level (capped at 25%) for a finite, positive distance. The two compound.
     */
    public static double projectileDamage(double baseDamage, int hits, int markLevel, double markStrength,
            double distance, int longshotLevel, double longshotStrength) {
        double mark = markLevel <= 0 ? 0 : clamp(.025 * markLevel * Math.max(0, hits - 1) * markStrength, 0, .20);
        double far = longshotLevel > 0 && Double.isFinite(distance) && distance > 0
                ? clamp(.005 * distance * longshotLevel * longshotStrength, 0, .25) : 0;
        return baseDamage * (1 + mark) * (1 + far);
    }

    /** Draw time counts 10% faster per level; the charge never goes down. */
    public static int quickdrawCharge(int charge, int level, double strength) {
        if (charge <= 0 || level <= 0) return charge;
        return Math.max(charge, (int) Math.floor(charge * (1 + .10 * level * strength)));
    }

    public static float reduceDamage(float amount, int level, double perLevel, double cap, double strength) {
        return (float) (amount * (1 - reduction(level, perLevel * strength, cap)));
    }

    /** The fraction removed: level x perLevel, capped. */
    public static double reduction(int level, double perLevel, double cap) {
        if (level <= 0) return 0;
        return clamp(level * perLevel, 0, cap);
    }
}
