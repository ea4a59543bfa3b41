/*
 * Keeps a server-side rolling plan of daily severe, winter and fire outlook categories, moves it
 * forward one slot for each overworld midnight crossing, writes it to a JSON file in the world
 * root and pushes the slot-0 values to clients. init must run first: it sets the server and save
 * path, then loads the file or generates and saves a fresh plan. onServerTick is then fed the
 * overworld day time to count midnights and, when the season integration is loaded, to poll for
 * sub-season changes and calendar jumps. All state is static and shared, so rollovers,
 * regeneration and the debug setters all change the same plan, then save and sync. On the client
 * side the slot-0 getters read ClientOutlookState instead of the plan.
 */
package dev.cynotro.ao.outlook;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.cynotro.ao.PMWUAtmosphericOverhaul;
import dev.cynotro.ao.client.ClientOutlookState;
import dev.cynotro.ao.compat.PMWeatherSeasonCompat;
import dev.cynotro.ao.network.SoundingNetworkHandler;
import dev.cynotro.ao.outlook.regime.EventIntensity;
import dev.cynotro.ao.outlook.regime.RegimeDay;
import dev.cynotro.ao.outlook.regime.RegimePlan;
import dev.protomanly.pmweather.seasons.SeasonHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.LogicalSide;
import net.neoforged.fml.util.thread.EffectiveSide;

/**
 * Manages the 14-day forecast.
 *
 * <h3>Data model</h3>
 * <ul>
 *   <li>{@code plan} — 14-slot rolling structure. Index 0 = today,
 *       index 13 = 13 days out. At each in-game midnight,
 *       {@link RegimePlan#advance(Level)} moves the plan forward one day.</li>
 *   <li>{@code activeSubSeason} — last observed PMW sub-season, used for
 *       telemetry / debugging.</li>
 * </ul>
 *
 * <h3>Persistence</h3>
 * Saved with the world as {@code pmwu-ao-outlook.json} in the world root.
 * Covers all 14 slots so reload restores the full window without regenerating.
 *
 * <h3>Sync</h3>
 * Server broadcasts the slot-0 (today) values to all clients on any change.
 */
public class OutlookManager {

    /**
     * Pretty printing is used only for the save file, so the written JSON is indented and readable
     * by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved against the world root in init; save writes a sibling with a ".tmp" suffix first
     * and then moves it over this name.
     */
    private static final String SAVE_FILE = "pmwu-ao-outlook.json";

    // ── Enums ─────────────────────────────────────────────────────────────

    /**
     * Day 1 severe storm outlook (Storm Prediction Center categories).
     */
    public enum RiskCategory {
        /**
         * Each name string equals its constant name, so the name() written by serializeDay is
         * matched again by fromName on load. Colors are packed 0xRRGGBB values. syncToAllClients
         * sends ordinal() as a byte, so reordering constants changes what clients decode.
         */
        NONE("NONE", 0xAAAAAA),
        TSTM("TSTM", 0xC0E8C0),
        MRGL("MRGL", 0x66A366),
        SLGT("SLGT", 0xFFE066),
        ENH("ENH", 0xFFA500),
        MDT("MDT", 0xFF0000),
        HIGH("HIGH", 0xFF00FF);

        private final String name;
        private final int color;

        RiskCategory(String name, int color) { this.name = name; this.color = color; }
        public String getName() { return name; }
        public int getColor() { return color; }

        /**
         * Case-insensitive match on the name field; returns null for a null or unknown name, and
         * deserializeDay then keeps the RegimeDay default.
         */
        public static RiskCategory fromName(String name) {
            if (name == null) return null;
            for (RiskCategory c : values()) if (c.name.equalsIgnoreCase(name)) return c;
            return null;
        }
    }

