/*
 * Keeps per-block wind strength overrides in mph, persists them as a JSON file in the world folder
 * and copies them into ServerConfig.blockStrengths whenever that map exists. init binds the world
 * path, reloads the file and pushes every entry into the config map. set, clear and clearAll
 * update both maps and rewrite the file at once, and shutdown writes a final save and unbinds the
 * path. Saving is a no-op while no path is bound, so changes made before init or after shutdown
 * stay in memory only.
 */
package dev.cynotro.ao.blockstrength;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.protomanly.pmweather.config.ServerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;

public class BlockStrengthOverrides {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String SAVE_FILE = "pmwu-ao-block-strengths.json";

    /**
     * Keyed by Block instance; the file stores the registry id instead, and load maps it back to
     * the block.
     */
    private static final Map<Block, Float> overrides = new ConcurrentHashMap<>();
    private static MinecraftServer server = null;
    private static Path savePath = null;

    public static void init(MinecraftServer s) {
        server = s;
        savePath = s.getWorldPath(LevelResource.ROOT).resolve(SAVE_FILE);
        // Clearing before load drops entries left from an earlier world, so only this world's file
        // contributes.
        overrides.clear();
        load();
        applyAll();
        PMWUAtmosphericOverhaul.LOGGER.info("[BLOCKSTRENGTH] Loaded {} override(s) — save path: {}",
                overrides.size(), savePath);
    }

    public static void shutdown() {
        // A null server means init never ran or shutdown already did, so nothing is saved.
        if (server != null) save();
        server = null;
        savePath = null;
    }

    /**
     * The config map is written only when it exists; the override itself is always kept and saved.
     */
    public static void set(Block block, float mph) {
        overrides.put(block, mph);
        if (ServerConfig.blockStrengths != null) {
            ServerConfig.blockStrengths.put(block, mph);
        }
        save();
    }

    /**
     * Returns true only when an override was present; removing an absent block touches neither map
     * nor the file.
     */
    public static boolean clear(Block block) {
        boolean had = overrides.remove(block) != null;
        if (had && ServerConfig.blockStrengths != null) {
            ServerConfig.blockStrengths.remove(block);
        }
        if (had) save();
        return had;
    }

    /**
     * Only keys held as overrides are removed from the config map, before the override map is
     * emptied; the file is then rewritten as an empty JSON object.
     */
    public static void clearAll() {
        if (ServerConfig.blockStrengths != null) {
            for (Block b : overrides.keySet()) {
                ServerConfig.blockStrengths.remove(b);
            }
        }
        overrides.clear();
        save();
    }

    public static Map<Block, Float> getAllOverrides() {
        // Returns a HashMap copy, so callers cannot change the live overrides through it.
        return new HashMap<>(overrides);
    }

    public static boolean hasOverride(Block block) {
        return overrides.containsKey(block);
    }

    public static Float getOverride(Block block) {
        return overrides.get(block);
    }

    private static void applyAll() {
        if (ServerConfig.blockStrengths == null) return;
        overrides.forEach(ServerConfig.blockStrengths::put);
    }

    private static void load() {
        // A missing file is not an error: the world simply starts with no overrides.
        if (savePath == null || !Files.exists(savePath)) return;
        try {
            String raw = Files.readString(savePath);
            JsonElement parsed = JsonParser.parseString(raw);
            // A top-level value that is not an object is ignored without a log line, leaving the
            // map empty.
            if (!parsed.isJsonObject()) return;
            JsonObject root = parsed.getAsJsonObject();
            // Keys are block ids such as "minecraft:oak_planks"; that key with the value 90.0
            // becomes an override of 90 mph for that block.
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                ResourceLocation rl = ResourceLocation.tryParse(entry.getKey());
                if (rl == null) {
                    PMWUAtmosphericOverhaul.LOGGER.warn("[BLOCKSTRENGTH] Skipping malformed key {}", entry.getKey());
                    continue;
                }
                // Ids for blocks not in the registry are skipped with a warning rather than
                // failing the whole load.
                if (!BuiltInRegistries.BLOCK.containsKey(rl)) {
                    PMWUAtmosphericOverhaul.LOGGER.warn("[BLOCKSTRENGTH] Skipping unknown block {} (mod removed?)", rl);
                    continue;
                }
                Block block = BuiltInRegistries.BLOCK.get(rl);
                try {
                    overrides.put(block, entry.getValue().getAsFloat());
                } catch (RuntimeException e) {
                    // A non-numeric value skips only its own entry.
                    PMWUAtmosphericOverhaul.LOGGER.warn("[BLOCKSTRENGTH] Skipping non-numeric value for {}", rl);
                }
            }
        } catch (Exception e) {
            // Unreadable or unparseable files end up here; entries put before the failure stay
            // loaded.
            PMWUAtmosphericOverhaul.LOGGER.error("[BLOCKSTRENGTH] Load failed: {}", e.getMessage());
        }
    }

    private static void save() {
        if (savePath == null) return;
        try {
            JsonObject root = new JsonObject();
            overrides.forEach((block, mph) -> {
                ResourceLocation rl = BuiltInRegistries.BLOCK.getKey(block);
                root.addProperty(rl.toString(), mph);
            });
            // Writing a .tmp sibling and then moving it over the target keeps the old file whole
            // if the write fails partway.
            Path tmp = savePath.resolveSibling(savePath.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root));
            // If the file system refuses an atomic move, the resulting IOException is logged below
            // and the previous file is kept.
            Files.move(tmp, savePath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            PMWUAtmosphericOverhaul.LOGGER.error("[BLOCKSTRENGTH] Save failed: {}", e.getMessage());
        }
    }
}
