package dev.cynotro.ao.client;

import dev.cynotro.ao.cufield.CUFieldManager;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "pmwuao", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class CUFieldClientSync {

    /** Advances the cloud field every client tick while a level is loaded. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) CUFieldManager.onClientTick(mc.level.getDayTime());
    }

    /** Leaving the world clears the field, so the next world starts primed. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        CUFieldManager.reset();
    }
}
