/*
 * Loads real-world sounding event-days from the mod's bundled data folder and a user config
 * folder, grouped by risk category, and serves one hourly sounding at a time to clients. On each
 * server tick the day-1 outlook picks a category, checking winter first, then fire, then severe.
 * When that category changes, a random event-day folder is chosen. As the in-game hour changes,
 * the matching _HHz.json file is loaded and broadcast. Static fields hold the shared state: the
 * loaded pools and the chosen folder, sounding, risk and hours. Ticks do nothing until init has
 * set the server, and restoreEventDay needs the pools loaded first.
 */
package dev.cynotro.ao.sounding;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.network.SoundingNetworkHandler;
import dev.cynotro.ao.outlook.OutlookManager;
import dev.protomanly.pmweather.seasons.SeasonHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

public class ServerSoundingManager {

    /**
     * One default-configured instance parses both the hourly sounding files and the _index.json
     * files.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Each folder name equals the constant's own name, and it is the subfolder name looked up
     * under both the bundled root and the user root.
     */
    public enum RiskCategory {
        HIGH("HIGH"),
        MDT("MDT"),
        ENH("ENH"),
        SLGT("SLGT"),
        MRGL("MRGL"),
        TSTM("TSTM"),
        NONE("NONE"),
        BLIZZARD("BLIZZARD"),
        SNOW_STORM("SNOW_STORM"),
        ICE_STORM("ICE_STORM"),
        FIRE_CRIT("FIRE_CRIT"),
        FIRE_ELEV("FIRE_ELEV"),
        FIRE_EXTM("FIRE_EXTM"),
        FIRE_CRIT_IDRT("FIRE_CRIT_IDRT"),
        FIRE_ELEV_IDRT("FIRE_ELEV_IDRT"),
        FIRE_EXTM_IDRT("FIRE_EXTM_IDRT");

        private final String folderName;

        RiskCategory(String folderName) {
            this.folderName = folderName;
        }

        public String getFolderName() {
            return folderName;
        }

        public boolean isWinter() {
            return this == BLIZZARD || this == SNOW_STORM || this == ICE_STORM;
        }

        /**
         * Includes the three IDRT variants, so isFireIdrt is a strict subset of this test.
         */
        public boolean isFire() {
            return this == FIRE_CRIT || this == FIRE_ELEV || this == FIRE_EXTM
                    || this == FIRE_CRIT_IDRT || this == FIRE_ELEV_IDRT || this == FIRE_EXTM_IDRT;
        }

        public boolean isFireIdrt() {
            return this == FIRE_CRIT_IDRT || this == FIRE_ELEV_IDRT || this == FIRE_EXTM_IDRT;
        }
    }

    /**
     * Ordered from highest to lowest tier, and fallback only walks toward later entries. For
     * example, ENH with no event-days tries SLGT, then MRGL, then TSTM.
     */
    private static final RiskCategory[] SEVERE_FALLBACK_ORDER = {
            RiskCategory.HIGH, RiskCategory.MDT, RiskCategory.ENH,
            RiskCategory.SLGT, RiskCategory.MRGL, RiskCategory.TSTM
    };

    /**
     * After loadAllSoundings, every category has a list here, possibly empty. Within a list,
     * bundled folders come before user folders.
     */
    private static final Map<RiskCategory, List<Path>> eventDaysByCategory = new EnumMap<>(RiskCategory.class);

    /**
     * Only the five tiers from MDT to TSTM can appear here, and only when at least one of their
     * days matched. A missing key means there are no cool days for that tier.
     */
    private static final Map<RiskCategory, List<Path>> coolSeverePool = new EnumMap<>(RiskCategory.class);

    /**
     * The bounds are inclusive and in Celsius. They match the 45-65°F range named in the pool's
     * log line.
     */
    private static final float COOL_POOL_DEW_MIN_C = 7.222f;
    private static final float COOL_POOL_DEW_MAX_C = 18.333f;