    /**
     * Winter storm outlook categories.
     */
    public enum WinterCategory {
        /**
         * The name field equals the constant name, so saved names round-trip through fromName;
         * displayName is the text form and is not used for matching.
         */
        NONE("NONE", "None", 0xAAAAAA),
        BLIZZARD("BLIZZARD", "Blizzard", 0x55FFFF),
        SNOW_STORM("SNOW_STORM", "Snow Storm", 0xFF55FF),
        ICE_STORM("ICE_STORM", "Ice Storm", 0xAA00AA);

        private final String name;
        private final String displayName;
        private final int color;

        WinterCategory(String name, String displayName, int color) {
            this.name = name;
            this.displayName = displayName;
            this.color = color;
        }

        public String getName() { return name; }
        public String getDisplayName() { return displayName; }
        public int getColor() { return color; }

        public static WinterCategory fromName(String name) {
            if (name == null) return null;
            for (WinterCategory c : values()) if (c.name.equalsIgnoreCase(name)) return c;
            return null;
        }
    }

    /**
     * Fire weather outlook categories (elevated / critical / extremely critical).
     */
    public enum FireCategory {
        /**
         * Saved as name() and read back through fromName, which works because each name field
         * equals its constant name.
         */
        NONE("NONE", "None", 0xAAAAAA),
        FIRE_ELEV("FIRE_ELEV", "Elevated", 0xFFAA00),
        FIRE_CRIT("FIRE_CRIT", "Critical", 0xFF5555),
        FIRE_EXTM("FIRE_EXTM", "Extremely Critical", 0xFF55FF);

        private final String name;
        private final String displayName;
        private final int color;

        FireCategory(String name, String displayName, int color) {
            this.name = name;
            this.displayName = displayName;
            this.color = color;
        }

        public String getName() { return name; }
        public String getDisplayName() { return displayName; }
        public int getColor() { return color; }

        public static FireCategory fromName(String name) {
            if (name == null) return null;
            for (FireCategory c : values()) if (c.name.equalsIgnoreCase(name)) return c;
            return null;
        }
    }

    /**
     * Fire weather side probability rings.
     */
    public enum FireProbCategory {
        /**
         * Unlike the category enums, the name strings here ("40%", "70%") differ from the constant
         * names, so a constant name such as "PCT_40" does not resolve through fromName.
         */
        NONE("NONE", 0xAAAAAA),
        PCT_40("40%", 0xFFAA00),
        PCT_70("70%", 0xFF5555);

        private final String name;
        private final int color;

        FireProbCategory(String name, int color) { this.name = name; this.color = color; }
        public String getName() { return name; }
        public int getColor() { return color; }

        public static FireProbCategory fromName(String name) {
            if (name == null) return null;
            for (FireProbCategory c : values()) {
                // Accepts the percent form ignoring case, or the bare number exactly: "70" strips
                // to match "70%" and gives PCT_70. "NONE" has no percent sign, so the second test
                // is an exact match on "NONE".
                if (c.name.equalsIgnoreCase(name) || c.name.replace("%", "").equals(name))
                    return c;
            }
            return null;
        }
    }

    /**
     * Winter side probability rings.
     */
    public enum WinterProbCategory {
        /**
         * Same name scheme as FireProbCategory: percent strings, not constant names, are what
         * fromName resolves.
         */
        NONE("NONE", 0xAAAAAA),
        PCT_40("40%", 0xFF55FF),
        PCT_70("70%", 0xAA00AA);

        private final String name;
        private final int color;

        WinterProbCategory(String name, int color) { this.name = name; this.color = color; }
        public String getName() { return name; }
        public int getColor() { return color; }

        public static WinterProbCategory fromName(String name) {
            if (name == null) return null;
            for (WinterProbCategory c : values()) {
                // "40%" or "40" gives PCT_40; anything else, including "PCT_40", gives null.
                if (c.name.equalsIgnoreCase(name) || c.name.replace("%", "").equals(name))
                    return c;
            }
            return null;
        }
    }

