// Stand-in for Minecraft's Direction: the four horizontal directions a block can face.
package net.minecraft.core;

public enum Direction { NORTH, SOUTH, WEST, EAST }
