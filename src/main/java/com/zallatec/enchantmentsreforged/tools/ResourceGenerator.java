/*
 * Generates the mod's data pack and language resources from the Definition enum by writing JSON
 * files, plus one binary structure template, under src/main/resources. main walks every definition
 * once to write its enchantment JSON and collect its name and description into en_us.json. It then
 * writes the item tags, block tags and loot tables that those enchantment files and other
 * resources point to. Finally it builds the vanilla enchantment tags from each definition's rarity
 * and writes the exclusive-set tags.
 */
package com.zallatec.enchantmentsreforged.tools;

import com.zallatec.enchantmentsreforged.enchantment.Definition;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

public final class ResourceGenerator {
	/**
	 * Relative path, resolved against the working directory, so the generator must be run from the
	 * project root.
	 */
	private static final Path ROOT = Path.of("src/main/resources/data/enchantmentsreforged");

	private ResourceGenerator() {
	}

	/**
	 * Files.writeString truncates existing files, so each run overwrites earlier output, and
	 * createDirectories makes any missing folders.
	 */
	public static void main(String[] args) throws IOException {
		Path catalog = ROOT.resolve("enchantment");
		Files.createDirectories(catalog);
		StringBuilder lang = new StringBuilder(
				"{\n  \"itemGroup.enchantmentsreforged.main\": \"Enchantments Reforged\"");
		for (Definition d : Definition.values()) {
			String id = d.id();
			String slot = d.slot();
			// Several results point to mod tags that tag() writes later in this method, such as
			// axe, tools, ranged, shield, elytra and melee. Any unlisted equipment value falls
			// back to the mod's weapon tag, which wraps the vanilla weapon tag.
			String supported = switch (d.equipment) {
				case "sword" -> "#minecraft:enchantable/sword";
				case "axe" -> "#enchantmentsreforged:enchantable/axe";
				case "pickaxe" -> "#enchantmentsreforged:enchantable/pickaxe";
				case "mining" -> "#minecraft:pickaxes";
				case "shovel" -> "#minecraft:shovels";
				case "hoe" -> "#minecraft:hoes";
				case "tools" -> "#enchantmentsreforged:enchantable/tools";
				case "bow" -> "#minecraft:enchantable/bow";
				case "crossbow" -> "#minecraft:enchantable/crossbow";
				case "ranged" -> "#enchantmentsreforged:enchantable/ranged";
				case "fishing" -> "#minecraft:enchantable/fishing";
				case "trident" -> "#minecraft:enchantable/trident";
				case "shield" -> "#enchantmentsreforged:enchantable/shield";
				case "elytra" -> "#enchantmentsreforged:enchantable/elytra";
				case "head" -> "#minecraft:enchantable/head_armor";
				case "chest" -> "#minecraft:enchantable/chest_armor";
				case "legs" -> "#minecraft:enchantable/leg_armor";
				case "feet" -> "#minecraft:enchantable/foot_armor";
				case "armor" -> "#minecraft:enchantable/armor";
				case "melee" -> "#enchantmentsreforged:enchantable/melee";
				default -> "#enchantmentsreforged:enchantable/weapon";
			};
			// The upper cost grows with the maximum level: for maxLevel 3 the base is 15 + 24 =
			// 39.
			int weight = d.weight(), max = 15 + (8 * d.maxLevel);
			// Treasure enchantments get an empty primary_items array, while all others reuse their
			// supported tag as the primary set.
			String primary = d.rarity == Definition.Rarity.TREASURE ? "[]" : "\"" + supported + "\"";
			String exclusivity = exclusiveSet(d);
			// The leading comma and newline let this text sit straight after the effects object,
			// because the template places both values as %s%s with no separator.
			String exclusiveJson = exclusivity.isEmpty() ? ""
					: "\n  ,\"exclusive_set\":\"#enchantmentsreforged:exclusive_set/" + exclusivity + "\"";
			// The arguments to formatted must stay in the same order as the placeholders. Only
			// max_cost and the level vary per definition; min_cost and anvil_cost are the same for
			// all of them.
			String json = """
					{
					  "description": {"translate":"enchantment.enchantmentsreforged.%s"},
					  "supported_items":"%s",
					  "primary_items":%s,
					  "weight":%d,
					  "max_level":%d,
					  "min_cost":{"base":1,"per_level_above_first":10},
					  "max_cost":{"base":%d,"per_level_above_first":10},
					  "anvil_cost":2,
					  "slots":["%s"],
					  "effects":%s%s
					}
					""".formatted(id, supported, primary, weight, d.maxLevel, max, slot, effects(d), exclusiveJson);
			Files.writeString(catalog.resolve(id + ".json"), json);
			// Each definition adds two keys, its display name and a .desc entry. Every entry
			// begins with a comma, so the JSON stays valid because the opening itemGroup entry
			// carries none.
			lang.append(",\n  \"enchantment.enchantmentsreforged.").append(id).append("\": \"").append(escape(d.displayName()))
					.append("\",\n  \"enchantment.enchantmentsreforged.").append(id).append(".desc\": \"")
					.append(escape(d.description)).append("\"");
		}
		// These %s markers are appended literally rather than passed through formatted, so they
		// stay as placeholders in the language file.
		lang.append(",\n  \"enchantment.enchantmentsreforged.tooltip.level\": \"Level %s / %s\"")
				.append(",\n  \"enchantment.enchantmentsreforged.tooltip.incompatible\": \"Incompatible with: %s\"");
		// The language file goes under assets, unlike the data files under ROOT.
		Path language = Path.of("src/main/resources/assets/enchantmentsreforged/lang/en_us.json");
		Files.createDirectories(language.getParent());
		Files.writeString(language, lang.append("\n}\n"));
		tag("enchantable/axe", "#minecraft:axes");
		tag("enchantable/pickaxe", "#minecraft:pickaxes");
		tag("enchantable/shovel", "#minecraft:shovels");
		tag("enchantable/hoe", "#minecraft:hoes");
		tag("enchantable/tools", "#enchantmentsreforged:enchantable/pickaxe", "#enchantmentsreforged:enchantable/shovel",
				"#enchantmentsreforged:enchantable/hoe", "#enchantmentsreforged:enchantable/axe");
		tag("enchantable/melee", "#minecraft:swords", "#minecraft:axes");
		tag("enchantable/weapon", "#minecraft:enchantable/weapon");
		tag("enchantable/shield", "minecraft:shield");
		tag("enchantable/elytra", "minecraft:elytra");
		tag("enchantable/ranged", "#minecraft:enchantable/bow", "#minecraft:enchantable/crossbow");
		blockTag("ores", "#minecraft:coal_ores", "#minecraft:copper_ores", "#minecraft:diamond_ores",
				"#minecraft:emerald_ores", "#minecraft:gold_ores", "#minecraft:iron_ores", "#minecraft:lapis_ores",
				"#minecraft:redstone_ores", "minecraft:nether_quartz_ore", "minecraft:ancient_debris");
		blockTag("sifting/sand", "#minecraft:sand");
		blockTag("sifting/gravel", "minecraft:gravel");
		blockTag("sifting/dirt", "#minecraft:dirt");
		loot("sifting/gravel", "minecraft:flint");
		loot("sifting/sand", "minecraft:clay_ball");
		loot("sifting/dirt", "minecraft:clay_ball");
		writeEmptyGameTestTemplate();
		Path vanillaEnchantmentTags = Path.of("src/main/resources/data/minecraft/tags/enchantment");
		// One pass splits the ids by rarity into newline-separated lists, which writeValuesTag
		// later splits back into entries.
		StringBuilder nonTreasure = new StringBuilder(), treasure = new StringBuilder();
		for (Definition d : Definition.values()) {
			String value = "enchantmentsreforged:" + d.id();
			(d.rarity == Definition.Rarity.TREASURE ? treasure : nonTreasure).append(value).append('\n');
		}
		// The same non-treasure list feeds three vanilla tags, and the treasure list feeds two.
		writeValuesTag(vanillaEnchantmentTags, "non_treasure", nonTreasure);
		writeValuesTag(vanillaEnchantmentTags, "in_enchanting_table", nonTreasure);
		writeValuesTag(vanillaEnchantmentTags, "tradeable", nonTreasure);
		writeValuesTag(vanillaEnchantmentTags, "treasure", treasure);
		writeValuesTag(vanillaEnchantmentTags, "on_random_loot", treasure);
		// Removes files with these four names from the mod's own tags/enchantment folder, so these
		// tags exist only under the minecraft namespace written just above.
		for (String stale : new String[] { "non_treasure", "in_enchanting_table", "tradeable", "on_random_loot" })
			Files.deleteIfExists(ROOT.resolve("tags/enchantment/" + stale + ".json"));
		Path tags = ROOT.resolve("tags/enchantment");
		// The bare name becomes enchantmentsreforged:vein_miner, while minecraft:silk_touch is
		// kept as given because it already has a colon.
		writeExclusive(tags, "vein_miner_silk_touch", "vein_miner", "minecraft:silk_touch");
		writeExclusive(tags, "auto_smelt_silk_touch", "auto_smelt", "minecraft:silk_touch");
		writeExclusive(tags, "frostbite_fire_aspect", "frostbite", "minecraft:fire_aspect");
		writeExclusive(tags, "frostshot_flame", "frostshot", "minecraft:flame");
	}