    /**
     * Severe risk side probability rings (15%/30%).
     */
    public enum ProbCategory {
        /**
         * Percent-string names; fromName takes "15%", "15", "30%" or "30", and "NONE" in any case.
         */
        NONE("NONE", 0xAAAAAA),
        PROB_15("15%", 0xFFE066),
        PROB_30("30%", 0xFFA500);

        private final String name;
        private final int color;

        ProbCategory(String name, int color) { this.name = name; this.color = color; }
        public String getName() { return name; }
        public int getColor() { return color; }

        public static ProbCategory fromName(String name) {
            if (name == null) return null;
            for (ProbCategory c : values()) {
                // The stripped comparison is case-sensitive, but that only affects "NONE", which
                // the first test already matches ignoring case.
                if (c.name.equalsIgnoreCase(name) || c.name.replace("%", "").equals(name))
                    return c;
            }
            return null;
        }
    }

    // ── State ─────────────────────────────────────────────────────────────

    private static final RegimePlan plan = new RegimePlan();

    /** Most recently observed sub-season (telemetry only). */
    private static volatile PMWeatherSeasonCompat.SubSeason activeSubSeason = null;

    /**
     * Day time 18000 is midnight in the 24000-tick day; midnightIndex shifts by this so each
     * bucket starts at midnight.
     */
    private static final long MIDNIGHT_TICKS = 18000L;
    private static final long TICKS_PER_DAY = 24000L;
    /**
     * Counted in onServerTick calls, not game ticks; the season poll and calendar-jump check run
     * once per this many calls.
     */
    private static final int  SEASON_CHECK_INTERVAL = 100;

    /** Last server tick time we processed. Used to detect midnight crossings. */
    private static long lastTickTime = -1L;
    /**
     * Reset by init and after each poll; only advanced while the season integration is loaded.
     */
    private static int seasonCheckCounter = 0;

    /** Last calendar month we have seen. Used to detect sim jumps. */
    private static int lastSeenMonth = -1;

    /**
     * Null before init and after shutdown; onServerTick and syncToAllClients return early while it
     * is null.
     */
    private static MinecraftServer server = null;
    private static Path savePath = null;

    /** Sounding picker integration (server-authoritative). */
    private static String eventDayId = null;
    /**
     * Written to the save only when both the id and the risk are set, and cleared at the start of
     * load.
     */
    private static String eventDayRisk = null;

    // ── Lifecycle ──────────────────────────────────────────────────────────

    public static void init(MinecraftServer minecraftServer) {
        server = minecraftServer;
        // Setting -1 makes the first onServerTick after init only record a baseline, so no
        // rollovers are counted against a tick time from a previous world.
        lastTickTime = -1L;
        seasonCheckCounter = 0;
        // Likewise the first month check only sets the baseline, not a jump from an earlier world.
        lastSeenMonth = -1;

        savePath = server.getWorldPath(LevelResource.ROOT)
            .resolve(SAVE_FILE);
        // Runs after savePath is set, because load checks savePath and either reads the file or
        // generates a plan and saves it there.
        load();

        if (PMWeatherSeasonCompat.isLoaded()) {
            PMWeatherSeasonCompat.addSeasonChangeListener(OutlookManager::onSeasonChange);
            PMWUAtmosphericOverhaul.LOGGER.info("[OUTLOOK] PMW season integration active");
        }
        PMWUAtmosphericOverhaul.LOGGER.info("[OUTLOOK] Manager initialized — save path: {}", savePath);
    }

    /**
     * Saves only if init ran; nulling savePath afterwards turns later save calls into no-ops until
     * the next init.
     */
    public static void shutdown() {
        if (server != null) {
            save();
        }
        server = null;
        savePath = null;
        PMWUAtmosphericOverhaul.LOGGER.info("[OUTLOOK] Manager shutdown");
    }

    // ── Server tick ────────────────────────────────────────────────────────

