// Stand-in for the host's Brigadier library: a float argument within [minimum, maximum].
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.BuiltInErrors;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    public float getMinimum() { return minimum; }
    public float getMaximum() { return maximum; }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = reader.readFloat();
        if (value < minimum || value > maximum) {
            reader.setCursor(start);
            throw BuiltInErrors.at(reader, value < minimum ? BuiltInErrors.TOO_LOW : BuiltInErrors.TOO_HIGH,
                "Float", value < minimum ? minimum : maximum, value);
        }
        return value;
    }

    @Override
    public String toString() {
        // Brigadier prints "float()" for the default range and "float(min)" when only the minimum
        // is set; this stub always prints both bounds.
        return "float(" + minimum + ", " + maximum + ")";
    }
}
