/*
 * Catalogs every enchantment in the mod as an enum constant that carries a maximum level, an
 * equipment-group string, a rarity and a player-facing description. Constants declared without a
 * rarity get COMMON through the shorter constructor. Derived views are computed on each call: id()
 * lowercases the constant name, displayName() title-cases that id, weight() turns the rarity into
 * a number and slot() folds the equipment group into a slot string. Fabric211AdvancedCombat.level
 * resolves an enchantment by looking up "enchantmentsreforged" plus id(), so renaming a constant
 * changes which registry entry it reads.
 */
package com.zallatec.enchantmentsreforged.enchantment;

import java.util.Locale;

public enum Definition {
    /**
     * Declaration order is the order releaseCatalog() returns. Constants are grouped as melee,
     * ranged, armor, tools, movement, fishing, and then shield and trident.
     */
    VAMPIRISM(3, "melee", Rarity.TREASURE, "Direct melee hits may restore health; cooldown applies."),
    EXECUTIONER(3, "melee", "Bonus melee damage against enemies below 30% health."),
    FROSTBITE(2, "melee", "Consecutive melee hits briefly freeze and slow the same target."),
    MOMENTUM(3, "melee", "Consecutive hits against one target build a capped damage bonus."),
    REAPER(3, "melee", Rarity.UNCOMMON, "Eligible mob kills may repair a little weapon durability."),
    CLEAVING_EDGE(3, "sword", "Adds 10–20% damage to valid sword sweeps; vanilla sweep conditions still apply."),
    STAGGER(2, "melee", Rarity.UNCOMMON, "Charged hits may briefly reduce movement and attack speed."),
    RETALIATION(3, "melee", "Taking damage primes a short-lived bonus for your next melee hit."),
    PRECISION(3, "melee", "Fully charged melee attacks deal bonus damage to full-health targets."),
    DISARMING(2, "melee", Rarity.RARE, "Direct melee hits on other players may knock their held item into their inventory; PvP only; cooldown applies."),

    HUNTERS_MARK(3, "ranged", "Consecutive projectile hits on one target build a capped damage bonus."),
    RICOCHET(2, "ranged", Rarity.RARE, "Arrows may redirect once to a nearby eligible target."),
    LONGSHOT(3, "ranged", Rarity.UNCOMMON, "Arrows gain a capped damage bonus over long distances."),
    FROSTSHOT(2, "ranged", "Arrows briefly freeze and slow targets."),
    PINNING(2, "ranged", Rarity.UNCOMMON, "Fully charged arrows may briefly hinder movement."),
    SALVAGE(3, "ranged", "Eligible spent arrows may remain recoverable after hitting an entity."),
    QUICKDRAW(2, "bow", Rarity.UNCOMMON, "Slightly accelerates bow drawing with normal full-charge damage."),
    STEADY_AIM(3, "crossbow", "Reduces Multishot spread without adding projectiles."),

    LAST_STAND(3, "chest", Rarity.RARE, "Critical health after damage grants brief resistance with a long cooldown."),
    SECOND_WIND(2, "legs", "Significant damage grants brief movement speed with a cooldown."),
    MOLTEN_SKIN(2, "chest", Rarity.UNCOMMON, "Melee attackers may briefly catch fire."),
    FROSTGUARD(2, "armor", "Reduces freeze damage and freezing buildup."),
    CUSHIONING(3, "chest", "Reduces kinetic collision damage, including elytra wall impacts."),
    STEADFAST(3, "legs", "Reduces knockback without granting immunity."),
    VITALITY(2, "armor", Rarity.RARE, "Temporarily increases maximum health while equipped; capped across equipment."),
    RECOVERY(3, "chest", Rarity.RARE, "Improves natural regeneration while obeying hunger and world rules."),
    FEATHERSTEP(3, "feet", Rarity.UNCOMMON, "Occasionally suppresses movement-generated vibrations."),
    SUREFOOTED(2, "feet", "Reduces soul sand and honey ground speed penalties."),

    VEIN_MINER(3, "pickaxe", Rarity.RARE, "Sneak to mine up to 4/8/12 connected extra ores with normal durability."),
    AUTO_SMELT(1, "mining", Rarity.RARE, "Smelts eligible mined drops using valid furnace recipes."),
    MAGNETISM(3, "tools", Rarity.UNCOMMON, "Gently attracts nearby unowned items while holding this tool."),
    REPLENISH(1, "hoe", Rarity.UNCOMMON, "Replants supported mature crops using a seed from your inventory."),
    EXCAVATOR(2, "shovel", Rarity.UNCOMMON, "Sneak to mine a 1x2 or 3x3 plane with normal durability."),
    LUMBERJACK(3, "axe", Rarity.RARE, "Sneak to mine a bounded connected cluster of logs."),
    DELICATE_TOUCH(1, "hoe", "Prevents farmland trampling while holding this hoe."),
    BOUNTIFUL_HARVEST(3, "hoe", "Mature crop harvests may yield one additional produce item."),
    SIFTING(3, "shovel", "Compatible dirt, sand and gravel may yield a modest loot-table reward."),
    ENDURANCE(3, "mining", Rarity.UNCOMMON, "Builds up to 6–18% pickaxe wear reduction during uninterrupted mining; stacks with Unbreaking."),

