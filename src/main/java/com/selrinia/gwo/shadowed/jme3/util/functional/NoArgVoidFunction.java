package com.selrinia.gwo.shadowed.jme3.util.functional;

/**
 *  Defines a simple interface for a void callback with no arguments.
 *
 */
public interface NoArgVoidFunction {
    /**
     * Callback with neither argument nor result.
     */
    public void eval();
}