    /**
     * Drive rollovers + season polling. {@code dayTime} is the overworld day
     * time in ticks.
     */
    public static void onServerTick(long dayTime) {
        if (server == null) return;

        // Detect every midnight crossing (one per day). Catch-up rollovers
        // walk the slot buffer forward, capped at one full plan length.
        if (lastTickTime >= 0L) {
            // Example: last 17999, now 18000 gives floorDiv(-1, 24000) = -1 and floorDiv(0, 24000)
            // = 0, so there is one crossing. A time set backwards gives a negative count, and
            // nothing rolls.
            long crossings = midnightIndex(dayTime) - midnightIndex(lastTickTime);
            if (crossings > 0L) {
                // A long skip, for example 20 days, only runs PLAN_DAYS rollovers, since more than
                // that would only replace every slot again.
                long rollovers = Math.min(crossings, RegimePlan.PLAN_DAYS);
                for (long i = 0; i < rollovers; i++) performDayRollover();
                // One save after the whole catch-up; performDayRollover itself does not write the
                // file.
                save();
            }
        }
        // Updated on every call so the next crossing count starts from this tick, even when no
        // midnight was crossed.
        lastTickTime = dayTime;

        if (PMWeatherSeasonCompat.isLoaded()) {
            seasonCheckCounter++;
            if (seasonCheckCounter >= SEASON_CHECK_INTERVAL) {
                seasonCheckCounter = 0;
                Level overworld = server.getLevel(Level.OVERWORLD);
                if (overworld != null) {
                    PMWeatherSeasonCompat.checkForSeasonChange(overworld);
                    detectCalendarJump(overworld);
                }
            }
        }
    }

    /**
     * floorDiv rounds toward negative infinity. With truncating division, 6000 (giving
     * -12000/24000) and 18000 would both land in bucket 0, which would hide the first midnight;
     * with floorDiv they land in -1 and 0.
     */
    private static long midnightIndex(long dayTime) {
        // Map any tick to its integer-day bucket so midnight crossings show
        // up as an index change regardless of how many ticks apart snapshots
        // are.
        return Math.floorDiv(dayTime - MIDNIGHT_TICKS, TICKS_PER_DAY);
    }

    private static void detectCalendarJump(Level overworld) {
        int currentMonth;
        try {
            // Any failure from the season library skips this poll and leaves lastSeenMonth
            // untouched, so the next successful read compares against the last good month.
            currentMonth = SeasonHandler.getMonth(overworld);
        } catch (Throwable t) {
            return;
        }
        // The first successful read after init only stores the month; no jump can be detected
        // without a previous value.
        if (lastSeenMonth < 0) { lastSeenMonth = currentMonth; return; }
        if (currentMonth == lastSeenMonth) return;

        // The absolute value makes a one-month step backwards count as natural as well. Example: 5
        // → 9 gives delta 4, a jump; 3 → 4 gives delta 1, natural.
        int delta = Math.abs(currentMonth - lastSeenMonth);
        // Natural advance: one month forward. The year wrap is delta=11,
        // also natural. Anything else is a sim jump.
        boolean naturalStep = (delta == 1) || (delta == 11);
        if (!naturalStep) {
            // Only regenerate when the jump lands in a different fire/winter bucket.
            boolean oldIsWinter = lastSeenMonth >= 10 || lastSeenMonth <= 3;
            boolean newIsWinter = currentMonth >= 10 || currentMonth <= 3;
            if (oldIsWinter != newIsWinter) {
                PMWUAtmosphericOverhaul.LOGGER.info(
                    "[OUTLOOK] Calendar jump detected (month {} → {}), crossed fire/winter boundary — regenerating plan",
                    lastSeenMonth, currentMonth);
                regeneratePlan();
            } else {
                // Same seasonal bucket: the buffer is kept as is.
                PMWUAtmosphericOverhaul.LOGGER.info(
                    "[OUTLOOK] Calendar jump detected (month {} → {}), same season bucket — buffer kept",
                    lastSeenMonth, currentMonth);
            }
        }
        // Stored after a regeneration as well, so the same jump is not handled twice.
        lastSeenMonth = currentMonth;
    }

