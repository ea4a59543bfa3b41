// Stand-in for FML's ModContainer: a loaded mod's id, through which the mod registers its config files.
package net.neoforged.fml;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Created by the host start for each mod it constructs.
 */
public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }

    /**
     * Registers a config file, named relative to the config directory; the host loads it with
     * {@link ModConfig#loadAll(java.nio.file.Path)}.
     */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        ModConfig.register(new ModConfig(type, spec, fileName));
    }
}
