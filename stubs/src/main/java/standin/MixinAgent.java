// Stand-in host part: the Java agent that applies the mod's mixins as classes load, with the real Mixin
// runtime. The mixin configs come from the META-INF/neoforge.mods.toml files on the class path; the side comes
// from the system property standin.dist (CLIENT, the default, or DEDICATED_SERVER).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterJava;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

/**
 * Runs the Mixin runtime from a Java agent's premain: it registers the mixin configs named in the
 * mods.toml files, then installs a class file transformer that passes each class outside the
 * skipped packages, from any non-bootstrap loader, through Mixin. Service reports applied mixins
 * into APPLIED, and the transformer records failures in FAILED, both under the MixinAgent class
 * lock.
 */
public final class MixinAgent {
    private static final Map<String, List<String>> APPLIED = new LinkedHashMap<>();
    private static final Map<String, Throwable> FAILED = new LinkedHashMap<>();
    private static final List<String> CONFIGS = new ArrayList<>();
    private static IConsumer<MixinEnvironment.Phase> phaseSwitch;

    private MixinAgent() {}

    /** Target class name to the mixins applied to it, in the order they were applied. */
    public static synchronized Map<String, List<String>> applied() {
        var copy = new LinkedHashMap<String, List<String>>();
        APPLIED.forEach((target, mixins) -> copy.put(target, List.copyOf(mixins)));
        return copy;
    }

    public static synchronized Map<String, Throwable> failures() { return new LinkedHashMap<>(FAILED); }
    public static List<String> configs() { return List.copyOf(CONFIGS); }

    public static boolean clientSide() { return !"DEDICATED_SERVER".equals(System.getProperty("standin.dist", "CLIENT")); }

    /** The mixin configs named by the mods.toml files on the class path. */
    static List<String> mixinConfigs(ClassLoader loader) throws IOException {
        var names = new ArrayList<String>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Config toml = new TomlParser().parse(in);
                // Only the config key of each [[mixins]] entry is read. A file without a mixins
                // array adds nothing, and an entry without config adds null.
                List<Config> mixins = toml.getOrElse("mixins", List.of());
                for (var mixin : mixins) names.add(mixin.get("config"));
            }
        }
        return names;
    }

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        System.setProperty("mixin.service", Service.class.getName());
        // The bus logs through log4j's API; its simple logger spares the warning about a missing log4j-core.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(clientSide() ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        for (String config : mixinConfigs(ClassLoader.getSystemClassLoader())) {
            Mixins.addConfiguration(config);
            CONFIGS.add(config);
        }
        // Relies on Service.wire having stored the phase consumer during MixinBootstrap.init; if
        // wire was not called, phaseSwitch is null and this throws.
        phaseSwitch.accept(MixinEnvironment.Phase.INIT);
        phaseSwitch.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = Service.instance.transformerFactory().createTransformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || internalName == null || skipped(internalName)) return null;
                String name = internalName.replace('/', '.');
                try {
                    return transformer.transformClassBytes(name, name, bytes);
                } catch (Throwable failure) {
                    // The JVM would drop a thrown error and load the class unchanged; broken bytes make the
                    // failure show as a ClassFormatError instead.
                    synchronized (MixinAgent.class) {
                        FAILED.put(name, failure);
                    }
                    System.err.println("Mixin failed on " + name + ": " + failure);
                    failure.printStackTrace();
                    return new byte[] { 0 };
                }
            }
        });
    }

    private static boolean skipped(String name) {
        return name.startsWith("java/") || name.startsWith("javax/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("com/sun/") || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/")
                || name.startsWith("com/google/") || name.startsWith("org/junit/") || name.startsWith("org/apache/maven/")
                || name.startsWith("standin/");
    }

    /** The Mixin service for this host: classes and their bytes come from the system class loader. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IMixinAuditTrail {
        static Service instance;

        public Service() {
            instance = this;
        }

        IMixinTransformerFactory transformerFactory() { return getInternal(IMixinTransformerFactory.class); }

        private static ClassLoader loader() { return ClassLoader.getSystemClassLoader(); }

        @Override public String getName() { return "StandIn"; }
        @Override public boolean isValid() { return true; }
        @Override public IClassProvider getClassProvider() { return this; }
        @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
        @Override public ITransformerProvider getTransformerProvider() { return null; }
        @Override public IClassTracker getClassTracker() { return null; }
        @Override public IMixinAuditTrail getAuditTrail() { return this; }
        @Override public Collection<String> getPlatformAgents() { return List.of(); }
        @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
        @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }
        @Override protected ILogger createLogger(String name) { return new LoggerAdapterJava(name); }

        @Override
        public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
            super.wire(phase, phaseConsumer);
            phaseSwitch = phaseConsumer;
        }

        @Override public URL[] getClassPath() { return new URL[0]; }
        @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
        @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader()); }
        @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return findClass(name, initialize); }

        @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
        @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }
        /**
         * runTransformers is ignored here although the flag asks for transformed bytes. The node
         * always comes from the unmodified class file on the system class loader.
         */
        @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
            try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                var node = new ClassNode();
                new ClassReader(in.readAllBytes()).accept(node, readerFlags);
                return node;
            }
        }

        @Override public void onApply(String className, String mixinName) {
            synchronized (MixinAgent.class) {
                APPLIED.computeIfAbsent(className, k -> new ArrayList<>()).add(mixinName);
            }
        }
        @Override public void onPostProcess(String className) {}
        @Override public void onGenerate(String className, String generatorName) {}
    }

    /** Mixin's global properties, kept in a map. */
    public static final class PropertyService implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey {}
        private final Map<String, Object> properties = new HashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) properties.get(((Key) key).name()); }
        @Override public void setProperty(IPropertyKey key, Object value) { properties.put(((Key) key).name(), value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) properties.getOrDefault(((Key) key).name(), defaultValue); }
        @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
            return String.valueOf(properties.getOrDefault(((Key) key).name(), defaultValue));
        }
    }
}
