// Stand-in host part: does NeoForge's loader work for the mod found on the class path, in NeoForge's order:
// reads META-INF/neoforge.mods.toml (its mixin configs are applied by MixinAgent), fills the enchantment registry
// and the tags from the mod's data pack, constructs the @Mod class, registers the @EventBusSubscriber classes on
// NeoForge.EVENT_BUS for this side, then loads each registered config from its TOML file in the config folder.
// main() prints what was loaded.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

public final class Launcher {
    /** Vanilla enchantments the mod looks up or names in its exclusive sets: id, max level, English name. */
    private static final String[][] VANILLA_ENCHANTMENTS = {
            { "silk_touch", "1", "Silk Touch" }, { "infinity", "1", "Infinity" },
            { "fire_aspect", "2", "Fire Aspect" }, { "flame", "1", "Flame" } };
    private static Launcher loaded;

    private final Dist dist;
    private final Path root;
    private final Config modsToml;
    private final String modId;
    private final ModContainer container;
    private final RegistryAccess registries = new RegistryAccess();
    private final Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT);
    private final Map<ResourceLocation, LootTable> lootTables = new HashMap<>();
    private final List<Class<?>> subscribers = new ArrayList<>();
    private final Map<ModConfig, Path> configFiles = new LinkedHashMap<>();

    private Launcher(Dist dist) throws Exception {
        this.dist = dist;
        URI toml = ClassLoader.getSystemResource("META-INF/neoforge.mods.toml").toURI();
        this.root = rootOf(toml);
        try (InputStream in = toml.toURL().openStream()) {
            modsToml = new TomlParser().parse(in);
        }
        List<Config> mods = modsToml.get("mods");
        // Only the first mods entry is read, where NeoForge loads every mod the file lists.
        modId = mods.get(0).get("modId");
        container = new ModContainer(modId);
        registries.add(enchantments);
        readDataPack();
        List<String> modClasses = new ArrayList<>();
        scanClasses(modClasses);
        for (String name : modClasses) construct(Class.forName(name));
        for (var subscriber : subscribers) NeoForge.EVENT_BUS.register(subscriber);
    }

    /** Loads the mod once for this JVM's side (the standin.dist property), then (re)loads its configs from configDir. */
    public static synchronized Launcher load(Path configDir) throws Exception {
        if (loaded == null) loaded = new Launcher(MixinAgent.clientSide() ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        loaded.loadConfigs(configDir);
        return loaded;
    }

    public List<Class<?>> subscribers() { return List.copyOf(subscribers); }
    public RegistryAccess registries() { return registries; }
    /** The config files read by the last load; a config without one holds its defaults. */
    public Map<ModConfig, Path> configFiles() { return new LinkedHashMap<>(configFiles); }

    /** A new server over the mod's registries and loot tables. */
    public MinecraftServer newServer() {
        return new MinecraftServer(registries, new ReloadableServerRegistries.Holder(lootTables));
    }

    private static Path rootOf(URI toml) throws IOException, URISyntaxException {
        if ("jar".equals(toml.getScheme())) {
            URI jar = new URI(toml.toString().substring(0, toml.toString().indexOf("!/")));
            try {
                return FileSystems.getFileSystem(jar).getPath("/");
            } catch (FileSystemNotFoundException absent) {
                return FileSystems.newFileSystem(jar, Map.of()).getPath("/");
            }
        }
        return Path.of(toml).getParent().getParent();
    }

    private static JsonObject json(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** data/NS/KIND/a/b.json gives NS:a/b for each file under the folder. */
    private static Map<ResourceLocation, Path> files(Path data, String kind) throws IOException {
        var found = new TreeMap<ResourceLocation, Path>();
        if (!Files.isDirectory(data)) return found;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : namespaces.toList()) {
                Path folder = namespace.resolve(kind);
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> walk = Files.walk(folder)) {
                    for (Path file : walk.filter(f -> f.toString().endsWith(".json")).toList()) {
                        String path = folder.relativize(file).toString().replace('\\', '/');
                        found.put(ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""),
                                path.substring(0, path.length() - ".json".length())), file);
                    }
                }
            }
        }
        return found;
    }

    private void readDataPack() throws IOException {
        Path data = root.resolve("data");
        for (var entry : files(data, "enchantment").entrySet()) {
            JsonObject json = json(entry.getValue());
            String exclusive = json.has("exclusive_set") ? json.get("exclusive_set").getAsString() : null;
            Component description = Component.translatable(json.getAsJsonObject("description").get("translate").getAsString());
            enchantments.register(entry.getKey(), new Enchantment(description, json.get("max_level").getAsInt(),
                    () -> exclusive == null ? List.of() : entries(enchantments, List.of(exclusive))));
        }
        // Only these four vanilla enchantments are registered, each with no exclusive set, while
        // the game's own registry holds every vanilla enchantment.
        for (String[] vanilla : VANILLA_ENCHANTMENTS) {
            String key = "enchantment.minecraft." + vanilla[0];
            enchantments.register(ResourceLocation.withDefaultNamespace(vanilla[0]),
                    new Enchantment(Component.translatable(key), Integer.parseInt(vanilla[1]), List::of));
            if (dist == Dist.CLIENT) Language.getInstance().put(key, vanilla[2]);
        }
        bindTags(enchantments, files(data, "tags/enchantment"));
        bindTags(BuiltInRegistries.BLOCK, files(data, "tags/block"));
        bindTags(BuiltInRegistries.ITEM, files(data, "tags/item"));
        for (var entry : files(data, "loot_table").entrySet()) lootTables.put(entry.getKey(), lootTable(json(entry.getValue())));
        if (dist == Dist.CLIENT) {
            Path assets = root.resolve("assets");
            try (Stream<Path> langs = Files.isDirectory(assets) ? Files.walk(assets) : Stream.empty()) {
                for (Path lang : langs.filter(f -> f.endsWith("lang/en_us.json")).toList())
                    for (var entry : json(lang).entrySet()) Language.getInstance().put(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }

    /** Binds each tag file's entries, merged into any tag of the same name that is already bound. */
    private static <T> void bindTags(Registry<T> registry, Map<ResourceLocation, Path> tagFiles) throws IOException {
        var raw = new LinkedHashMap<ResourceLocation, List<String>>();
        for (var entry : tagFiles.entrySet()) {
            var values = new ArrayList<String>();
            // Each entry must be a plain string and the replace field is not read, while vanilla
            // tag files also accept objects with id and required, and can replace a tag.
            for (JsonElement value : json(entry.getValue()).getAsJsonArray("values")) values.add(value.getAsString());
            raw.put(entry.getKey(), values);
        }
        var resolved = new HashMap<ResourceLocation, List<Holder<T>>>();
        for (var id : raw.keySet()) resolve(registry, raw, resolved, id);
        resolved.forEach((id, holders) -> registry.bindTag(TagKey.create(registry.key(), id), holders));
    }

    private static <T> List<Holder<T>> resolve(Registry<T> registry, Map<ResourceLocation, List<String>> raw,
            Map<ResourceLocation, List<Holder<T>>> resolved, ResourceLocation id) {
        if (resolved.containsKey(id)) return resolved.get(id);
        var holders = new ArrayList<Holder<T>>();
        registry.getTagOrEmpty(TagKey.create(registry.key(), id)).forEach(holders::add);
        resolved.put(id, holders);
        for (String value : raw.getOrDefault(id, List.of())) {
            if (value.startsWith("#")) {
                var tag = ResourceLocation.parse(value.substring(1));
                for (var holder : raw.containsKey(tag) ? resolve(registry, raw, resolved, tag) : registry.getTagOrEmpty(TagKey.create(registry.key(), tag)))
                    if (!holders.contains(holder)) holders.add(holder);
            } else {
                // An id missing from the registry is skipped silently, where vanilla fails to load
                // a tag with a missing required entry.
                registry.getHolder(ResourceLocation.parse(value)).ifPresent(holders::add);
            }
        }
        return holders;
    }

    /** Ids and #tags of a registry, as holders. */
    private static <T> List<Holder<T>> entries(Registry<T> registry, List<String> values) {
        var holders = new ArrayList<Holder<T>>();
        for (String value : values) {
            if (value.startsWith("#")) registry.getTagOrEmpty(TagKey.create(registry.key(), ResourceLocation.parse(value.substring(1)))).forEach(holders::add);
            else registry.getHolder(ResourceLocation.parse(value)).ifPresent(holders::add);
        }
        return holders;
    }

    private static LootTable lootTable(JsonObject json) {
        var pools = new ArrayList<LootTable.Pool>();
        if (json.has("pools")) for (JsonElement poolJson : json.getAsJsonArray("pools")) {
            var pool = poolJson.getAsJsonObject();
            var entries = new ArrayList<LootTable.Entry>();
            for (JsonElement entryJson : pool.getAsJsonArray("entries")) {
                var entry = entryJson.getAsJsonObject();
                // Only item entries are kept, and conditions, functions and non-integer rolls are
                // not handled, where vanilla loot tables support all of these.
                if (!"minecraft:item".equals(entry.get("type").getAsString())) continue;
                var item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(entry.get("name").getAsString())).orElseThrow();
                entries.add(new LootTable.Entry(item, entry.has("weight") ? entry.get("weight").getAsInt() : 1));
            }
            pools.add(new LootTable.Pool(pool.get("rolls").getAsInt(), entries));
        }
        return new LootTable(pools);
    }

    /** Finds the @Mod classes and this side's @EventBusSubscriber classes of the mod without loading the others. */
    private void scanClasses(List<String> modClasses) throws IOException, ClassNotFoundException {
        List<Path> classFiles;
        try (Stream<Path> walk = Files.walk(root)) {
            classFiles = walk.filter(f -> f.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : classFiles) {
            var node = new ClassNode();
            new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (node.visibleAnnotations == null) continue;
            for (AnnotationNode annotation : node.visibleAnnotations) {
                Map<String, Object> values = annotationValues(annotation);
                String name = Type.getObjectType(node.name).getClassName();
                if (annotation.desc.equals("Lnet/neoforged/fml/common/Mod;") && modId.equals(values.get("value"))) {
                    modClasses.add(name);
                } else if (annotation.desc.equals("Lnet/neoforged/fml/common/EventBusSubscriber;") && modId.equals(values.get("modid"))) {
                    @SuppressWarnings("unchecked") var sides = (List<String[]>) values.get("value");
                    if (sides == null || sides.stream().anyMatch(side -> side[1].equals(dist.name())))
                        subscribers.add(Class.forName(name));
                }
            }
        }
    }

    private static Map<String, Object> annotationValues(AnnotationNode annotation) {
        var values = new HashMap<String, Object>();
        if (annotation.values != null)
            for (int i = 0; i < annotation.values.size(); i += 2) values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
        return values;
    }

    private void construct(Class<?> modClass) throws Exception {
        var constructor = modClass.getConstructors()[0];
        var args = new ArrayList<Object>();
        // Each @Mod class gets a fresh mod bus on which no lifecycle event is ever posted, unlike
        // NeoForge, which posts its setup events on the mod bus.
        IEventBus modBus = BusBuilder.builder().build();
        for (Class<?> type : constructor.getParameterTypes())
            args.add(type == ModContainer.class ? container : type == IEventBus.class ? modBus : type == Dist.class ? dist : null);
        constructor.newInstance(args.toArray());
    }

    private void loadConfigs(Path configDir) throws IOException {
        configFiles.clear();
        for (ModConfig config : container.getConfigs()) {
            // SERVER configs are read here at launch from configDir, while NeoForge loads them
            // from each world's serverconfig folder when a server starts.
            if (config.type() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) continue;
            Path file = configDir.resolve(config.fileName());
            if (Files.isRegularFile(file)) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    config.spec().acceptConfig(new TomlParser().parse(reader));
                }
                configFiles.put(config, file);
            } else {
                // With no file the spec keeps its defaults and nothing is written, while NeoForge
                // creates the file with the default values.
                config.spec().acceptConfig(null);
                configFiles.put(config, null);
            }
        }
    }

    /** Loads the target classes of this side's mixins, so the agent applies them. */
    public void loadMixinTargets() throws Exception {
        for (String name : MixinAgent.configs()) {
            JsonObject config;
            try (Reader reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream(name))) {
                config = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String pkg = config.get("package").getAsString();
            var mixins = new ArrayList<String>();
            for (String list : dist == Dist.CLIENT ? new String[] { "mixins", "client" } : new String[] { "mixins", "server" })
                if (config.has(list)) config.getAsJsonArray(list).forEach(e -> mixins.add(pkg + "." + e.getAsString()));
            for (String mixin : mixins) {
                var node = new ClassNode();
                try (InputStream in = ClassLoader.getSystemResourceAsStream(mixin.replace('.', '/') + ".class")) {
                    new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
                }
                for (AnnotationNode annotation : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
                    if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
                    @SuppressWarnings("unchecked") var targets = (List<Type>) annotationValues(annotation).get("value");
                    for (Type target : targets) Class.forName(target.getClassName());
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = load(Path.of(args.length > 0 ? args[0] : "config"));
        launcher.loadMixinTargets();
        List<Config> mods = launcher.modsToml.get("mods");
        System.out.println(mods.get(0).get("displayName") + " " + mods.get(0).get("version") + " (" + launcher.modId
                + ") loaded on " + launcher.dist);
        launcher.configFiles.forEach((config, file) -> System.out.println("config " + config.type() + " "
                + config.fileName() + (file == null ? " (no file, defaults)" : " read from " + file)));
        for (var subscriber : launcher.subscribers) System.out.println("subscriber " + subscriber.getName());
        MixinAgent.applied().forEach((target, mixins) -> mixins.forEach(mixin -> System.out.println("mixin " + mixin + " applied to " + target)));
        MixinAgent.failures().forEach((target, failure) -> System.out.println("mixin FAILED on " + target + ": " + failure));
        int own = 0;
        for (var holder : launcher.enchantments.holders().toList()) {
            ResourceKey<Enchantment> key = holder.key();
            if (key.location().getNamespace().equals(launcher.modId)) own++;
            System.out.println("enchantment " + key.location() + " max level " + holder.value().getMaxLevel());
        }
        System.out.println(own + " enchantments of " + launcher.modId + " in the registry");
    }
}
