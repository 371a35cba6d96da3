// Stand-in for NeoForge's ModContainer: registering a config reads config/<modid>-<type>.toml from the
// working directory, when it exists, into the spec.
package net.neoforged.fml;

import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        Path file = Path.of("config", modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml");
        // A missing file leaves every value at its default and nothing is written, while NeoForge
        // loads configs later in mod loading and creates missing files.
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file)) {
            spec.load(new TomlParser().parse(reader));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
