/*
 * Client-side copy of the server's outlook: the final severe, winter and fire categories, two
 * flags and the event intensity, written by apply and read through the volatile fields.
 */
package dev.cynotro.ao.client;

import dev.cynotro.ao.outlook.OutlookManager;
import dev.cynotro.ao.outlook.regime.EventIntensity;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientOutlookState {

    private ClientOutlookState() {}

    public static volatile OutlookManager.RiskCategory severeFinal = OutlookManager.RiskCategory.NONE;
    public static volatile OutlookManager.WinterCategory winterFinal = OutlookManager.WinterCategory.NONE;
    public static volatile OutlookManager.FireCategory fireFinal = OutlookManager.FireCategory.NONE;
    public static volatile boolean fireIdrt = false;
    public static volatile boolean winterHighEnd = false;
    public static volatile EventIntensity intensity = EventIntensity.NONE;
    /**
     * False until the first apply call, which separates the NONE defaults from a received NONE
     * outlook.
     */
    public static volatile boolean received = false;

    public static void apply(byte severeOrdinal, byte winterOrdinal, byte fireOrdinal,
                              boolean fireIdrt, boolean winterHighEnd,
                              int layerCount, int windMphMin, int windMphMax, double windDirRadians) {
        OutlookManager.RiskCategory[] severeValues = OutlookManager.RiskCategory.values();
        OutlookManager.WinterCategory[] winterValues = OutlookManager.WinterCategory.values();
        OutlookManager.FireCategory[] fireValues = OutlookManager.FireCategory.values();
        // Each ordinal is masked to 0..255 and checked on its own, so one out-of-range value keeps
        // only that category's previous value while the others still update.
        int s = severeOrdinal & 0xFF;
        int w = winterOrdinal & 0xFF;
        int f = fireOrdinal & 0xFF;
        if (s >= 0 && s < severeValues.length) severeFinal = severeValues[s];
        if (w >= 0 && w < winterValues.length) winterFinal = winterValues[w];
        if (f >= 0 && f < fireValues.length) fireFinal = fireValues[f];
        ClientOutlookState.fireIdrt = fireIdrt;
        ClientOutlookState.winterHighEnd = winterHighEnd;
        // Intensity is rebuilt from its four wire fields on every call and, unlike the categories,
        // is never left unchanged.
        intensity = new EventIntensity(layerCount, windMphMin, windMphMax, windDirRadians);
        received = true;
    }
}