    /**
     * These are month numbers as returned by SeasonHandler.getMonth, wrapping from 10 through 3.
     * The 0 that currentMonth returns on failure is not in the set.
     */
    private static final Set<Integer> WINTER_MONTHS_SET = Set.of(10, 11, 12, 1, 2, 3);

    private static Path currentEventDay = null;
    private static SoundingData currentSounding = null;
    /**
     * This is the risk sent alongside currentSounding to clients.
     */
    private static RiskCategory currentRisk = null;

    /**
     * This is the last risk decided by onServerTick, compared against each new reading to detect
     * changes. Null forces a fresh selection on the next tick.
     */
    private static RiskCategory previousRisk = null;
    /**
     * A value of -1 means no hour has been loaded for the current event-day, so the next tick
     * loads one immediately.
     */
    private static int currentUtcHour = -1;

    /**
     * A value of -1 means the peak hour could not be determined.
     */
    private static int peakUtcHour = -1;

    /**
     * Null means the manager is not initialized, and onServerTick returns at once.
     */
    private static MinecraftServer server = null;

    private static final String INDEX_FILENAME = "_index.json";

    /**
     * This holds the optional _index.json in an event-day folder. The field defaults are -1 and
     * NaN so that keys missing from the JSON read as absent through the has* checks.
     */
    public static class EventDayIndex {

        @SerializedName("peak_hour")
        private int peakHour = -1;
        @SerializedName("surface_dew_c")
        private float surfaceDewC = Float.NaN;
        @SerializedName("surface_rh")
        private float surfaceRh = Float.NaN;
        @SerializedName("surface_wind_kts")
        private float surfaceWindKts = Float.NaN;

        public int getPeakHour() { return peakHour; }
        public float getSurfaceDewC() { return surfaceDewC; }
        public float getSurfaceRh() { return surfaceRh; }
        public float getSurfaceWindKts() { return surfaceWindKts; }

        /**
         * Only 0 to 23 counts as present, so a stored 24 or -1 is treated as missing.
         */
        public boolean hasPeakHour() {
            return peakHour >= 0 && peakHour <= 23;
        }
        public boolean hasSurfaceDewC() {
            return !Float.isNaN(surfaceDewC);
        }
        public boolean hasSurfaceRh() {
            return !Float.isNaN(surfaceRh);
        }
        public boolean hasSurfaceWindKts() {
            return !Float.isNaN(surfaceWindKts);
        }
    }

