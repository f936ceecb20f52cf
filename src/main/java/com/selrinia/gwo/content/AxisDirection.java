/*
 * Names the six signed unit axes, each with a text id and its unit vector components, and parses
 * configured text into one of them.
 */
package com.selrinia.gwo.content;

import java.util.Locale;

public enum AxisDirection {
    POSITIVE_X("+x", 1.0F, 0.0F, 0.0F),
    NEGATIVE_X("-x", -1.0F, 0.0F, 0.0F),
    POSITIVE_Y("+y", 0.0F, 1.0F, 0.0F),
    NEGATIVE_Y("-y", 0.0F, -1.0F, 0.0F),
    POSITIVE_Z("+z", 0.0F, 0.0F, 1.0F),
    NEGATIVE_Z("-z", 0.0F, 0.0F, -1.0F);

    private final String id;
    private final float x;
    private final float y;
    private final float z;

    AxisDirection(String id, float x, float y, float z) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public String id() {
        return id;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }

    public boolean vertical() {
        // Only the two z directions count as vertical here.
        return this == POSITIVE_Z || this == NEGATIVE_Z;
    }

    public static AxisDirection parse(String configured, String path) {
        String value = configured == null ? "" : configured.trim().toLowerCase(Locale.ROOT);
        // Matching is trimmed and case-insensitive, and a bare letter means the positive
        // direction: " Y " gives POSITIVE_Y.
        return switch (value) {
            case "x", "+x" -> POSITIVE_X;
            case "-x" -> NEGATIVE_X;
            case "y", "+y" -> POSITIVE_Y;
            case "-y" -> NEGATIVE_Y;
            case "z", "+z" -> POSITIVE_Z;
            case "-z" -> NEGATIVE_Z;
            // The error names the config path, or "axis" when none is given; null input also
            // reaches this branch as empty text.
            default -> throw new IllegalArgumentException((path == null || path.isBlank() ? "axis" : path)
                    + " must be one of +x, -x, +y, -y, +z, or -z");
        };
    }
}
