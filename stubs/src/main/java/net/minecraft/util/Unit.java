// Stand-in for Minecraft's Unit: the single "nothing to report" value.
package net.minecraft.util;

public enum Unit { INSTANCE }
