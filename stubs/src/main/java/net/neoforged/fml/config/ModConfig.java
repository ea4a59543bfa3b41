// Stand-in for FML's ModConfig: a registered config (type, spec, file name) and the host's loading of it from the config directory.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One config file of a mod. {@code ModContainer.registerConfig} adds it to the registered list;
 * the host start then calls {@link #loadAll(Path)} with its config directory.
 */
public class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModConfig");
    private static final List<ModConfig> REGISTERED = new CopyOnWriteArrayList<>();

    public enum Type { COMMON, CLIENT, SERVER, STARTUP }

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    /** Adds a config to the list {@link #loadAll(Path)} loads. */
    public static void register(ModConfig config) {
        REGISTERED.add(config);
    }

    /** Loads every registered config from {@code configDir}, in registration order. */
    public static void loadAll(Path configDir) {
        for (ModConfig config : REGISTERED) config.load(configDir);
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Loads this config from {@code configDir/fileName}: creates the parent folders, reads the
     * file if present (a file that is not valid TOML is moved aside to {@code <name>.bak} and
     * replaced), fills in defaults for missing or invalid values, writes the file back with
     * comments, and binds the spec so that its {@code save()} writes there.
     *
     * @return the config file's path
     */
    public Path load(Path configDir) {
        Path path = configDir.resolve(fileName);
        try {
            Files.createDirectories(path.getParent());
            CommentedFileConfig file = CommentedFileConfig.builder(path, TomlFormat.instance())
                    .sync().preserveInsertionOrder().build();
            if (Files.exists(path)) {
                try {
                    file.load();
                } catch (ParsingException e) {
                    Path backup = path.resolveSibling(path.getFileName() + ".bak");
                    LOGGER.warn("Config file {} is not valid TOML ({}); moved to {} and rewritten with defaults",
                            path, e.getMessage(), backup);
                    Files.move(path, backup, StandardCopyOption.REPLACE_EXISTING);
                    file.clear();
                }
            }
            int corrected = spec.bind(file);
            file.save();
            LOGGER.info("Loaded {} config {} ({} value(s) set to defaults)", type, path, corrected);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load config " + path, e);
        }
    }
}
