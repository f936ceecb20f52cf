package com.selrinia.gwo.shadowed.jme3.util.clone;

/**
 *  JME3 Interface for objects that allow cloning. This is for performance reasons
 * as it avoids the overheard of reflecting every class and field. It also provides
 * a useful method for reconstructing object references after the cloning operation.
 *
 */
public interface JmeCloneable extends Cloneable {

    /**
     *  Basic shallow clone of this object with untouched fields. 
     */
    public Object jmeClone();
    
    /**
     *  Clones any fields that need to be deeply cloned and reloads
     * any mapped values.
     * 
     * @param cloner The cloner
     * @param original The original object from which this object was cloned
     */
    public void cloneFields( Cloner cloner, Object original );
}
