/*
 * Mod entry point that wires the mod's config, network handler and event listeners, then drives
 * its server-side managers through the server lifecycle. The constructor registers the common
 * config and subscribes this instance to the game event bus. Server start hands the running server
 * to the managers, each post-tick advances them, and server stop shuts them down or clears their
 * state. Player login pushes sounding, daylight and outlook state to the joining player, and
 * command registration adds both command trees.
 */
package dev.cynotro.ao;

import dev.cynotro.ao.blockstrength.BlockStrengthOverrides;
import dev.cynotro.ao.command.PMWUAOCommand;
import dev.cynotro.ao.compat.PMWeatherSeasonCompat;
import dev.cynotro.ao.cycling.StormCycleManager;
import dev.cynotro.ao.daylight.DaylightCycleManager;
import dev.cynotro.ao.network.SoundingNetworkHandler;
import dev.cynotro.ao.outlook.OutlookCommand;
import dev.cynotro.ao.outlook.OutlookManager;
import dev.cynotro.ao.outlook.regime.WinterEventEffects;
import dev.cynotro.ao.sounding.ServerSoundingManager;
import dev.cynotro.ao.squall.SquallManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(PMWUAtmosphericOverhaul.MODID)
public class PMWUAtmosphericOverhaul {

    public static final String MODID = "pmwuao";
    public static final Logger LOGGER = LoggerFactory.getLogger("PMWU-AO");

    private static final int TICKS_PER_SECOND = 20;

    public PMWUAtmosphericOverhaul(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("PMWU Atmospheric Overhaul initializing...");

        // The file name is a relative path, so the TOML lands in a PMWU-AO subfolder of the config
        // directory as a COMMON config.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC, "PMWU-AO/pmwu-ao.toml");

        // SoundingNetworkHandler goes on the mod bus, while this instance's @SubscribeEvent
        // methods go on the NeoForge game bus.
        modEventBus.register(SoundingNetworkHandler.class);
        NeoForge.EVENT_BUS.register(this);

        LOGGER.info("PMWU Atmospheric Overhaul initialized.");
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Tier weights are validated first, before any manager in the steps below is initialized.
        Config.validateSevereTierWeights();
        OutlookManager.init(event.getServer());
        DaylightCycleManager.init(event.getServer());
        ServerSoundingManager.init(event.getServer());
        // The stored event day is restored only after ServerSoundingManager.init has been given
        // the server.
        ServerSoundingManager.restoreEventDay();
        BlockStrengthOverrides.init(event.getServer());
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Managers that have an init are shut down; the storm, squall and season trackers, which
        // have no init here, are cleared instead.
        DaylightCycleManager.shutdown();
        ServerSoundingManager.shutdown();
        OutlookManager.shutdown();
        BlockStrengthOverrides.shutdown();
        StormCycleManager.clear();
        SquallManager.clear();
        PMWeatherSeasonCompat.resetTracking();
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        DaylightCycleManager.onServerTick(event.getServer());
        StormCycleManager.onServerTick(event.getServer());
        SquallManager.onServerTick(event.getServer());
        OutlookManager.onServerTick(event.getServer().overworld().getDayTime());
        WinterEventEffects.onServerTick(event.getServer());

        // The sounding manager runs once per 20 ticks, which is once a second at the normal rate:
        // tick counts 0, 20 and 40 pass, while 1 to 19 do not.
        if (event.getServer().getTickCount() % TICKS_PER_SECOND == 0) {
            long dayTime = event.getServer().overworld().getDayTime();
            ServerSoundingManager.onServerTick(dayTime);
        }
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances are synced; the pattern binding gives the sync calls the
        // typed player they take.
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            ServerSoundingManager.syncToPlayer(serverPlayer);
            DaylightCycleManager.syncToPlayer(serverPlayer);
            OutlookManager.syncToPlayer(serverPlayer);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        PMWUAOCommand.register(event.getDispatcher());
        OutlookCommand.register(event.getDispatcher());
    }
}
