/*
 * Holds one atmospheric sounding read from JSON through Gson's field-name annotations: station
 * metadata, precomputed thermodynamic and kinematic indices, the level list and an optional parcel
 * trace. A height-sorted copy of the levels and a computed parcel trace are derived lazily and
 * cached after first use. When no trace was supplied, the computed one lifts the lowest level's
 * temperature dry-adiabatically to the indices' LCL pressure, then follows a moist adiabat
 * integrated with RK4. ensureStormMotionComputed writes mean-wind, Bunkers storm-motion and SRH
 * values into the Indices object, but only into fields still at zero. Because of the caching,
 * levels and LCL pressure should be final before getSortedLevels, getParcelTrace or hasParcelTrace
 * is first called.
 */
package dev.cynotro.ao.sounding;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Complete sounding data structure containing metadata, thermodynamic indices, and level data.
 */
public class SoundingData {

    /**
     * One point of a parcel temperature curve. computeParcelTrace tags points with the lowercase
     * types "surface", "dry_adiabat", "lcl" and "moist_adiabat". isLCL and isSurface compare exact
     * strings, so a null or differently cased type yields false.
     */
    public static class ParcelTracePoint {
        @SerializedName("pressure_mb")
        private float pressureMb;

        @SerializedName("temperature_c")
        private float temperatureC;

        private String type;

        /**
         * Leaves every field at its default; deserialization fills the values.
         */
        public ParcelTracePoint() {}

        public ParcelTracePoint(float pressureMb, float temperatureC, String type) {
            this.pressureMb = pressureMb;
            this.temperatureC = temperatureC;
            this.type = type;
        }

        public float getPressure() { return pressureMb; }
        public float getTemperature() { return temperatureC; }
        public String getType() { return type; }
        public boolean isLCL() { return "lcl".equals(type); }
        public boolean isSurface() { return "surface".equals(type); }
    }

    /**
     * Sounding metadata.
     */
    public static class Metadata {
        @SerializedName("station_id")
        private String stationId;
        @SerializedName("valid_time")
        private String validTime;
        private double latitude;
        private double longitude;
        private String source;
        private int levels;

        @SerializedName("original_hour")
        private int originalHour = -1;

        public String getStationId() {
            return stationId;
        }

        public String getValidTime() {
            return validTime;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public String getSource() {
            return source;
        }

        public int getLevelCount() {
            return levels;
        }

        public int getOriginalHour() {
            return originalHour;
        }

        public boolean hasOriginalHour() {
            return originalHour >= 0 && originalHour <= 23;
        }
    }

    /**
     * Thermodynamic indices.
     */
    public static class Indices {
        @SerializedName("SBCAPE")
        private int sbcape;
        @SerializedName("SBCIN")
        private int sbcin;
        @SerializedName("MLCAPE")
        private int mlcape;
        @SerializedName("MLCIN")
        private int mlcin;
        @SerializedName("MUCAPE")
        private int mucape;
        @SerializedName("MUCIN")
        private int mucin;
        @SerializedName("3CAPE")
        private int cape3km;

        /**
         * -1 is a "not supplied" sentinel; hasHumidity tests >= 0, so a real 0 still counts as
         * present.
         */
        @SerializedName("HUMIDITY")
        private float humidity = -1f;

        /**
         * -1 sentinel read by hasShear05To7km, which treats any negative value as absent.
         */
        @SerializedName("0_5KMto7KM_SHEAR")
        private int shear05To7km = -1;

        /**
         * Null or empty both mean absent in hasSupercellType.
         */
        @SerializedName("SUPERCELL_TYPE")
        private String supercellType = null;

        /**
         * Gson accepts the plain, ML_ or SB_ key for each of these fields. If one object holds
         * more than one of them, whichever is read last is kept.
         */
        @SerializedName(value = "LCL_m_AGL", alternate = {"ML_LCL_m_AGL", "SB_LCL_m_AGL"})
        private int lclAgl;
        @SerializedName(value = "LFC_m_AGL", alternate = {"ML_LFC_m_AGL", "SB_LFC_m_AGL"})
        private int lfcAgl;
        @SerializedName(value = "EL_m_AGL", alternate = {"ML_EL_m_AGL", "SB_EL_m_AGL"})
        private int elAgl;

