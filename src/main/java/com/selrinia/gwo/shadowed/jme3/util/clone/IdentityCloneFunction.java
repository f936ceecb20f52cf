/*
 * Hands back the same object as its own clone, so cloning shares it and copies nothing.
 */
package com.selrinia.gwo.shadowed.jme3.util.clone;

public class IdentityCloneFunction<T> implements CloneFunction<T> {

    @Override
    public T cloneObject(Cloner cloner, T object) {
        return object;
    }

    @Override
    public void cloneFields(Cloner cloner, T clone, T object) {
        // Nothing needed... fields don't change.
    }

    
}