    TRAILBLAZER(3, "feet", "Slightly faster sprinting on suitable solid ground."),
    WALL_GRIP(2, "feet", Rarity.UNCOMMON, "Slows downward sliding against solid vertical surfaces."),
    DEEP_LUNGS(3, "head", "Extends underwater breathing, with bounded Respiration stacking."),
    NIGHTWALKER(1, "head", Rarity.UNCOMMON, "Subtly lifts dark scene lighting while equipped; optional client visual setting."),
    GLIDER(3, "elytra", Rarity.TREASURE, "Moderately reduces natural elytra descent while avoiding powered flight."),
    SOFT_LANDING(2, "elytra", "Reduces landing impacts shortly after elytra gliding."),

    DEEPWATER_BAIT(3, "fishing", "Improves fishing loot luck while the angler is in a deep ocean biome."),
    TREASURE_SEEKER(2, "fishing", Rarity.RARE, "Adds a bounded fishing luck bonus while preserving treasure conditions."),
    FIRM_LINE(3, "fishing", "Reduces fishing rod durability wear from pulling hooked entities by 8–16%."),

    GUARDING(3, "shield", "Reduces durability costs from successful shield blocks."),
    COUNTERGUARD(2, "shield", Rarity.UNCOMMON, "A successful melee block briefly primes your next melee attack."),
    UNDERTOW(3, "trident", "Trident hits briefly slow targets exposed to water or rain.");

    /**
     * Ordered from most to least common, and weight() maps the values to 10, 5, 2 and 1.
     */
    public enum Rarity { COMMON, UNCOMMON, RARE, TREASURE }

    /**
     * Highest level offered. The level lookup returns whatever the stack holds, so formulas that
     * must stay bounded clamp it themselves with Math.min.
     */
    public final int maxLevel;
    /**
     * Free-form group name that only slot() interprets. Any value it does not list, such as
     * "melee", "hoe" or "fishing", ends up as "mainhand".
     */
    public final String equipment;
    public final Rarity rarity;
    public final String description;
    /**
     * Delegates with Rarity.COMMON, so every constant declared with three arguments counts as
     * common.
     */
    Definition(int maxLevel, String equipment, String description) { this(maxLevel, equipment, Rarity.COMMON, description); }
    Definition(int maxLevel, String equipment, Rarity rarity, String description) { this.maxLevel = maxLevel; this.equipment = equipment; this.rarity = rarity; this.description = description; }
    /**
     * Locale.ROOT keeps the lowercasing independent of the JVM's default locale, so HUNTERS_MARK
     * always yields "hunters_mark".
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }
    /**
     * values() hands back a fresh array in declaration order on each call, so callers may modify
     * it without affecting the enum.
     */
    public static Definition[] releaseCatalog() { return values(); }
    /**
     * Splits the id on underscores and upper-cases the first letter of each word, so VEIN_MINER
     * gives "Vein Miner". HUNTERS_MARK is special-cased because the split would give "Hunters
     * Mark" with no apostrophe. charAt(0) relies on no name containing doubled or trailing
     * underscores.
     */
    public String displayName() { if (this == HUNTERS_MARK) return "Hunter's Mark"; StringBuilder result = new StringBuilder(); for (String word : id().split("_")) { if (!result.isEmpty()) result.append(' '); result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1)); } return result.toString(); }
    /**
     * The switch covers every Rarity, so no default is needed. A TREASURE entry weighs one tenth
     * of a COMMON one (1 against 10).
     */
    public int weight() { return switch (rarity) { case COMMON -> 10; case UNCOMMON -> 5; case RARE -> 2; case TREASURE -> 1; }; }
    /**
     * Armor groups pass through unchanged, "elytra" becomes "chest" and "shield" becomes
     * "offhand". All other groups become "mainhand", so GLIDER reports "chest" and GUARDING
     * reports "offhand".
     */
    public String slot() { return ("head".equals(equipment) || "chest".equals(equipment) || "legs".equals(equipment) || "feet".equals(equipment) || "armor".equals(equipment)) ? equipment : "elytra".equals(equipment) ? "chest" : "shield".equals(equipment) ? "offhand" : "mainhand"; }
}
