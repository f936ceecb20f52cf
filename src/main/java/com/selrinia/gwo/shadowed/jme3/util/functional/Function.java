package com.selrinia.gwo.shadowed.jme3.util.functional;

/**
 *  1 Single argument function for simple callbacks.
 *
 */
public interface Function<R,T> {
    /**
     * Result type comes first, argument type second in the parameters.
     */
    public R eval( T value );
}
