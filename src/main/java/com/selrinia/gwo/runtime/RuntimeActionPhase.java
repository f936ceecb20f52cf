/*
 * Names the phases of a runtime action, and parses them from their string ids.
 */
package com.selrinia.gwo.runtime;

import java.util.Locale;

public enum RuntimeActionPhase {
    ENTER("enter"), LOOP("loop"), EXIT("exit"), ACTION("action");

    private final String id;

    RuntimeActionPhase(String id) { this.id = id; }

    public String id() { return id; }

    /**
     * A null or blank id yields ACTION; otherwise the id is trimmed and lowercased, e.g. " Loop "
     * gives LOOP, and any other text throws.
     */
    public static RuntimeActionPhase parse(String id) {
        if (id == null || id.isBlank()) return ACTION;
        return switch (id.trim().toLowerCase(Locale.ROOT)) {
            case "enter" -> ENTER;
            case "loop" -> LOOP;
            case "exit" -> EXIT;
            case "action" -> ACTION;
            default -> throw new IllegalArgumentException("Unknown runtime action phase '" + id + "'");
        };
    }
}
