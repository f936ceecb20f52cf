package com.selrinia.gwo.shadowed.jme3.util.res;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/**
 * Looks up resources by name, optionally relative to a context class.
 */
public interface ResourceLoader {

    /**
     * Names may resolve relative to context; getResources takes no context class.
     */
    public URL getResource( String name, Class<?> context );
    public InputStream getResourceAsStream( String name, Class<?> context );
    public Enumeration<URL> getResources( String name ) throws IOException;

}