        @SerializedName(value = "LCL_mb", alternate = {"ML_LCL_mb", "SB_LCL_mb"})
        private int lclMb;
        @SerializedName(value = "LFC_mb", alternate = {"ML_LFC_mb", "SB_LFC_mb"})
        private int lfcMb;
        @SerializedName(value = "EL_mb", alternate = {"ML_EL_mb", "SB_EL_mb"})
        private int elMb;
        @SerializedName(value = "LCL_temp_c", alternate = {"ML_LCL_temp_c", "SB_LCL_temp_c"})
        private float lclTempC;

        @SerializedName("SRH_0_500m")
        private int srh0500m;
        @SerializedName("SRH_0_1km")
        private int srh01;
        @SerializedName("SRH_0_3km")
        private int srh03;
        @SerializedName("Shear_0_1km_kts")
        private int shear01;
        @SerializedName("Shear_0_3km_kts")
        private int shear03;
        @SerializedName("Shear_0_6km_kts")
        private int shear06;
        /**
         * -1 sentinel; unlike the other shear fields, this one can be tested with hasShear08.
         */
        @SerializedName("Shear_0_8km_kts")
        private int shear08 = -1;

        @SerializedName("RM_dir")
        private int rmDir;
        @SerializedName("RM_spd")
        private int rmSpd;
        @SerializedName("LM_dir")
        private int lmDir;
        @SerializedName("LM_spd")
        private int lmSpd;
        @SerializedName("MW_dir")
        private int mwDir;
        @SerializedName("MW_spd")
        private int mwSpd;

        @SerializedName("STP_fixed")
        private float stpFixed;
        @SerializedName("SCP")
        private float scp;

        /**
         * Int fields without a sentinel stay 0 when the key is missing, so 0 here can mean either
         * absent or a real zero. ensureStormMotionComputed treats 0 as absent.
         */
        public int getSBCAPE() { return sbcape; }
        public int getSBCIN() { return sbcin; }
        public int getMLCAPE() { return mlcape; }
        public int getMLCIN() { return mlcin; }
        public int getMUCAPE() { return mucape; }
        public int getMUCIN() { return mucin; }
        public int get3CAPE() { return cape3km; }
        public float getHumidity() { return humidity; }
        public boolean hasHumidity() { return humidity >= 0; }
        public int getShear05To7km() { return shear05To7km; }
        public boolean hasShear05To7km() { return shear05To7km >= 0; }
        public String getSupercellType() { return supercellType; }
        public boolean hasSupercellType() { return supercellType != null && !supercellType.isEmpty(); }
        public int getLCL() { return lclAgl; }
        public int getLFC() { return lfcAgl; }
        public int getEL() { return elAgl; }
        public int getLCLPressure() { return lclMb; }
        public int getLFCPressure() { return lfcMb; }
        public int getELPressure() { return elMb; }
        public float getLCLTemperature() { return lclTempC; }

        public int getSRH0500m() { return srh0500m; }
        public int getSRH01() { return srh01; }
        public int getSRH03() { return srh03; }
        public int getShear01() { return shear01; }
        public int getShear03() { return shear03; }
        public int getShear06() { return shear06; }
        public int getShear08() { return shear08; }
        public boolean hasShear08() { return shear08 >= 0; }

        public int getRMDirection() { return rmDir; }
        public int getRMSpeed() { return rmSpd; }
        public int getLMDirection() { return lmDir; }
        public int getLMSpeed() { return lmSpd; }
        public int getMWDirection() { return mwDir; }
        public int getMWSpeed() { return mwSpd; }

        public float getSTP() { return stpFixed; }
        public float getSCP() { return scp; }

