package com.selrinia.gwo.shadowed.jme3.util.struct;

/**
 *  Marker interface for fields in a class that hold data that
 * should/could be stored in a contiguous ByteBuffer.  This is
 * used by the Struct package to know what fields to look at.
 *
 */
public interface Struct {
}
