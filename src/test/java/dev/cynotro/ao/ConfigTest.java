/*
 * Loads Config.SPEC into temporary directories and checks two behaviours: invalid per-sub-season
 * tier weight lists fall back to their built-in defaults while a valid list is used as written,
 * and a value set and saved is read back on reload. Each load rebinds Config's static values, so
 * the getters read whichever file was loaded last.
 */
package dev.cynotro.ao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads {@link Config#SPEC} from a temporary config directory the way the host start does.
 */
class ConfigTest {

    private static final String FILE = "PMWU-AO/pmwu-ao.toml";

    private static Path load(Path configDir) {
        return new ModConfig(ModConfig.Type.COMMON, Config.SPEC, FILE).load(configDir);
    }

    @Test
    void badTierWeightsFallBackToTheirDefault(@TempDir Path defaultsDir, @TempDir Path configDir) throws Exception {
        // Indices follow SubSeason: 1 midSpring, 2 lateSpring, 3 earlySummer, 10 midWinter.
        load(defaultsDir);
        // Defaults are captured from a directory holding no edits, to compare the fallbacks
        // against.
        int[][] defaults = new int[12][];
        for (int i = 0; i < 12; i++) defaults[i] = Config.getSevereTierWeights(i);

        Path file = configDir.resolve(FILE);
        Files.createDirectories(file.getParent());
        // midSpring has a negative weight, lateSpring only five entries and midWinter a zero sum;
        // earlySummer is valid, summing to 100.
        Files.writeString(file, """
                [outlook.severeTierWeights]
                midSpring = [30, 28, -5, 12, 6, 2]
                lateSpring = [40, 30, 18, 8, 3]
                earlySummer = [10, 20, 30, 20, 15, 5]
                midWinter = [0, 0, 0, 0, 0, 0]
                """);
        load(configDir);

        // Reported in sub-season order, and the valid earlySummer is left out.
        assertEquals(List.of("midSpring", "lateSpring", "midWinter"), Config.validateSevereTierWeights());
        assertArrayEquals(defaults[1], Config.getSevereTierWeights(1));
        assertArrayEquals(defaults[2], Config.getSevereTierWeights(2));
        assertArrayEquals(defaults[10], Config.getSevereTierWeights(10));
        assertArrayEquals(new int[]{10, 20, 30, 20, 15, 5}, Config.getSevereTierWeights(3));
    }

    @Test
    void toggledValueSurvivesSaveAndReload(@TempDir Path configDir) {
        load(configDir);
        boolean toggled = !Config.isExtendedDaylightEnabled();
        Config.EXTENDED_DAYLIGHT_ENABLED.set(toggled);
        Config.SPEC.save();
        // Undone in memory only, so the reload has to read the saved value back from the file.
        Config.EXTENDED_DAYLIGHT_ENABLED.set(!toggled);

        load(configDir);
        assertEquals(toggled, Config.isExtendedDaylightEnabled());
    }
}
