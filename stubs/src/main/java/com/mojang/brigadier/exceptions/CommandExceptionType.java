// Stand-in for the host's Brigadier library: marks a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