	/**
	 * The returned names must match the groups passed to writeExclusive in main, because the
	 * enchantment JSON refers to #enchantmentsreforged:exclusive_set/<name>.
	 */
	private static String exclusiveSet(Definition d) {
		return switch (d) {
			case VEIN_MINER -> "vein_miner_silk_touch";
			case AUTO_SMELT -> "auto_smelt_silk_touch";
			case FROSTBITE -> "frostbite_fire_aspect";
			case FROSTSHOT -> "frostshot_flame";
			default -> "";
		};
	}

	/**
	 * Returns the effects component for each definition, or an empty object for all others. Linear
	 * values add per_level_above_first for each level past the first. For example, CLEAVING_EDGE
	 * at level 3 gives 0.1 + 2 × 0.05 = 0.2, STEADY_AIM at level 3 gives a spread factor of 0.8,
	 * and VITALITY at level 2 adds 1.0.
	 */
	private static String effects(Definition d) {
		return switch (d) {
			case CLEAVING_EDGE ->
				"{\"minecraft:attributes\":[{\"attribute\":\"minecraft:player.sweeping_damage_ratio\",\"id\":\"enchantmentsreforged:cleaving_edge_sweep\",\"amount\":{\"type\":\"minecraft:linear\",\"base\":0.1,\"per_level_above_first\":0.05},\"operation\":\"add_value\"}]}";
			case STEADY_AIM ->
				"{\"minecraft:projectile_spread\":[{\"effect\":{\"type\":\"minecraft:multiply\",\"factor\":{\"type\":\"minecraft:linear\",\"base\":0.9,\"per_level_above_first\":-0.05}}}]}";
			case VITALITY ->
				"{\"minecraft:attributes\":[{\"attribute\":\"minecraft:generic.max_health\",\"id\":\"enchantmentsreforged:vitality_health\",\"amount\":{\"type\":\"minecraft:linear\",\"base\":0.5,\"per_level_above_first\":0.5},\"operation\":\"add_value\"}]}";
			case TREASURE_SEEKER ->
				"{\"minecraft:fishing_luck_bonus\":[{\"effect\":{\"type\":\"minecraft:add\",\"value\":{\"type\":\"minecraft:linear\",\"base\":1.0,\"per_level_above_first\":1.0}}}]}";
			case DEEPWATER_BAIT ->
				"{\"minecraft:fishing_luck_bonus\":[{\"effect\":{\"type\":\"minecraft:add\",\"value\":{\"type\":\"minecraft:linear\",\"base\":1.0,\"per_level_above_first\":1.0}},\"requirements\":{\"condition\":\"minecraft:location_check\",\"predicate\":{\"biomes\":\"#minecraft:is_deep_ocean\"}}}]}";
			default -> "{}";
		};
	}

