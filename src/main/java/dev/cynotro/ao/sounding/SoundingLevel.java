package dev.cynotro.ao.sounding;

import com.google.gson.annotations.SerializedName;

/**
 * Represents atmospheric conditions at a specific altitude level.
 * Contains temperature, pressure, dewpoint, and optionally wind data.
 */
public class SoundingLevel {
    
    /**
     * Field names map to these JSON keys through Gson, so renaming a key breaks loading.
     */
    @SerializedName("height_m")
    private float heightM;
    
    @SerializedName("temperature_c")
    private float temperatureC;
    
    @SerializedName("dewpoint_c")
    private float dewpointC;
    
    @SerializedName("pressure_mb")
    private float pressureMb;
    
    // Optional wind data - nullable for soundings without wind info
    @SerializedName("wind_direction_deg")
    private Float windDirectionDeg;
    
    /**
     * Wind fields are boxed so a level without wind stays null instead of defaulting to 0.
     */
    @SerializedName("wind_speed_kts")
    private Float windSpeedKts;
    
    // Default constructor for Gson
    public SoundingLevel() {}
    
    /**
     * Wind fields stay null with this constructor, so hasWindData() is false.
     */
    public SoundingLevel(float heightM, float temperatureC, float dewpointC, float pressureMb) {
        this.heightM = heightM;
        this.temperatureC = temperatureC;
        this.dewpointC = dewpointC;
        this.pressureMb = pressureMb;
    }
    
    /**
     * Constructor with wind data.
     */
    public SoundingLevel(float heightM, float temperatureC, float dewpointC, float pressureMb,
                         Float windDirectionDeg, Float windSpeedKts) {
        this(heightM, temperatureC, dewpointC, pressureMb);
        this.windDirectionDeg = windDirectionDeg;
        this.windSpeedKts = windSpeedKts;
    }
    
    public float getHeightM() { return heightM; }
    public float getTemperatureC() { return temperatureC; }
    public float getDewpointC() { return dewpointC; }
    public float getPressureMb() { return pressureMb; }
    public Float getWindDirectionDeg() { return windDirectionDeg; }
    public Float getWindSpeedKts() { return windSpeedKts; }
    
    /**
     * Check if this level has wind data.
     */
    public boolean hasWindData() {
        // Both values are required, because the U and V components need a direction and a speed.
        return windDirectionDeg != null && windSpeedKts != null;
    }
    
    /**
     * Get U (zonal/east-west) wind component in knots.
     * Returns 0 if hasWindData() is false.
     * Convention: positive = westerly wind (blowing toward east)
     */
    public float getWindU() {
        if (!hasWindData()) return 0.0f;
        // For example, wind from 270° at 10 kts has sin = -1, giving U = +10.
        double dirRad = Math.toRadians(windDirectionDeg.floatValue());
        // Wind direction is where wind is coming FROM
        // U component: negative sin(dir) because wind from 270° (west) blows toward east (+U)
        return -windSpeedKts * (float)Math.sin(dirRad);
    }
    
    /**
     * Get V (meridional/north-south) wind component in knots.
     * Returns 0 if hasWindData() is false.
     * Convention: positive = southerly wind (blowing toward north)
     */
    public float getWindV() {
        // For example, wind from 0° at 10 kts has cos = 1, giving V = -10.
        if (!hasWindData()) return 0.0f;
        double dirRad = Math.toRadians(windDirectionDeg.floatValue());
        // Wind direction is where wind is coming FROM
        // V component: negative cos(dir) because wind from 0° (north) blows toward south (-V)
        return -windSpeedKts * (float)Math.cos(dirRad);
    }
    
    /**
     * Calculate virtual temperature for this level.
     * Formula: Tv = T / (1 - 0.379 * e / p)
     * where e = 6.11 * 10^(7.5*Td / (237.3 + Td)) (vapor pressure in mb)
     */
    public float getVirtualTemperatureC() {
        // Calculate vapor pressure (mb)
        float e = 6.11f * (float)Math.pow(10.0, (7.5f * dewpointC) / (237.3f + dewpointC));
        
        // Convert temperature to Kelvin for calculation
        float tKelvin = temperatureC + 273.15f;
        
        // Calculate virtual temperature in Kelvin
        float tv = tKelvin / (1.0f - 0.379f * e / pressureMb);
        
        // Convert back to Celsius
        return tv - 273.15f;
    }
}