        public float getWidthMultiplier() {
            // LCL factor grows from 1 at lclAgl >= 1500 to 1.4 at lclAgl 0, with a square root
            // that favors low LCLs. SRH uses the absolute value capped at 400, and 3CAPE is capped
            // at 200. Example: lclAgl 750, srh01 200 and cape3km 100 give 1.2828 * 1.06 * 1.06 ≈
            // 1.441. For lclAgl 0..1500 and non-negative 3CAPE, the result lies between 1 and
            // about 1.756.
            float lclRatio = Math.max(0, (1500f - lclAgl) / 1500f);
            float lclFactor = 1f + (float) Math.sqrt(lclRatio) * 0.40f;
            float srhFactor = 1f + (Math.min(Math.abs(srh01), 400) / 400f) * 0.12f;
            float cape3Factor = 1f + (Math.min(cape3km, 200) / 200f) * 0.12f;
            return lclFactor * srhFactor * cape3Factor;
        }

        /**
         * These setters let ensureStormMotionComputed fill missing kinematic values after
         * deserialization.
         */
        public void setRMDirection(int dir) { this.rmDir = dir; }
        public void setRMSpeed(int spd) { this.rmSpd = spd; }
        public void setLMDirection(int dir) { this.lmDir = dir; }
        public void setLMSpeed(int spd) { this.lmSpd = spd; }
        public void setMWDirection(int dir) { this.mwDir = dir; }

        public void setSRH0500m(int v) { this.srh0500m = v; }
        public void setSRH01(int v) { this.srh01 = v; }
        public void setSRH03(int v) { this.srh03 = v; }

        public void setMWSpeed(int spd) { this.mwSpd = spd; }
        public void setLCLPressure(int mb) { this.lclMb = mb; }
        public void setLFCPressure(int mb) { this.lfcMb = mb; }
        public void setELPressure(int mb) { this.elMb = mb; }
    }

    private Metadata metadata;
    private Indices indices;
    /**
     * The no-arg constructor initializes this list, but deserialization or the other constructor
     * can still leave it null, hence the null checks below.
     */
    private List<SoundingLevel> levels;

    @SerializedName("parcel_trace")
    private List<ParcelTracePoint> parcelTrace;

    /** Cached height-sorted snapshot; volatile for safe publication across threads. */
    private transient volatile List<SoundingLevel> sortedLevels;
    /**
     * Transient, so neither source field is written to or read from JSON; both are set only
     * through setSourceFile.
     */
    private transient String sourceFileName;
    private transient String sourceFolder;

    public SoundingData() {
        this.levels = new ArrayList<>();
    }

