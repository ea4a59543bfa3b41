/*
 * Every 100 client ticks, turns the daylight settings received from a remote server into
 * DaylightCycleManager's client state. It uses season-interpolated proportions when the season
 * compat is loaded and returns them, and equinox proportions otherwise.
 */
package dev.cynotro.ao.client;

import dev.cynotro.ao.compat.PMWeatherSeasonCompat;
import dev.cynotro.ao.daylight.DaylightCycleManager;
import dev.cynotro.ao.daylight.SeasonalDaylightData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "pmwuao", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class DaylightCycleClientSync {

    private static int tickCounter = 0;
    private static final int INTERVAL = 100;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The counter advances even with no level loaded and resets on reaching 100, so the work
        // below runs on ticks 100, 200, 300 and so on.
        tickCounter++;
        if (tickCounter < INTERVAL) return;
        tickCounter = 0;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // With an integrated server this client skips the sync and leaves the manager's client
        // state untouched.
        if (mc.hasSingleplayerServer()) return;

        if (!ClientDaylightConfig.received) return;
        if (!ClientDaylightConfig.enabled) {
            // Disabled means a multiplier of 1 and no proportions, and the night state call below
            // is skipped.
            DaylightCycleManager.setClientState(false, 1, null);
            return;
        }

        SeasonalDaylightData.DaylightProportions proportions = SeasonalDaylightData.EQUINOX;

        if (PMWeatherSeasonCompat.isLoaded()) {
            SeasonalDaylightData.DaylightProportions interpolated =
                PMWeatherSeasonCompat.getInterpolatedProportions(level);
            if (interpolated != null) proportions = interpolated;
        }

        DaylightCycleManager.setClientState(true, ClientDaylightConfig.multiplier, proportions);
        DaylightCycleManager.setClientNightState(ClientDaylightConfig.nightSpeed, ClientDaylightConfig.nightState);
    }
}
