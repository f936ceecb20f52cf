package com.selrinia.gwo.shadowed.jme3.util.functional;

/**
 *  0 Argument function for simple callbacks and builders.
 *
 */
public interface NoArgFunction<R> {
    /**
     * Produces a value with no input; used for callbacks and builders.
     */
    public R eval();
}
