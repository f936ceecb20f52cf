package com.selrinia.gwo.shadowed.jme3.util.functional;

/**
 *  1 Single argument function for simple callbacks.
 *
 */
public interface VoidFunction<T> {
    /**
     * Takes one argument and returns nothing.
     */
    public void eval( T value );
}
