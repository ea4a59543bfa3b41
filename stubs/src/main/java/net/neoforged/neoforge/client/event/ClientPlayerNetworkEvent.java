// Stand-in for NeoForge's ClientPlayerNetworkEvent: the local player's connection events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the player leaves the world (disconnects). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
