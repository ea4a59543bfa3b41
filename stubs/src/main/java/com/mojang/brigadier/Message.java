// Stand-in for the host's Brigadier library: a piece of text an error or tooltip carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