    /**
     * The pools are filled here, and setting the server is what lets onServerTick start working.
     */
    public static void init(MinecraftServer minecraftServer) {
        server = minecraftServer;
        loadAllSoundings();
        PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] Manager initialized");
    }

    /**
     * Clearing the server disables ticks, and the other fields go back to their unselected values
     * so a later init starts fresh.
     */
    public static void shutdown() {
        server = null;
        currentSounding = null;
        currentRisk = null;
        previousRisk = null;
        currentEventDay = null;
        currentUtcHour = -1;
        peakUtcHour = -1;
        eventDaysByCategory.clear();
        PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] Manager shutdown");
    }

    public static Path getUserSoundingsPath() {
        return FMLPaths.CONFIGDIR.get().resolve("PMWU-AO").resolve("soundings");
    }

    /**
     * Looks inside the mod file for data/pmwuao/soundings. It returns null if the mod entry or the
     * folder is missing or the lookup throws, in which case only the user folder is scanned.
     */
    private static Path getBundledSoundingsPath() {
        try {
            var modFileInfo = ModList.get().getModFileById("pmwuao");
            if (modFileInfo == null) return null;
            Path root = modFileInfo.getFile().findResource("data", "pmwuao", "soundings");
            return (root != null && Files.exists(root)) ? root : null;
        } catch (Exception e) {
            PMWUAtmosphericOverhaul.LOGGER.error("[SOUNDING] Could not locate bundled soundings: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Rebuilds the category lists from scratch. Bundled and user event-days are appended together
     * rather than one replacing the other. The cool pool is built last because it reads the
     * finished lists.
     */
    public static void loadAllSoundings() {
        eventDaysByCategory.clear();

        Path bundledRoot = getBundledSoundingsPath();
        Path userRoot = getUserSoundingsPath();
        // The user folders are created before scanning so every category folder exists. A failure
        // here is only logged, and scanning continues.
        createUserDirectoryStructure(userRoot);

        int total = 0;
        for (RiskCategory category : RiskCategory.values()) {
            List<Path> eventDays = new ArrayList<>();

            if (bundledRoot != null) {
                Path bundledCategory = bundledRoot.resolve(category.getFolderName());
                if (Files.exists(bundledCategory)) {
                    eventDays.addAll(discoverEventDays(bundledCategory));
                }
            }
            Path userCategory = userRoot.resolve(category.getFolderName());
            if (Files.exists(userCategory)) {
                eventDays.addAll(discoverEventDays(userCategory));
            }

            eventDaysByCategory.put(category, eventDays);
            total += eventDays.size();
            if (!eventDays.isEmpty()) {
                PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] {} -> {} event-days",
                        category.getFolderName(), eventDays.size());
            }
        }

        PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] Loaded {} event-days total (bundled={}, user config override at {})",
                total, bundledRoot != null, userRoot);

        // An empty load only warns. Afterwards, selection finds no days and the current event-day
        // stays null.
        if (total == 0) {
            PMWUAtmosphericOverhaul.LOGGER.warn("[SOUNDING] No soundings found! Check that bundled resources are intact.");
        }
        buildCoolSeverePool();
    }

    /**
     * For each tier from MDT to TSTM, keeps the days whose surface dewpoint lies in the cool
     * range. For example, a dewpoint of 12.5 is kept and 20.0 is dropped. HIGH is never pooled.
     */
    private static void buildCoolSeverePool() {
        coolSeverePool.clear();
        RiskCategory[] severeTiers = {
                RiskCategory.MDT, RiskCategory.ENH, RiskCategory.SLGT,
                RiskCategory.MRGL, RiskCategory.TSTM
        };

        int totalCool = 0;
        for (RiskCategory tier : severeTiers) {
            List<Path> all = eventDaysByCategory.get(tier);
            if (all == null || all.isEmpty()) continue;

            List<Path> cool = new ArrayList<>();
            for (Path eventDay : all) {

                EventDayIndex idx = loadEventDayIndex(eventDay);
                // The else branch runs only when the index is missing, unreadable or lacks a
                // dewpoint. An index with an out-of-range dewpoint excludes the day without
                // loading any sounding.
                if (idx != null && idx.hasSurfaceDewC()) {
                    float dew = idx.getSurfaceDewC();
                    if (dew >= COOL_POOL_DEW_MIN_C && dew <= COOL_POOL_DEW_MAX_C) {
                        cool.add(eventDay);
                    }
                } else {

                    // Without an index this may read up to 24 hourly files per day, twice over
                    // inside scanPeakHour, so folders without an index make loading slower.
                    int peakHour = scanPeakHour(eventDay);
                    if (peakHour < 0) continue;
                    SoundingData data = loadHourlySounding(eventDay, peakHour);
                    if (data == null) continue;
                    var levels = data.getSortedLevels();
                    if (levels == null || levels.isEmpty()) continue;
                    // The first sorted level's dewpoint is compared in place of the index value.
                    float dew = levels.get(0).getDewpointC();
                    if (dew >= COOL_POOL_DEW_MIN_C && dew <= COOL_POOL_DEW_MAX_C) {
                        cool.add(eventDay);
                    }
                }
            }
            if (!cool.isEmpty()) {
                coolSeverePool.put(tier, cool);
                totalCool += cool.size();
                PMWUAtmosphericOverhaul.LOGGER.info(
                        "[SOUNDING] Cool-season pool {} -> {} event-days",
                        tier.getFolderName(), cool.size());
            }
        }
        PMWUAtmosphericOverhaul.LOGGER.info(
                "[SOUNDING] Cool-season pool ready: {} event-days across severe tiers (dewpoint 45-65\u00b0F at peak)",
                totalCool);
    }

    private static void createUserDirectoryStructure(Path root) {
        try {
            Files.createDirectories(root);
            for (RiskCategory category : RiskCategory.values()) {
                Files.createDirectories(root.resolve(category.getFolderName()));
            }
        } catch (IOException e) {
            PMWUAtmosphericOverhaul.LOGGER.error("[SOUNDING] Failed to create user folders: {}", e.getMessage());
        }
    }

    /**
     * Walks the category folder to any depth. It accepts every directory whose name starts with
     * sounding_ and that holds a file ending in _05z.json, so folders lacking the 05z file are
     * never offered. A walk failure logs and returns whatever was collected so far.
     */
    private static List<Path> discoverEventDays(Path categoryRoot) {
        List<Path> eventDays = new ArrayList<>();
        if (!Files.exists(categoryRoot) || !Files.isDirectory(categoryRoot)) return eventDays;

        try (var walker = Files.walk(categoryRoot)) {
            walker.filter(Files::isDirectory)
                    .filter(dir -> {
                        String name = dir.getFileName().toString();
                        return name.startsWith("sounding_");
                    })
                    .filter(ServerSoundingManager::folderHas05z)
                    .forEach(eventDays::add);
        } catch (IOException e) {
            PMWUAtmosphericOverhaul.LOGGER.error("[SOUNDING] Failed to scan {}: {}", categoryRoot, e.getMessage());
        }
        return eventDays;
    }

    /**
     * Any IOException while listing the folder counts as not having the file.
     */
    private static boolean folderHas05z(Path folder) {
        try (var ds = Files.newDirectoryStream(folder)) {
            for (Path entry : ds) {
                String name = entry.getFileName().toString();
                if (name.endsWith("_05z.json")) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /**
     * For example, dayTime 0 gives adjusted 6000 and index 6, which is 11z. dayTime 17999 gives
     * index 23, and (5 + 23) % 24 is 04z. Values beyond one day wrap through the modulo.
     */
    public static int dayTimeToUtcHour(long dayTime) {
        // Tick 18000 corresponds to 05z; each 1000 ticks advances one hour.
        long adjusted = (dayTime - 18000L + 24000L) % 24000L;

        int soundingIndex = (int) (adjusted / 1000L);

        return (5 + soundingIndex) % 24;
    }

    /**
     * Tick 0 is 6:00 AM, so 05z at tick 18000 reads as 12:00 AM. For example, 13500 gives hour24
     * 19 and 500 ticks into the hour, which is 30 minutes, so the result is "7:30 PM".
     */
    public static String getLocalTimeString(long dayTime) {
        long tick24 = (dayTime % 24000L + 24000L) % 24000L;
        int hour24 = (int) ((tick24 / 1000L + 6) % 24);
        int hour12 = hour24 % 12;
        if (hour12 == 0) hour12 = 12;
        String suffix = hour24 < 12 ? " AM" : " PM";
        int ticksIntoHour = (int) (tick24 % 1000);
        int minutes = (ticksIntoHour * 60) / 1000;
        return String.format("%d:%02d%s", hour12, minutes, suffix);
    }

    /**
     * Matches any file ending in _HHz.json. Invalid ones are skipped and the next match is tried,
     * in directory-stream order. An IOException or malformed JSON in one file ends the whole
     * search and returns null.
     */
    private static SoundingData loadHourlySounding(Path eventDayFolder, int utcHour) {
        // For example, utcHour 7 gives "_07z.json".
        String hourSuffix = String.format("_%02dz.json", utcHour);
        try (var stream = Files.newDirectoryStream(eventDayFolder)) {
            for (Path file : stream) {
                String name = file.getFileName().toString();
                if (!name.endsWith(hourSuffix)) continue;
                String json = Files.readString(file);
                SoundingData data = GSON.fromJson(json, SoundingData.class);
                if (data != null && data.isValid()) {
                    // The source label is the file name plus the name of the event-day folder's
                    // parent, or empty if the folder has no parent.
                    data.setSourceFile(name, eventDayFolder.getParent() != null ? eventDayFolder.getParent().getFileName().toString() : "");
                    data.ensureStormMotionComputed();
                    return data;
                }
            }
        } catch (IOException | JsonParseException e) {
            PMWUAtmosphericOverhaul.LOGGER.error("[SOUNDING] Failed to load {}z from {}: {}",
                    String.format("%02d", utcHour), eventDayFolder.getFileName(), e.getMessage());
        }
        return null;
    }

    /**
     * Runs every tick, but it touches disk only when the risk changes, when no event-day is held,
     * or when the UTC hour changes.
     */
    public static void onServerTick(long dayTime) {
        if (server == null) return;

        RiskCategory newRisk = calculateCurrentRisk();

        if (newRisk == RiskCategory.NONE) {
            // The reset happens once per transition into NONE, and also on the first NONE tick
            // because previousRisk starts as null. Clients are told to clear, and the slot-0
            // outlook record is emptied.
            if (previousRisk != RiskCategory.NONE) {
                PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] Risk -> NONE (quiet day, no event-day loaded)");
                previousRisk = newRisk;
                currentEventDay = null;
                currentSounding = null;
                currentRisk = RiskCategory.NONE;
                currentUtcHour = -1;
                peakUtcHour = -1;
                OutlookManager.setSlot0EventDay(null, null);
                SoundingNetworkHandler.broadcastClear();
            }
            return;
        }

        // While currentEventDay stays null, for example when a risk has no event-days, selection
        // is retried on every tick.
        if (currentEventDay == null || (newRisk != previousRisk && newRisk != null)) {
            if (previousRisk != null && newRisk != previousRisk) {
                PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] Risk changed: {} -> {}",
                        previousRisk.getFolderName(), newRisk.getFolderName());
            }
            // This is updated before selection, so a failed selection is retried only through the
            // null-day check, not reported again as a risk change.
            previousRisk = newRisk;
            selectEventDayForRisk(newRisk);
        }

        if (currentEventDay != null) {
            int utcHour = dayTimeToUtcHour(dayTime);
            // If the file for the new hour is missing, the previous hour's sounding stays current.
            // Because currentUtcHour has already advanced, the same hour is not retried.
            if (utcHour != currentUtcHour) {
                currentUtcHour = utcHour;
                SoundingData hourly = loadHourlySounding(currentEventDay, utcHour);
                if (hourly != null) {
                    currentSounding = hourly;
                    currentRisk = previousRisk;
                    PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] Hour -> {}z ({})",
                            String.format("%02d", utcHour), hourly.getStationId());
                    syncToAllClients();
                }
            }
        }
    }

    /**
     * Resets currentUtcHour to -1 so the hour check in the same tick loads the new day at once. It
     * also records the chosen day and risk in outlook slot 0 so it can be restored later.
     */
    private static void selectEventDayForRisk(RiskCategory risk) {
        if (risk == null) return;
        Path eventDay = pickRandomEventDay(risk, currentMonth());
        if (eventDay != null) {
            currentEventDay = eventDay;
            currentUtcHour = -1;
            currentRisk = risk;
            peakUtcHour = scanPeakHour(eventDay);

            OutlookManager.setSlot0EventDay(eventDayId(eventDay), risk.name());
            PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] Selected event-day {} for risk {} (peak={}z)",
                    eventDay.getFileName(), risk.getFolderName(),
                    peakUtcHour >= 0 ? String.format("%02d", peakUtcHour) : "?");
        } else {
            // The previous risk's day is dropped, so its hours are not sent under this risk.
            currentEventDay = null;
        }
    }

    /**
     * Builds a portable id from the path text after the first "soundings/", using forward slashes.
     * For example, .../PMWU-AO/soundings/ENH/sounding_x becomes "ENH/sounding_x". If there is no
     * such segment, the folder name is used.
     */
    private static String eventDayId(Path eventDay) {
        if (eventDay == null) return null;

        String s = eventDay.toString().replace('\\', '/');
        int i = s.indexOf("soundings/");
        if (i >= 0) return s.substring(i + "soundings/".length());

        Path name = eventDay.getFileName();
        return name != null ? name.toString() : s;
    }

    /**
     * Searches categories in enum order, and within each category bundled days before user days,
     * so the first path whose id matches wins.
     */
    private static Path findEventDayById(String id) {
        if (id == null) return null;
        for (List<Path> pool : eventDaysByCategory.values()) {
            for (Path p : pool) {
                if (id.equals(eventDayId(p))) return p;
            }
        }
        return null;
    }

    /**
     * Reuses the persisted slot-0 event-day only when today's computed risk has the same name and
     * the id still resolves. No sounding is loaded here. Setting previousRisk stops the next
     * onServerTick from reselecting, and currentUtcHour of -1 makes it load the hour. Pools must
     * already be loaded for the id lookup.
     */
    public static void restoreEventDay() {
        String id = OutlookManager.getSlot0EventDayId();
        String savedRisk = OutlookManager.getSlot0EventDayRisk();
        if (id == null || savedRisk == null) return;

        RiskCategory current = calculateCurrentRisk();
        if (current == null || current == RiskCategory.NONE) return;

        if (!current.name().equals(savedRisk)) {
            PMWUAtmosphericOverhaul.LOGGER.info(
                    "[SOUNDING] Persisted event-day risk {} != today's {}; selecting fresh",
                    savedRisk, current.name());
            return;
        }

        Path match = findEventDayById(id);
        if (match == null) {
            PMWUAtmosphericOverhaul.LOGGER.warn(
                    "[SOUNDING] Persisted event-day '{}' not found in bundle; selecting fresh", id);
            return;
        }

        currentEventDay = match;
        previousRisk = current;
        currentRisk = current;
        currentUtcHour = -1;
        peakUtcHour = scanPeakHour(match);
        PMWUAtmosphericOverhaul.LOGGER.info(
                "[SOUNDING] Restored persisted event-day {} for risk {} (peak={}z)",
                match.getFileName(), current.getFolderName(),
                peakUtcHour >= 0 ? String.format("%02d", peakUtcHour) : "?");
    }

    /**
     * Returns null when the file is absent or when any exception occurs, including malformed JSON.
     */
    private static EventDayIndex loadEventDayIndex(Path eventDayFolder) {
        Path indexFile = eventDayFolder.resolve(INDEX_FILENAME);
        if (!Files.exists(indexFile)) return null;
        try {
            String json = Files.readString(indexFile);
            return GSON.fromJson(json, EventDayIndex.class);
        } catch (Exception e) {
            PMWUAtmosphericOverhaul.LOGGER.warn("[SOUNDING] Failed to read {} in {}: {}",
                    INDEX_FILENAME, eventDayFolder.getFileName(), e.getMessage());
            return null;
        }
    }

    /**
     * Tries three sources in order: the index's peak_hour, then the metadata original hour, then
     * the hour with the highest CAPE. It returns -1 only if no hour loads with indices.
     */
    private static int scanPeakHour(Path eventDayFolder) {
        EventDayIndex idx = loadEventDayIndex(eventDayFolder);
        if (idx != null && idx.hasPeakHour()) {
            return idx.getPeakHour();
        }

        // Only the first hour that loads is consulted. The loop breaks after it whether or not its
        // metadata carries an original hour.
        for (int hour = 0; hour < 24; hour++) {
            SoundingData data = loadHourlySounding(eventDayFolder, hour);
            if (data == null) continue;
            var meta = data.getMetadata();
            if (meta != null && meta.hasOriginalHour()) {
                return meta.getOriginalHour();
            }

            break;
        }

        int bestHour = -1;
        int bestCape = -1;
        for (int hour = 0; hour < 24; hour++) {
            SoundingData data = loadHourlySounding(eventDayFolder, hour);
            if (data == null || data.getIndices() == null) continue;
            int cape = data.getIndices().getSBCAPE();
            if (cape <= 0) cape = data.getIndices().getMLCAPE();
            // The strict comparison keeps the earliest hour on ties. Because bestCape starts at
            // -1, a day with zero CAPE everywhere still returns its first hour. For example,
            // SBCAPE 0 with MLCAPE 800 at 05z, against SBCAPE 1500 at 21z, gives 21.
            if (cape > bestCape) {
                bestCape = cape;
                bestHour = hour;
            }
        }
        return bestHour;
    }

    /**
     * Winter overrides fire, and fire overrides the severe outlook. Any exception while reading
     * the outlook yields NONE, which clears the current day on the next tick.
     */
    public static RiskCategory calculateCurrentRisk() {
        try {

            OutlookManager.WinterCategory winter = OutlookManager.getWinterDay1();
            if (winter != null && winter != OutlookManager.WinterCategory.NONE) {
                return winterToSoundingRisk(winter);
            }

            OutlookManager.FireCategory fire = OutlookManager.getFireDay1();
            if (fire != null && fire != OutlookManager.FireCategory.NONE) {
                // The IDRT flag is read only on the fire path, and it switches each fire level to
                // its IDRT variant.
                boolean idrt = OutlookManager.isFireIdrtActive();
                return fireToSoundingRisk(fire, idrt);
            }

            OutlookManager.RiskCategory outlook = OutlookManager.getDay1();
            return outlookToSoundingRisk(outlook);
        } catch (Exception e) {
            PMWUAtmosphericOverhaul.LOGGER.error("[SOUNDING] Failed to read outlook risk: {}", e.getMessage());
            return RiskCategory.NONE;
        }
    }

    private static RiskCategory winterToSoundingRisk(OutlookManager.WinterCategory w) {
        return switch (w) {
            case BLIZZARD -> RiskCategory.BLIZZARD;
            case SNOW_STORM -> RiskCategory.SNOW_STORM;
            case ICE_STORM -> RiskCategory.ICE_STORM;
            case NONE -> RiskCategory.NONE;
        };
    }

    private static RiskCategory fireToSoundingRisk(OutlookManager.FireCategory f, boolean idrt) {
        return switch (f) {
            case FIRE_CRIT -> idrt ? RiskCategory.FIRE_CRIT_IDRT : RiskCategory.FIRE_CRIT;
            case FIRE_ELEV -> idrt ? RiskCategory.FIRE_ELEV_IDRT : RiskCategory.FIRE_ELEV;
            case FIRE_EXTM -> idrt ? RiskCategory.FIRE_EXTM_IDRT : RiskCategory.FIRE_EXTM;
            case NONE -> RiskCategory.NONE;
        };
    }

    private static RiskCategory outlookToSoundingRisk(OutlookManager.RiskCategory r) {
        if (r == null) return RiskCategory.NONE;
        return switch (r) {
            case HIGH -> RiskCategory.HIGH;
            case MDT -> RiskCategory.MDT;
            case ENH -> RiskCategory.ENH;
            case SLGT -> RiskCategory.SLGT;
            case MRGL -> RiskCategory.MRGL;
            case TSTM -> RiskCategory.TSTM;
            case NONE -> RiskCategory.NONE;
        };
    }

    /**
     * The choice is uniformly random. In winter months, the five cool tiers draw from the cool
     * pool first. Otherwise, or when that pool is empty, the category's own list is used. Only
     * severe tiers then fall back downward. For example, TSTM with nothing has no later tier, so
     * it returns null.
     */
    private static Path pickRandomEventDay(RiskCategory targetRisk, int month) {

        if (WINTER_MONTHS_SET.contains(month) && isSevereTierForCoolPool(targetRisk)) {
            List<Path> cool = coolSeverePool.get(targetRisk);
            if (cool != null && !cool.isEmpty()) {
                return cool.get(ThreadLocalRandom.current().nextInt(cool.size()));
            }
        }

        List<Path> candidates = eventDaysByCategory.get(targetRisk);
        if (candidates != null && !candidates.isEmpty()) {
            return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        }

        // Winter, fire and NONE never borrow days from another category.
        if (targetRisk.isWinter() || targetRisk.isFire() || targetRisk == RiskCategory.NONE) {
            return null;
        }

        int startIdx = -1;
        for (int i = 0; i < SEVERE_FALLBACK_ORDER.length; i++) {
            if (SEVERE_FALLBACK_ORDER[i] == targetRisk) { startIdx = i; break; }
        }
        if (startIdx < 0) return null;

        for (int i = startIdx + 1; i < SEVERE_FALLBACK_ORDER.length; i++) {
            candidates = eventDaysByCategory.get(SEVERE_FALLBACK_ORDER[i]);
            if (candidates != null && !candidates.isEmpty()) {
                PMWUAtmosphericOverhaul.LOGGER.info("[SOUNDING] Falling back {} -> {}",
                        targetRisk, SEVERE_FALLBACK_ORDER[i]);
                return candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
            }
        }

        return null;
    }

    private static boolean isSevereTierForCoolPool(RiskCategory r) {
        return r == RiskCategory.MDT || r == RiskCategory.ENH
                || r == RiskCategory.SLGT || r == RiskCategory.MRGL
                || r == RiskCategory.TSTM;
    }

    /**
     * Any Throwable from the season lookup, or a missing server, gives 0. That value is not a
     * winter month, so selection then behaves as in the warm season.
     */
    private static int currentMonth() {
        if (server == null) return 0;
        try {

            return SeasonHandler.getMonth(server.overworld());
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Nothing is sent until an hourly sounding has loaded for the chosen day.
     */
    public static void syncToAllClients() {
        if (currentSounding == null) return;
        SoundingNetworkHandler.broadcastSounding(currentSounding, currentRisk);
    }

    public static void syncToPlayer(ServerPlayer player) {
        if (currentSounding == null) return;
        SoundingNetworkHandler.sendSounding(player, currentSounding, currentRisk);
    }

    /**
     * The next onServerTick then picks a new random day for the current risk and reloads the hour.
     * Until then, the old sounding stays available to the getters.
     */
    public static void forceUpdate() {
        currentEventDay = null;
        currentUtcHour = -1;
        previousRisk = null;
    }

    /**
     * Reads the index from disk on each call. It returns null when no day is held or the day has
     * no index.
     */
    public static EventDayIndex getCurrentEventDayIndex() {
        if (currentEventDay == null) return null;
        return loadEventDayIndex(currentEventDay);
    }

    public static SoundingData getCurrentSounding() {
        return currentSounding;
    }

    public static RiskCategory getCurrentRisk() {
        return currentRisk;
    }

    public static int getPeakUtcHour() {
        return peakUtcHour;
    }

    public static int getCurrentUtcHour() {
        return currentUtcHour;
    }

    /**
     * Returns -1 when the manager is not initialized or the overworld is unavailable.
     */
    public static long getServerDayTime() {
        if (server == null) return -1L;
        ServerLevel level = server.overworld();
        return level != null ? level.getDayTime() : -1L;
    }

    /**
     * This is the inverse of dayTimeToUtcHour. For example, 5 gives 18000 and 11 gives 0. For 4,
     * index 23 gives 41000 % 24000, which is 17000.
     */
    public static long utcHourToDayTime(int utcHour) {
        int soundingIndex = (utcHour - 5 + 24) % 24;
        return (18000L + soundingIndex * 1000L) % 24000L;
    }

    public static long getPeakDayTime() {
        // A peak of -1 means the peak is unknown.
        if (peakUtcHour < 0) return -1L;
        return utcHourToDayTime(peakUtcHour);
    }

    /**
     * Returns the signed shortest distance around one day, in the range -12000 to 12000. For
     * example, from 23000 to 1000 the raw difference is -22000, which becomes +2000. The reverse
     * direction gives -2000.
     */
    public static long tickDistance(long fromDayTime, long toDayTime) {
        long from = (fromDayTime % 24000L + 24000L) % 24000L;
        long to = (toDayTime % 24000L + 24000L) % 24000L;
        long diff = to - from;
        if (diff > 12000L) diff -= 24000L;
        if (diff < -12000L) diff += 24000L;
        return diff;
    }
}