	/**
	 * Writes the group under exclusive_set, adding the mod namespace to any value without a colon.
	 */
	private static void writeExclusive(Path tags, String group, String... values) throws IOException {
		Path file = tags.resolve("exclusive_set/" + group + ".json");
		Files.createDirectories(file.getParent());
		StringBuilder json = new StringBuilder("{\n  \"replace\":false,\n  \"values\":[");
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				json.append(',');
			String id = values[i].contains(":") ? values[i] : "enchantmentsreforged:" + values[i];
			json.append("\n    \"").append(id).append("\"");
		}
		Files.writeString(file, json.append("\n  ]\n}\n"));
	}

	/**
	 * Trimming and then splitting on whitespace turns the newline-separated builder into one array
	 * entry per id.
	 */
	private static void writeValuesTag(Path directory, String name, StringBuilder entries) throws IOException {
		Files.createDirectories(directory);
		StringBuilder json = new StringBuilder("{\n  \"replace\":false,\n  \"values\":[");
		String[] values = entries.toString().trim().split("\\s+");
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				json.append(',');
			json.append("\n    \"").append(values[i]).append("\"");
		}
		Files.writeString(directory.resolve(name + ".json"), json.append("\n  ]\n}\n"));
	}

	/**
	 * Writes an item tag. Values starting with # refer to other tags, and the rest name single
	 * items such as minecraft:shield.
	 */
	private static void tag(String path, String... values) throws IOException {
		Path out = ROOT.resolve("tags/item").resolve(path + ".json");
		Files.createDirectories(out.getParent());
		StringBuilder s = new StringBuilder("{\n  \"replace\":false,\n  \"values\":[");
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				s.append(',');
			s.append("\n    \"").append(values[i]).append("\"");
		}
		Files.writeString(out, s.append("\n  ]\n}\n"));
	}

	/**
	 * Same JSON layout as tag(), but written under tags/block.
	 */
	private static void blockTag(String path, String... values) throws IOException {
		Path out = ROOT.resolve("tags/block").resolve(path + ".json");
		Files.createDirectories(out.getParent());
		StringBuilder s = new StringBuilder("{\n  \"replace\":false,\n  \"values\":[");
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				s.append(',');
			s.append("\n    \"").append(values[i]).append("\"");
		}
		Files.writeString(out, s.append("\n  ]\n}\n"));
	}

	/**
	 * Writes a block loot table with one pool and one roll that always drops the given item.
	 */
	private static void loot(String path, String item) throws IOException {
		Path out = ROOT.resolve("loot_table").resolve(path + ".json");
		Files.createDirectories(out.getParent());
		Files.writeString(out, "{\n  \"type\":\"minecraft:block\",\n  \"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"" + item + "\"}]}]\n}\n");
	}

	// Writes a gzipped NBT structure: 1x1x1, air-only palette, no blocks or entities.
	private static void writeEmptyGameTestTemplate() throws IOException {
		Path out = ROOT.resolve("structure/registrationgametests.empty.nbt");
		Files.createDirectories(out.getParent());
		// Try-with-resources closes the streams in reverse order, so the data stream flushes into
		// the gzip stream, which writes its trailer before the file stream closes.
		try (OutputStream raw = Files.newOutputStream(out); GZIPOutputStream gzip = new GZIPOutputStream(raw);
			 DataOutputStream nbt = new DataOutputStream(gzip)) {
			nbt.writeByte(10);
			nbt.writeUTF("");
			nbt.writeByte(3);
			// writeUTF writes a two-byte length prefix followed by modified UTF-8, which is how
			// every name and string value here is encoded.
			nbt.writeUTF("DataVersion");
			nbt.writeInt(3953);
			nbt.writeByte(9);
			// The size list holds three ints, each 1, giving the 1x1x1 extent.
			nbt.writeUTF("size");
			nbt.writeByte(3);
			nbt.writeInt(3);
			nbt.writeInt(1);
			nbt.writeInt(1);
			nbt.writeInt(1);
			nbt.writeByte(9);
			// The palette holds one entry named minecraft:air.
			nbt.writeUTF("palette");
			nbt.writeByte(10);
			nbt.writeInt(1);
			nbt.writeByte(8);
			nbt.writeUTF("Name");
			nbt.writeUTF("minecraft:air");
			nbt.writeByte(0);
			nbt.writeByte(9);
			// The blocks and entities lists are written with a count of zero, so the template
			// contains neither.
			nbt.writeUTF("blocks");
			nbt.writeByte(10);
			nbt.writeInt(0);
			nbt.writeByte(9);
			nbt.writeUTF("entities");
			nbt.writeByte(10);
			nbt.writeInt(0);
			nbt.writeByte(0);
		}
	}

	/**
	 * Backslashes are escaped first. If quotes were escaped first, the backslashes they add would
	 * then be doubled. For example, a"b\ becomes a\"b\\.
	 */
	private static String escape(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