    /**
     * stationName is stored in the validTime slot. With coordinates left at 0, getStationName and
     * getTimestamp both return it. The caller's list is kept itself, not a copy.
     */
    public SoundingData(String stationId, String stationName, List<SoundingLevel> levels, Indices indices) {
        this.metadata = new Metadata();
        this.metadata.stationId = stationId;
        this.metadata.validTime = stationName;
        this.levels = levels != null ? levels : new ArrayList<>();
        this.indices = indices;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Indices getIndices() {
        return indices;
    }

    public List<SoundingLevel> getLevels() {
        return levels;
    }

    public void setIndices(Indices indices) {
        this.indices = indices;
    }

    public String getStationId() {
        return metadata != null ? metadata.getStationId() : null;
    }

    public String getStationName() {
        if (metadata == null) return null;
        // Coordinates are used only when both are nonzero. A point on the equator or prime
        // meridian falls back to validTime. Example: 35.123, -97.456 formats as "35.12, -97.46",
        // with the decimal separator taken from the default locale.
        if (metadata.getLatitude() != 0 && metadata.getLongitude() != 0) {
            return String.format("%.2f, %.2f",
                metadata.getLatitude(), metadata.getLongitude());
        }
        return metadata.getValidTime();
    }

    public String getTimestamp() {
        return metadata != null ? metadata.getValidTime() : null;
    }

    public List<SoundingLevel> getSortedLevels() {
        // Double-checked locking: the volatile field is read once into a local. It is re-read
        // under the lock so only one thread sorts. The sort works on a copy, so the order of
        // levels is untouched. Once built, the cache is never rebuilt, so later edits to levels do
        // not show here. The result is null when levels is null, and List.sort is stable, so
        // levels of equal height keep their list order.
        List<SoundingLevel> local = sortedLevels;
        if (local == null && levels != null) {
            synchronized (this) {
                local = sortedLevels;
                if (local == null) {
                    List<SoundingLevel> sorted = new ArrayList<>(levels);
                    sorted.sort(Comparator.comparingDouble(SoundingLevel::getHeightM));
                    sortedLevels = sorted;
                    local = sorted;
                }
            }
        }
        return local;
    }

    public boolean isValid() {
        // A sounding counts as usable only with at least one level.
        return levels != null && !levels.isEmpty();
    }

    public int getLevelCount() {
        return levels != null ? levels.size() : 0;
    }

    public float getMinHeight() {
        // The empty check makes orElse unreachable; an empty or null list reports 0 rather than
        // throwing.
        if (levels == null || levels.isEmpty()) return 0;
        return (float) levels.stream()
            .mapToDouble(SoundingLevel::getHeightM)
            .min().orElse(0);
    }

    public float getMaxHeight() {
        if (levels == null || levels.isEmpty()) return 0;
        return (float) levels.stream()
            .mapToDouble(SoundingLevel::getHeightM)
            .max().orElse(0);
    }

    public boolean hasWindData() {
        if (levels == null || levels.isEmpty()) return false;
        return levels.stream().anyMatch(SoundingLevel::hasWindData);
    }

    public List<SoundingLevel> getWindLevels() {
        // Filtered and sorted ascending by height on every call. The non-null path returns
        // Stream.toList's unmodifiable list, so callers must not add to it.
        if (levels == null) return new ArrayList<>();
        return levels.stream()
            .filter(SoundingLevel::hasWindData)
            .sorted(Comparator.comparingDouble(SoundingLevel::getHeightM))
            .toList();
    }

    /**
     * Separates "computed and got null" from "not computed yet", so a failed computation is not
     * repeated on every call.
     */
    private transient boolean parcelTraceComputed = false;

    public List<ParcelTracePoint> getParcelTrace() {
        // A supplied trace always wins; otherwise the computed one is built once and reused even
        // if indices change later.
        if (parcelTrace != null) return parcelTrace;
        if (parcelTraceComputed) return computedParcelTrace;
        computedParcelTrace = computeParcelTrace();
        parcelTraceComputed = true;
        return computedParcelTrace;
    }

    /**
     * Transient cache filled by getParcelTrace; never serialized.
     */
    private transient List<ParcelTracePoint> computedParcelTrace;

    /**
     * Fills in any storm-motion and SRH fields that are still zero, computing the
     * Bunkers right/left-moving motions and the 0-6 km mean wind from the sounding winds.
     */
    public void ensureStormMotionComputed() {
        if (indices == null) return;
        // Wind levels come back sorted by height, so index 0 is the lowest wind level and serves
        // as the surface for all layer tops below.
        List<SoundingLevel> windLevels = getWindLevels();
        if (windLevels.size() < 2) return;

        float surfaceHeight = windLevels.get(0).getHeightM();
        float topHeight = surfaceHeight + 6000f;

        float sumU = 0f, sumV = 0f;
        int count = 0;
        for (SoundingLevel lvl : windLevels) {
            // Unweighted mean of every level up to 6 km above the lowest, so closely spaced levels
            // weigh more. The lowest level always qualifies, so count is at least 1 here.
            if (lvl.getHeightM() <= topHeight) {
                sumU += lvl.getWindU();
                sumV += lvl.getWindV();
                count++;
            }
        }
        if (count == 0) return;

        float meanU = sumU / count;
        float meanV = sumV / count;

        // 0-6 km shear vector
        SoundingLevel sfc = windLevels.get(0);
        // Since levels are ascending, the loop stops at the first level above 6 km. top is the
        // highest level within the layer, or the lowest level itself if none other is.
        SoundingLevel top = sfc;
        for (SoundingLevel lvl : windLevels) {
            if (lvl.getHeightM() <= topHeight) top = lvl;
            else break;
        }
        float shearU = top.getWindU() - sfc.getWindU();
        float shearV = top.getWindV() - sfc.getWindV();
        float shearMag = (float) Math.sqrt(shearU * shearU + shearV * shearV);
        // With near-zero shear the deviation direction is undefined. No field is filled, not even
        // the mean wind.
        if (shearMag < 0.01f) return;

        // Bunkers right: mean wind + 7.5 m/s * 90° clockwise of 0-6 km shear unit
        // (D = 7.5 m/s = 14.566 kt, the standard Bunkers deviation)
        final float D = 14.566f;
        // The deviation is the shear unit vector rotated 90° clockwise, (v, -u), for the right
        // mover and counterclockwise for the left. Example: purely eastward shear (20, 0) moves
        // the right mover 14.566 kt south of the mean wind and the left mover 14.566 kt north.
        float rmU = meanU + D * shearV / shearMag;
        float rmV = meanV - D * shearU / shearMag;
        float lmU = meanU - D * shearV / shearMag;
        float lmV = meanV + D * shearU / shearMag;

        // Stored as integer kt / degrees
        if (indices.getMWSpeed() == 0) indices.setMWSpeed(Math.round(uvMagnitude(meanU, meanV)));
        // Like the speed before it, each field is overwritten only while 0, so values from JSON
        // are kept. A genuinely zero stored value is treated as missing and replaced. Rounding can
        // give 360 for a bearing just under 360.
        if (indices.getMWDirection() == 0) indices.setMWDirection(Math.round(uvToBearing(meanU, meanV)));
        if (indices.getRMSpeed() == 0) indices.setRMSpeed(Math.round(uvMagnitude(rmU, rmV)));
        if (indices.getRMDirection() == 0) indices.setRMDirection(Math.round(uvToBearing(rmU, rmV)));
        if (indices.getLMSpeed() == 0) indices.setLMSpeed(Math.round(uvMagnitude(lmU, lmV)));
        if (indices.getLMDirection() == 0) indices.setLMDirection(Math.round(uvToBearing(lmU, lmV)));

        // SRH relative to the right-moving storm motion: 0-0.5/0-1/0-3 km bands, stored as integers
        if (indices.getSRH0500m() == 0) indices.setSRH0500m(Math.round(computeSRH(windLevels, surfaceHeight + 500f, rmU, rmV)));
        // Each band is measured from the lowest wind level and uses the right-mover motion as the
        // storm motion.
        if (indices.getSRH01() == 0)    indices.setSRH01(Math.round(computeSRH(windLevels, surfaceHeight + 1000f, rmU, rmV)));
        if (indices.getSRH03() == 0)    indices.setSRH03(Math.round(computeSRH(windLevels, surfaceHeight + 3000f, rmU, rmV)));
    }

    /** Vector magnitude in kt — same units as input U/V. */
    private static float uvMagnitude(float u, float v) {
        // Plain Euclidean length; the result is in whatever unit u and v use.
        return (float) Math.sqrt(u * u + v * v);
    }

    /** Compass bearing (0=N, 90=E) in degrees from kt U/V components. Wind goes-to convention. */
    private static float uvToBearing(float u, float v) {
        // A zero vector has no direction and maps to 0. Passing (u, v) to atan2 in that order
        // measures clockwise from north: u 10, v 0 gives 90 (east); u -10, v 0 gives -90, shifted
        // to 270.
        if (Math.abs(u) < 1e-6 && Math.abs(v) < 1e-6) return 0f;
        float deg = (float) Math.toDegrees(Math.atan2(u, v));
        return (deg + 360f) % 360f;
    }

    /** Discrete layer-sum SRH with output in m²/s² (input winds are kt). */
    private static float computeSRH(List<SoundingLevel> windLevels, float topHeightM, float cu, float cv) {
        // Sums over consecutive pairs of levels. The loop stops only when the lower level of a
        // pair is above topHeightM, so the pair straddling the top is counted whole, without
        // interpolation. Example: top 1000 m with levels at 0, 800 and 1200 m counts 0–800 and
        // 800–1200. With fewer than two levels the sum stays 0. The final factor squares the
        // kt-to-m/s ratio.
        float srhKt = 0f;
        SoundingLevel prev = null;
        for (SoundingLevel lvl : windLevels) {
            if (prev != null) {
                if (prev.getHeightM() > topHeightM) break;
                float u1 = prev.getWindU();
                float v1 = prev.getWindV();
                float u2 = lvl.getWindU();
                float v2 = lvl.getWindV();
                // SRH contribution = (u2-cu)(v1-cv) - (u1-cu)(v2-cv), no 0.5
                srhKt += (u2 - cu) * (v1 - cv) - (u1 - cu) * (v2 - cv);
            }
            prev = lvl;
        }
        // Convert kt² to m²/s²
        return srhKt * 0.514444f * 0.514444f;
    }

    public void setParcelTrace(List<ParcelTracePoint> trace) {
        this.parcelTrace = trace;
    }

    public boolean hasParcelTrace() {
        List<ParcelTracePoint> trace = getParcelTrace();
        return trace != null && !trace.isEmpty();
    }

    private List<ParcelTracePoint> computeParcelTrace() {
        // The trace needs indices for the LCL pressure and at least one level for the surface
        // parcel; otherwise null is returned.
        if (indices == null) return null;
        List<SoundingLevel> sorted = getSortedLevels();
        if (sorted == null || sorted.isEmpty()) return null;

        int lclMb = indices.getLCLPressure();
        if (lclMb <= 0) return null;

        SoundingLevel surface = sorted.get(0);
        float sfcT = surface.getTemperatureC();
        float sfcP = surface.getPressureMb();
        // The surface must lie below the LCL in pressure terms; otherwise no dry-adiabatic leg
        // exists and null is returned.
        if (sfcP <= lclMb) return null;

        List<ParcelTracePoint> trace = new ArrayList<>();
        trace.add(new ParcelTracePoint(sfcP, sfcT, "surface"));

        float p = sfcP;
        // Despite the name, this holds the surface temperature in kelvin. Temperatures below scale
        // it by (p / sfcP)^0.286, which is Poisson's relation referenced to the surface pressure.
        float theta = sfcT + 273.15f;
        // Points go every 25 mb. Those at or below the LCL, or within 10 mb above it, are skipped
        // so the "lcl" point is not crowded. Example: surface 1000 mb, LCL 900 mb adds 975, 950
        // and 925. With LCL 990 mb the loop adds nothing.
        while (p > lclMb + 10) {
            p -= 25f;
            if (p <= lclMb) break;
            float t = theta * (float) Math.pow(p / sfcP, 0.286) - 273.15f;
            trace.add(new ParcelTracePoint(p, t, "dry_adiabat"));
        }

        // LCL temperature comes from the same dry adiabat, so it depends on surface temperature
        // and the stored LCL pressure, not on dewpoint.
        float lclT = theta * (float) Math.pow(lclMb / sfcP, 0.286) - 273.15f;
        trace.add(new ParcelTracePoint(lclMb, lclT, "lcl"));

        // Moist adiabat above the LCL in 25 mb steps, each integrated with RK4 over moistDtDp
        float moistP = lclMb;
        float moistT = lclT;
        // Steps continue while pressure exceeds 75 mb, so the last point lands in (50, 75].
        // Example: an LCL at 900 mb ends at 75; one at 890 mb ends at 65.
        while (moistP > 75) {
            float nextMoistP = moistP - 25f;
            moistT = pseudoadiabaticLift(moistT, moistP, nextMoistP);
            moistP = nextMoistP;
            trace.add(new ParcelTracePoint(moistP, moistT, "moist_adiabat"));
        }

        return trace;
    }

    /** Bolton (1980) approximation: LCL temperature from T and Td (both °C). */
    private static float boltonLclTemperature(float surfaceT_C, float surfaceTd_C) {
        // Already-saturated air, T within 0.01 K of Td, returns T unchanged. Example: T 30 °C and
        // Td 20 °C give about 290.8 K, about 17.7 °C.
        float tK = surfaceT_C + 273.15f;
        float tdK = surfaceTd_C + 273.15f;
        if (Math.abs(tK - tdK) < 0.01f) return surfaceT_C;
        return 1f / (1f / (tdK - 56f) + (float) Math.log(tK / tdK) / 800f) + 56f - 273.15f;
    }

    /**
     * Mixed-layer surface values: average θ and q across the lowest 100 mb, then convert
     * back to T (°C) and Td (°C) consistent with mean θ and mean q at the surface pressure.
     * Returns [surfaceTempC, surfaceDewpointC].
     *
     * Trapezoidal integration on the linear-in-pressure axis.
     */
    private static float[] mixedLayerSurface(List<SoundingLevel> sorted) {
        // Base is the lowest-height level, and the layer runs 100 mb up from its pressure. The
        // loop stops at the first level above that, with no interpolation to the exact top. Pairs
        // whose pressure does not drop add nothing.
        if (sorted == null || sorted.isEmpty()) return new float[]{0f, 0f};
        SoundingLevel base = sorted.get(0);
        float baseP = base.getPressureMb();
        float topP = baseP - 100f;

        double sumTheta = 0, sumQ = 0, sumW = 0;
        SoundingLevel prev = null;
        for (SoundingLevel lvl : sorted) {
            float p = lvl.getPressureMb();
            if (p < topP) break;
            if (prev != null) {
                double dp = prev.getPressureMb() - p;
                if (dp > 0) {
                    double thetaPrev = potentialTemperatureK(prev.getTemperatureC(), prev.getPressureMb());
                    double thetaCur  = potentialTemperatureK(lvl.getTemperatureC(), lvl.getPressureMb());
                    double qPrev = specificHumidity(prev.getDewpointC(), prev.getPressureMb());
                    double qCur  = specificHumidity(lvl.getDewpointC(), lvl.getPressureMb());
                    sumTheta += 0.5 * (thetaPrev + thetaCur) * dp;
                    sumQ += 0.5 * (qPrev + qCur) * dp;
                    sumW += dp;
                }
            }
            prev = lvl;
        }

        // Less than 1 mb of integrated depth, e.g. a single level, falls back to the base level's
        // raw temperature and dewpoint.
        if (sumW < 1.0) {
            return new float[]{base.getTemperatureC(), base.getDewpointC()};
        }
        double thetaMean = sumTheta / sumW;
        double qMean = sumQ / sumW;

        // Convert θ at surface pressure to T (°C)
        double effT_K = thetaMean * Math.pow(baseP / 1000.0, 0.28571426); // R/cp ≈ 0.286
        // The mean θ is brought back to the base pressure with the inverse of
        // potentialTemperatureK's exponent.
        double effT_C = effT_K - 273.15;

        // Invert mixing ratio at surface pressure to get Td via Bolton
        // q = 0.622 * e / (p - 0.378 * e) → e = q * p / (0.622 + 0.378 * q)
        double e = qMean * baseP / (0.622 + 0.378 * qMean);
        // Non-positive vapour pressure cannot take a logarithm, so the base dewpoint is returned
        // with the mixed temperature.
        if (e <= 0) return new float[]{(float) effT_C, base.getDewpointC()};
        // Bolton inverse: Td = 243.5 * ln(e/6.112) / (17.67 - ln(e/6.112))
        double lnRatio = Math.log(e / 6.112);
        double effTd_C = 243.5 * lnRatio / (17.67 - lnRatio);
        return new float[]{(float) effT_C, (float) effTd_C};
    }

    private static double potentialTemperatureK(float tC, float pMb) {
        // Referenced to 1000 mb. Example: 20 °C at 850 mb gives 293.15 * 1.0475 ≈ 307.1 K.
        return (tC + 273.15) * Math.pow(1000.0 / pMb, 0.28571426);
    }

    private static double specificHumidity(float tdC, float pMb) {
        // Magnus saturation vapour pressure at the dewpoint gives the actual vapour pressure in
        // mb. Example: Td 20 °C gives about 23.37 mb, and q ≈ 0.0147 kg/kg at 1000 mb.
        double e = 6.112 * Math.exp(17.67 * tdC / (tdC + 243.5));
        return 0.622 * e / (pMb - 0.378 * e);
    }

    /** Lifts a saturated parcel from startP_mb to endP_mb using RK4 in 1 mb sub-steps. */
    private static float pseudoadiabaticLift(float startT_C, float startP_mb, float endP_mb) {
        // Pressure falls in 1 mb sub-steps, and the last one is clipped to land exactly on
        // endP_mb. A 25 mb step therefore takes 25 RK4 evaluations. If endP_mb is not below
        // startP_mb, the loop never runs and startT_C is returned.
        float t = startT_C;
        float subStep = -1f;
        for (float p = startP_mb; p > endP_mb; ) {
            float dp = subStep;
            if (p + dp < endP_mb) dp = endP_mb - p;
            float k1 = moistDtDp(t, p) * dp;
            float k2 = moistDtDp(t + k1 / 2f, p + dp / 2f) * dp;
            float k3 = moistDtDp(t + k2 / 2f, p + dp / 2f) * dp;
            float k4 = moistDtDp(t + k3, p + dp) * dp;
            t += (k1 + 2f * k2 + 2f * k3 + k4) / 6f;
            p += dp;
        }
        return t;
    }

    /**
     * Saturated adiabatic δT/δP (K/mb) at P mb, T °C. Approximately g/cp ≈ 9.8e-3 K/m
     * adjusted for latent-heat release; converted to per-pressure via hydrostatic equation.
     */
    private static float moistDtDp(float tempC, float pressureMb) {
        // es and rs use the same Magnus constants as specificHumidity. Math.max keeps the
        // denominator at least 1 mb when es nears or exceeds the pressure. The result is positive
        // K per mb, so the negative dp in pseudoadiabaticLift cools the parcel as it rises.
        float es = 6.112f * (float) Math.exp(17.67f * tempC / (tempC + 243.5f));
        float rs = 0.622f * es / Math.max(1f, pressureMb - es);   // saturation mixing ratio (kg/kg)
        float tempK = tempC + 273.15f;
        float Lv = 2.501e6f - 2370f * tempC;                       // latent heat (J/kg), Bolton
        float num = 1f + (Lv * rs) / (287f * tempK);                // saturation-adiabat coeff, RD
        float den = 1f + (Lv * Lv * rs * 0.622f) / (1004f * 287f * tempK * tempK);  // cp = 1004
        // moist lapse rate (K/m) = g * num / den / 1000
        float lapseKperM = (9.8f * num / den) / 1000f;
        // Convert via hydrostatic: d(T)/dP = lapseKperM * RD * T / (P * 9.8)
        return lapseKperM * 287f * tempK / (pressureMb * 9.8f);
    }

    /**
     * Finds the sounding level nearest to and below the given height.
     */
    public SoundingLevel getLevelBelow(float targetHeight) {
        // Returns the highest level at or below targetHeight. A target below every level returns
        // the lowest level, not null. Example: heights 0, 500, 1200 with target 800 give the 500 m
        // level, and target -10 gives the 0 m level.
        List<SoundingLevel> sorted = getSortedLevels();
        if (sorted == null || sorted.isEmpty()) return null;

        SoundingLevel below = null;
        for (SoundingLevel lvl : sorted) {
            if (lvl.getHeightM() <= targetHeight) {
                below = lvl;
            } else {
                break;
            }
        }
        return below != null ? below : sorted.get(0);
    }

    /**
     * Finds the sounding level nearest to and above the given height.
     */
    public SoundingLevel getLevelAbove(float targetHeight) {
        // Returns the first level at or above targetHeight. A target above every level returns the
        // highest level, not null. An exact height match is returned by both this and
        // getLevelBelow.
        List<SoundingLevel> sorted = getSortedLevels();
        if (sorted == null || sorted.isEmpty()) return null;

        for (SoundingLevel lvl : sorted) {
            if (lvl.getHeightM() >= targetHeight) {
                return lvl;
            }
        }
        return sorted.get(sorted.size() - 1);
    }

    /**
     * Records where the sounding was loaded from. These transient fields live only in memory.
     */
    public void setSourceFile(String fileName, String folder) {
        this.sourceFileName = fileName;
        this.sourceFolder = folder;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public String getSourceFolder() {
        return sourceFolder;
    }
}
