// Stand-in for Minecraft's PlayerList: the players online and the ops.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Ops are bare UUIDs, unsaved and without Minecraft's per-op levels.
     */
    private final Set<UUID> ops = new HashSet<>();

    public List<ServerPlayer> getPlayers() { return players; }

    public boolean isOp(GameProfile profile) { return ops.contains(profile.getId()); }

    public void op(GameProfile profile) { ops.add(profile.getId()); }
}
