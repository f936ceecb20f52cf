// Stand-in for Minecraft's InputConstants: keys and mouse buttons by GLFW code.
package com.mojang.blaze3d.platform;

import java.util.Objects;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    /**
     * The scan code is ignored here, whereas the game uses it when the key code is -1.
     */
    public static Key getKey(int keyCode, int scanCode) { return Type.KEYSYM.getOrCreate(keyCode); }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String name;

        Type(String name) { this.name = name; }

        public Key getOrCreate(int value) { return new Key(name + "." + value, this, value); }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() { return name; }

        public Type getType() { return type; }

        public int getValue() { return value; }

        @Override
        public boolean equals(Object other) { return other instanceof Key key && key.type == type && key.value == value; }

        @Override
        public int hashCode() { return Objects.hash(type, value); }
    }
}
