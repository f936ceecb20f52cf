package com.selrinia.gwo.shadowed.jme3.util.clone;

/**
 * Used with the {@link Cloner} to implement custom logic per class. Note that
 * all CloneFunctions are assumed to be immutable and may be stored statically
 * and shared by more than one instance of Cloner. For that reason the
 * CloneFunction should only store state that needs to persist until
 * the clone operation is complete.
 *
 */
public interface CloneFunction<T> {
    /**
     * Returns the clone; cloneFields then fills its fields unless the object is final.
     */
    public T cloneObject(Cloner cloner, T object);

    /**
     * Updates all object fields. Is not called in the case of 'final' objects.
     */
    public void cloneFields(Cloner cloner, T clone, T object);
}
