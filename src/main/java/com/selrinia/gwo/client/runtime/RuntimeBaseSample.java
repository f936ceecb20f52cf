/*
 * Carries the base clip sample a pose graph is built on; the shorter constructors default
 * partialTick to 1.0, and one also defaults empty to false.
 */
package com.selrinia.gwo.client.runtime;

public record RuntimeBaseSample(String clipName, float timeSeconds, boolean empty, float partialTick) {

    public RuntimeBaseSample(String clipName, float timeSeconds) {
        this(clipName, timeSeconds, false, 1.0F);
    }

    public RuntimeBaseSample(String clipName, float timeSeconds, boolean empty) {
        this(clipName, timeSeconds, empty, 1.0F);
    }
}
