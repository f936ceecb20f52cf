package com.selrinia.gwo.shadowed.jme3.texture.image;

/**
 * Color spaces are used by textures to indicate how colors stored in images
 * should be interpreted and used.
 *
 */
public enum ColorSpace {

    /**
     * sRGB is a non-linear format often used for texture diffuse/color maps and
     * user interface textures. The reason why sRGB is used for diffuse/color
     * maps is because 8-bit non-linear textures are effectively a 12-bit linear
     * color space.
     * <p>
     * Any texture that represents color and is authored by an artist using an
     * image editing program should ideally be loaded as sRGB. This applies
     * mainly to 8-bit RGB/RGBA textures (e.g. TGA, PNG, JPEG).
     */
    sRGB,
    /**
     * In linear color space, no conversions are done on texture data.
     * This allows for a closer-to-reality rendering but images look darker.
     * Linear rendering should be used with HDR enabled (or else everything could
     * look too dark).
     */
    Linear
}