    /**
     * Shifts the plan by one day, logs the new slot 0 and broadcasts it. It does not save;
     * onServerTick and forceRollover save afterwards.
     */
    private static void performDayRollover() {
        PMWUAtmosphericOverhaul.LOGGER.info("[OUTLOOK] Midnight rollover triggered");

        Level overworld = server != null ? server.getLevel(Level.OVERWORLD) : null;
        // The overworld may be null here if there is no server; it is passed on to
        // RegimePlan.advance as is.
        plan.advance(overworld);

        RegimeDay today = plan.slot(0);
        PMWUAtmosphericOverhaul.LOGGER.info(
            "[OUTLOOK] New today (slot 0): Severe={}, Winter={}, Fire={}{}",
            today.severeFinal.getName(),
            today.winterFinal.getName(),
            today.fireFinal.getName(),
            today.fireIdrt ? " IDRT" : "");

        // Sent once per rollover, so a catch-up of several days sends several broadcasts, the last
        // one holding the final slot 0.
        syncToAllClients();
    }

    // ── Persistence ───────────────────────────────────────────────────────

    public static void save() {
        if (savePath == null) return;
        try {
            JsonObject json = new JsonObject();
            // Version 2 marks the slot-array format; load treats a missing version as 1 and
            // regenerates anything below 2.
            json.addProperty("version", 2);
            JsonArray planArr = new JsonArray();
            for (RegimeDay day : plan.raw()) {
                planArr.add(serializeDay(day));
            }
            json.add("plan", planArr);
            if (eventDayId != null && eventDayRisk != null) {
                json.addProperty("eventDayId", eventDayId);
                json.addProperty("eventDayRisk", eventDayRisk);
            }
            // The temporary sibling is fully written before the move replaces the old file. Any
            // IOException from either step is only logged.
            Path tempPath = savePath.resolveSibling(savePath.getFileName() + ".tmp");
            Files.writeString(tempPath, GSON.toJson(json));
            Files.move(tempPath, savePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            PMWUAtmosphericOverhaul.LOGGER.error("[OUTLOOK] Save failed: {}", e.getMessage());
        }
    }

    /**
     * Enums are stored by name() and the intensity is flattened into four numeric fields;
     * deserializeDay reverses this key by key.
     */
    private static JsonObject serializeDay(RegimeDay day) {
        JsonObject d = new JsonObject();
        d.addProperty("severe", day.severeFinal.name());
        d.addProperty("severeShape", day.severeShapeIdx);
        d.addProperty("fire", day.fireFinal.name());
        d.addProperty("fireIdrt", day.fireIdrt);
        d.addProperty("fireShape", day.fireShapeIdx);
        d.addProperty("winter", day.winterFinal.name());
        d.addProperty("winterHighEnd", day.winterHighEnd);
        d.addProperty("winterShape", day.winterShapeIdx);
        d.addProperty("layerCount", day.intensity.layerCount());
        d.addProperty("windMin", day.intensity.windMphMin());
        d.addProperty("windMax", day.intensity.windMphMax());
        d.addProperty("windDir", day.intensity.windDirRadians());
        d.addProperty("month", day.projectedMonth);
        return d;
    }

    /**
     * Each key is optional: a missing key or an unknown enum name leaves the field at its
     * RegimeDay default, so partial or older entries still load.
     */
    private static RegimeDay deserializeDay(JsonObject d) {
        RegimeDay day = new RegimeDay();
        if (d.has("severe")) {
            RiskCategory r = RiskCategory.fromName(d.get("severe").getAsString());
            if (r != null) day.severeFinal = r;
        }
        if (d.has("severeShape")) day.severeShapeIdx = d.get("severeShape").getAsInt();
        if (d.has("fire")) {
            FireCategory f = FireCategory.fromName(d.get("fire").getAsString());
            if (f != null) day.fireFinal = f;
        }
        if (d.has("fireIdrt")) day.fireIdrt = d.get("fireIdrt").getAsBoolean();
        if (d.has("fireShape")) day.fireShapeIdx = d.get("fireShape").getAsInt();
        if (d.has("winter")) {
            WinterCategory w = WinterCategory.fromName(d.get("winter").getAsString());
            if (w != null) day.winterFinal = w;
        }
        if (d.has("winterHighEnd")) day.winterHighEnd = d.get("winterHighEnd").getAsBoolean();
        if (d.has("winterShape")) day.winterShapeIdx = d.get("winterShape").getAsInt();
        int layers = d.has("layerCount") ? d.get("layerCount").getAsInt() : 0;
        int wmin = d.has("windMin") ? d.get("windMin").getAsInt() : 0;
        int wmax = d.has("windMax") ? d.get("windMax").getAsInt() : 0;
        double wdir = d.has("windDir") ? d.get("windDir").getAsDouble() : 0.0;
        // When layers, min wind and max wind are all zero the stored direction is ignored and the
        // shared NONE intensity is used. Example: 0, 0, 0 with a direction of 1.2 loads as NONE.
        day.intensity = (layers == 0 && wmin == 0 && wmax == 0)
            ? EventIntensity.NONE
            : new EventIntensity(layers, wmin, wmax, wdir);
        if (d.has("month")) day.projectedMonth = d.get("month").getAsInt();
        return day;
    }

    public static void load() {
        Level overworld = server != null ? server.getLevel(Level.OVERWORLD) : null;

        // Cleared first so that a fresh plan, a legacy file or a failed parse never carries over a
        // sounding pick from a previous load.
        eventDayId = null;
        eventDayRisk = null;

        // With no file, the fresh plan is saved at once so the next load finds a version-2 file.
        if (savePath == null || !Files.exists(savePath)) {
            // No save → fresh 14-day plan
            plan.generateFresh(overworld);
            save();
            PMWUAtmosphericOverhaul.LOGGER.info("[OUTLOOK] Generated fresh 14-day regime plan");
            return;
        }

        try {
            JsonObject json = JsonParser.parseString(Files.readString(savePath)).getAsJsonObject();
            int version = json.has("version") ? json.get("version").getAsInt() : 1;

            if (version >= 2 && json.has("plan")) {
                JsonArray planArr = json.getAsJsonArray("plan");
                // Entries beyond PLAN_DAYS are ignored. Example: a save with 10 entries fills
                // slots 0 to 9, and the loop below resets the rest to new RegimeDay objects.
                int count = Math.min(planArr.size(), RegimePlan.PLAN_DAYS);
                // Slots are assigned into the array returned by plan.raw(), the same way clearAll
                // resets them.
                RegimeDay[] raw = plan.raw();
                for (int i = 0; i < count; i++) {
                    raw[i] = deserializeDay(planArr.get(i).getAsJsonObject());
                }
                // If the save held fewer slots, fill the rest with empty days.
                if (count < RegimePlan.PLAN_DAYS) {
                    for (int i = count; i < RegimePlan.PLAN_DAYS; i++) raw[i] = new RegimeDay();
                }
                eventDayId = json.has("eventDayId") ? json.get("eventDayId").getAsString() : null;
                eventDayRisk = json.has("eventDayRisk") ? json.get("eventDayRisk").getAsString() : null;
                PMWUAtmosphericOverhaul.LOGGER.info(
                    "[OUTLOOK] Loaded {}-day regime plan (v{}){}",
                    count, version, eventDayId != null ? " + sounding pick " + eventDayId : "");
            } else {
                // Legacy v1 save — drop it and start fresh.
                PMWUAtmosphericOverhaul.LOGGER.info(
                    "[OUTLOOK] Detected legacy outlook save (v{}); regenerating regime plan", version);
                plan.generateFresh(overworld);
                save();
            }
        } catch (Exception e) {
            // A read, parse or shape error falls back to a fresh plan without saving it, so the
            // unreadable file stays on disk until the next save overwrites it.
            PMWUAtmosphericOverhaul.LOGGER.error("[OUTLOOK] Load failed: {}", e.getMessage());
            plan.generateFresh(overworld);
        }
    }

    // ── Sounding Picker API ───────────────────────────────────────────────

    public static void setSlot0EventDay(String id, String risk) {
        // Saved at once but not broadcast; clients only see this through whatever reads the
        // getters below.
        eventDayId = id;
        eventDayRisk = risk;
        save();
    }

    public static String getSlot0EventDayId() { return eventDayId; }
    public static String getSlot0EventDayRisk() { return eventDayRisk; }

    // ── PMW season integration ────────────────────────────────────────────

    private static void onSeasonChange(PMWeatherSeasonCompat.SeasonChangeInfo info) {
        // Only stored and logged; nothing in the rollover or generation path here reads it.
        activeSubSeason = info.newSubSeason();
        PMWUAtmosphericOverhaul.LOGGER.info("[OUTLOOK] Sub-season changed to {}", activeSubSeason);
    }

    public static PMWeatherSeasonCompat.SubSeason getActiveSubSeason() { return activeSubSeason; }

    // ── Public API ────────────────────────────────────────────────────────

    public static RegimePlan getPlan() { return plan; }

    /** Slot-0 (today) severe risk. Reads client-cached value on the client. */
    public static RiskCategory getDay1() {
        // On the logical client the plan is not the source: this reads the value cached in
        // ClientOutlookState from the last sync.
        if (EffectiveSide.get() == LogicalSide.CLIENT) return ClientOutlookState.severeFinal;
        return plan.slot(0).severeFinal;
    }

    public static WinterCategory getWinterDay1() {
        if (EffectiveSide.get() == LogicalSide.CLIENT) return ClientOutlookState.winterFinal;
        return plan.slot(0).winterFinal;
    }

    /** @return slot-0 (today) fire category. */
    public static FireCategory getFireDay1() {
        if (EffectiveSide.get() == LogicalSide.CLIENT) return ClientOutlookState.fireFinal;
        return plan.slot(0).fireFinal;
    }

    public static boolean isFireIdrtActive() {
        if (EffectiveSide.get() == LogicalSide.CLIENT) return ClientOutlookState.fireIdrt;
        return plan.slot(0).fireIdrt;
    }

    /** Slot-0 (today) event intensity payload. */
    public static EventIntensity getDay1Intensity() {
        if (EffectiveSide.get() == LogicalSide.CLIENT) return ClientOutlookState.intensity;
        return plan.slot(0).intensity;
    }

    // ── Client sync ───────────────────────────────────────────────────────

    /** Broadcasts the slot-0 values to all clients. */
    public static void syncToAllClients() {
        // Enums go out as byte ordinals, and a null slot-0 intensity is replaced by NONE so the
        // four intensity fields can still be sent.
        if (server == null) return;
        RegimeDay today = plan.slot(0);
        EventIntensity intensity = today.intensity != null ? today.intensity : EventIntensity.NONE;
        SoundingNetworkHandler.broadcastOutlook(
            (byte) today.severeFinal.ordinal(),
            (byte) today.winterFinal.ordinal(),
            (byte) today.fireFinal.ordinal(),
            today.fireIdrt,
            today.winterHighEnd,
            intensity.layerCount(),
            intensity.windMphMin(),
            intensity.windMphMax(),
            intensity.windDirRadians());
    }

    /**
     * Unlike syncToAllClients there is no server check; it reads the static plan directly.
     */
    public static void syncToPlayer(ServerPlayer player) {
        RegimeDay today = plan.slot(0);
        EventIntensity intensity = today.intensity != null ? today.intensity : EventIntensity.NONE;
        SoundingNetworkHandler.sendOutlookToPlayer(
            player,
            (byte) today.severeFinal.ordinal(),
            (byte) today.winterFinal.ordinal(),
            (byte) today.fireFinal.ordinal(),
            today.fireIdrt,
            today.winterHighEnd,
            intensity.layerCount(),
            intensity.windMphMin(),
            intensity.windMphMax(),
            intensity.windDirRadians());
    }

    /** Debug: force overwrite a slot's severe risk and reset its shape. */
    public static void setSlotSevere(int slot, RiskCategory risk) {
        // An index outside 0 to PLAN_DAYS-1 is ignored silently, with no save and no sync.
        if (slot < 0 || slot >= RegimePlan.PLAN_DAYS) return;
        RegimeDay d = plan.slot(slot);
        d.severeFinal   = risk != null ? risk : RiskCategory.NONE;
        // The shape index goes back to 0 whenever the category is forced, so an old shape is not
        // paired with the new risk.
        d.severeShapeIdx = 0;
        save();
        if (slot == 0) syncToAllClients();
    }

    public static void setSlotFire(int slot, FireCategory fire, boolean idrt) {
        if (slot < 0 || slot >= RegimePlan.PLAN_DAYS) return;
        RegimeDay d = plan.slot(slot);
        d.fireFinal = fire != null ? fire : FireCategory.NONE;
        // IDRT is kept only with a real fire category. Example: setSlotFire(2, NONE, true) stores
        // fireIdrt = false.
        d.fireIdrt = (d.fireFinal != FireCategory.NONE) && idrt;
        d.fireShapeIdx = 0;
        save();
        if (slot == 0) syncToAllClients();
    }

    public static void setSlotWinter(int slot, WinterCategory winter, boolean highEnd) {
        if (slot < 0 || slot >= RegimePlan.PLAN_DAYS) return;
        RegimeDay d = plan.slot(slot);
        d.winterFinal = winter != null ? winter : WinterCategory.NONE;
        // The high-end flag is dropped for NONE, just as IDRT is for fire.
        d.winterHighEnd = (d.winterFinal != WinterCategory.NONE) && highEnd;
        d.winterShapeIdx = 0;
        // A non-NONE winter category re-rolls the slot intensity, replacing whatever intensity the
        // slot held before; null or NONE sets it to EventIntensity.NONE.
        if (winter != null && winter != WinterCategory.NONE) {
            EventIntensity.WinterEventType type = switch (winter) {
                // This case cannot be reached because of the guard above, but a switch expression
                // must cover every constant.
                case NONE -> null;
                case BLIZZARD -> EventIntensity.WinterEventType.BLIZZARD;
                case SNOW_STORM -> EventIntensity.WinterEventType.SNOW_STORM;
                case ICE_STORM -> EventIntensity.WinterEventType.ICE_STORM;
            };
            if (type != null) d.intensity = EventIntensity.rollWinter(type, highEnd);
        } else {
            d.intensity = EventIntensity.NONE;
        }
        save();
        if (slot == 0) syncToAllClients();
    }

    /** Manual day clear (debug). Resets whole plan. */
    public static void clearAll() {
        // Every slot becomes a default RegimeDay rather than a generated one; the sounding pick
        // fields are left as they are.
        RegimeDay[] raw = plan.raw();
        for (int i = 0; i < raw.length; i++) raw[i] = new RegimeDay();
        save();
        syncToAllClients();
    }

    /** Manual midnight roll (debug). */
    public static void forceRollover() {
        // The save is done here because performDayRollover does not write the file itself.
        performDayRollover();
        save();
    }

    /** Manual full plan regen (debug). */
    public static void regeneratePlan() {
        // Also reached from detectCalendarJump when a month jump crosses the fire/winter bucket
        // boundary.
        Level overworld = server != null ? server.getLevel(Level.OVERWORLD) : null;
        plan.generateFresh(overworld);
        save();
        syncToAllClients();
        PMWUAtmosphericOverhaul.LOGGER.info("[OUTLOOK] Regenerated 14-day regime plan");
    }
}
