/*
 * Counts changes to an (owner, content) pair: observe bumps the generation when the owner is a
 * different object or the content is not equal, then returns it.
 */
package com.selrinia.gwo.client.runtime;

import java.util.Objects;

/**
 * 跟踪所有者与内容，任一变化时递增单调的结构代次。
 */
public final class GunStateStructuralGeneration {
    private Object owner;
    private Object content;
    private boolean observed;
    private long generation;

    public long observe(Object owner, Object content) {
        if (!observed || this.owner != owner || !Objects.equals(this.content, content)) {
            this.owner = owner;
            this.content = content;
            this.observed = true;
            ++generation;
        }
        return generation;
    }

    public long generation() { return generation; }

    /**
     * The generation is kept, so the first observe after clear returns a number higher than any
     * earlier one.
     */
    public void clear() { owner = null; content = null; observed = false; }
}
