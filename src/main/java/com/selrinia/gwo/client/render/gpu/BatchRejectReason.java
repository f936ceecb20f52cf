/*
 * Defines nine fixed constants, each holding a short lowercase label that debugName() returns for
 * readable diagnostic output.
 */
package com.selrinia.gwo.client.render.gpu;

public enum BatchRejectReason {
    NULL("null"),
    SOURCE("source"),
    SHADOW("shadow"),
    PASS("pass"),
    SHADER("shader"),
    MATERIAL("material"),
    BUFFER("buffer"),
    TRANSPARENT("transparent"),
    UBO("ubo");

    private final String debugName;

    BatchRejectReason(String debugName) {
        this.debugName = debugName;
    }

    public String debugName() {
        return debugName;
    }
}
