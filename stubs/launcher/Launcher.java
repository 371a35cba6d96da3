// Starts the stand-in host as NeoForge's loader would: boots Mixin, adds the mixin configs that the
// mod's neoforge.mods.toml names, then loads the game, stand-in, host and mod classes through a class
// loader that passes each class through Mixin's transformer, and runs host.Host.
package launcher;

import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    /** Packages that the game class loader defines itself; everything else comes from the class path. */
    private static final List<String> GAME_PACKAGES = List.of("net.minecraft.", "net.neoforged.neoforge.",
            "net.neoforged.fml.", "net.neoforged.api.", "com.mojang.", "dev.ryanhcode.", "dev.engine_room.",
            "com.welnovia.", "host.");

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        // The event bus logs through Log4j's API; with no Log4j implementation here, its simple logger.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        // Mixin takes the configs off this queue once it selects them.
        Set<Config> configs = Set.copyOf(Mixins.getConfigs());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = (IMixinTransformer) HostMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();

        ClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader(), transformer);
        HostMixinService.gameLoader = loader;
        Class<?> host = Class.forName("host.Host", true, loader);
        applyAllMixins(configs, loader);
        host.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** The mixin configs named by the [[mixins]] entries of META-INF/neoforge.mods.toml. */
    private static List<String> mixinConfigs() throws IOException {
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("META-INF/neoforge.mods.toml");
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            List<com.electronwill.nightconfig.core.Config> entries = new TomlParser().parse(reader).get("mixins");
            return entries.stream().map(entry -> entry.<String>get("config")).toList();
        }
    }

    /**
     * Loads every target class of the mixin configs now, so that a mixin that cannot apply stops the
     * start with Mixin's error, then checks and prints that each mixin that the configs list applied.
     */
    private static void applyAllMixins(Set<Config> configs, ClassLoader loader) throws IOException, ClassNotFoundException {
        List<String> applied = new ArrayList<>();
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                Class.forName(target, true, loader);
            }
            JsonObject json;
            try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream(config.getName());
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                json = new JsonParser().parse(reader).getAsJsonObject();
            }
            for (String list : List.of("mixins", "client")) {
                for (JsonElement name : json.has(list) ? json.getAsJsonArray(list) : new JsonArray()) {
                    Set<IMixinInfo> mixin = Mixins.getMixinsForClass(json.get("package").getAsString() + "." + name.getAsString());
                    if (mixin.isEmpty()) {
                        throw new IllegalStateException("Mixin " + name.getAsString() + " of " + config.getName() + " was not applied");
                    }
                    applied.add(name.getAsString() + " -> " + String.join(", ", mixin.iterator().next().getTargetClasses()).replace('/', '.'));
                }
            }
        }
        System.out.println("Mixins applied (" + applied.size() + "): " + String.join("; ", applied));
    }

    private static final class GameClassLoader extends ClassLoader {
        private final IMixinTransformer transformer;

        GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
            super(parent);
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (GAME_PACKAGES.stream().noneMatch(name::startsWith)) {
                return super.loadClass(name, resolve);
            }
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] bytes;
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        if (in == null) {
                            throw new ClassNotFoundException(name);
                        }
                        bytes = in.readAllBytes();
                    } catch (IOException failure) {
                        throw new ClassNotFoundException(name, failure);
                    }
                    bytes = transformer.transformClassBytes(name, name, bytes);
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) {
                    resolveClass(loaded);
                }
                return loaded;
            }
        }
    }
}
