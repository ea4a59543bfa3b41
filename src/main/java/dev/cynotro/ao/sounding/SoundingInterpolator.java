package dev.cynotro.ao.sounding;

/**
 * Utility class for interpolating sounding data to arbitrary altitudes.
 * Supports linear interpolation between levels.
 */
public class SoundingInterpolator {
    
    /**
     * Interpolate sounding data to a specific altitude.
     * 
     * @param sounding The sounding data distribution
     * @param targetHeight The target altitude in meters
     * @return Interpolated level, or null if sounding is invalid
     */
    public static SoundingLevel interpolate(SoundingData sounding, float targetHeight) {
        // A null or invalid sounding yields null rather than a level, so callers must check for
        // null.
        if (sounding == null || !sounding.isValid()) {
            return null;
        }
        
        SoundingLevel below = sounding.getLevelBelow(targetHeight);
        SoundingLevel above = sounding.getLevelAbove(targetHeight);
        
        // Should never be null if sounding is valid, but handle just in case
        if (below == null || above == null) {
            return null;
        }
        
        // Exact match
        if (below == above || below.getHeightM() == above.getHeightM()) {
            // Equal heights would make the fraction's divisor zero, so the lower level is returned
            // as it is.
            return below;
        }
        
        // Linear interpolation
        float fraction = (targetHeight - below.getHeightM()) / 
                        (above.getHeightM() - below.getHeightM());
        // A target outside the two returned heights is pinned to the nearer level instead of being
        // extrapolated.
        fraction = Math.max(0.0f, Math.min(1.0f, fraction)); // Clamp to [0,1]
        
        float interpTemp = lerp(below.getTemperatureC(), above.getTemperatureC(), fraction);
        float interpDewpoint = lerp(below.getDewpointC(), above.getDewpointC(), fraction);
        float interpPressure = lerp(below.getPressureMb(), above.getPressureMb(), fraction);
        
        // Interpolate wind if available
        Float interpWindDir = null;
        Float interpWindSpeed = null;
        // Wind is interpolated only when both levels carry a direction; otherwise the result has
        // no wind data.
        if (below.getWindDirectionDeg() != null && above.getWindDirectionDeg() != null) {
            // Interpolate wind direction (handle 0°/360° wrap-around)
            interpWindDir = lerpAngle(below.getWindDirectionDeg(), above.getWindDirectionDeg(), fraction);
            interpWindSpeed = lerp(below.getWindSpeedKts(), above.getWindSpeedKts(), fraction);
        }
        
        // Return interpolated level
        return new SoundingLevel(targetHeight, interpTemp, interpDewpoint, interpPressure, interpWindDir, interpWindSpeed);
    }
    
    /**
     * Interpolate and format for PMWeather's sounding integration.
     * 
     * @param sounding The sounding data
     * @param targetHeight Target altitude in meters
     * @return float[] {temperature_c, dewpoint_c, pressure_mb, virtual_temperature_c}, or null if unavailable
     */
    public static float[] interpolateForPMWeather(SoundingData sounding, float targetHeight) {
        SoundingLevel interpolated = interpolate(sounding, targetHeight);
        if (interpolated == null) {
            return null;
        }
        
        // Order is fixed: temperature, dewpoint, pressure, virtual temperature, all in the units
        // of the level getters.
        return new float[] {
            interpolated.getTemperatureC(),
            interpolated.getDewpointC(),
            interpolated.getPressureMb(),
            interpolated.getVirtualTemperatureC()
        };
    }
    
    /**
     * Linear interpolation helper.
     */
    private static float lerp(float a, float b, float t) {
        // t = 0 gives a and t = 1 gives b; for example lerp(10, 20, 0.25) = 12.5.
        return a + (b - a) * t;
    }
    
    /**
     * Angular interpolation that respects 0°/360° wrap-around.
     * Interpolates along the shortest arc between two angles.
     * 
     * @param angle1 First angle in degrees
     * @param angle2 Second angle in degrees
     * @param t Interpolation factor (0.0 = angle1, 1.0 = angle2)
     * @return Interpolated angle in degrees (0-360)
     */
    private static float lerpAngle(float angle1, float angle2, float t) {
        // Normalize angles to [0, 360)
        angle1 = ((angle1 % 360f) + 360f) % 360f;
        // Java's % keeps the dividend's sign, so -30 % 360 is -30; adding 360 and taking % again
        // gives 330.
        angle2 = ((angle2 % 360f) + 360f) % 360f;
        
        // Calculate the difference, handling wrap-around
        float diff = angle2 - angle1;
        
        // If difference > 180, go the other way around
        if (diff > 180f) {
            // For example, 350° to 10° gives diff -340, which becomes +20, so halfway is 0° rather
            // than 180°.
            diff -= 360f;
        } else if (diff < -180f) {
            diff += 360f;
        }
        
        // Interpolate along the shortest path
        float result = angle1 + diff * t;
        
        // Normalize result to [0, 360)
        return ((result % 360f) + 360f) % 360f;
    }
}
