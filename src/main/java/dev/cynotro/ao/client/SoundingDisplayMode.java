/*
 * Tracks, per block position, whether the client shows a sounding as a hodograph; positions not in
 * the set show the skew-T view.
 */
package dev.cynotro.ao.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SoundingDisplayMode {

    private static final Set<BlockPos> hodographMode = new HashSet<>();

    public static boolean isHodographMode(BlockPos pos) {
        return hodographMode.contains(pos);
    }

    /**
     * Returns the new mode: true once the position is in hodograph mode, false once it is back to
     * skew-T.
     */
    public static boolean toggle(BlockPos pos) {
        if (hodographMode.contains(pos)) {
            hodographMode.remove(pos);
            return false;
        } else {
            hodographMode.add(pos);
            return true;
        }
    }

    public static void setSkewTMode(BlockPos pos) {
        hodographMode.remove(pos);
    }

    public static void setHodographMode(BlockPos pos) {
        hodographMode.add(pos);
    }

    /**
     * Emptying the set puts every position back in skew-T.
     */
    public static void clear() {
        hodographMode.clear();
    }
}
