// Stand-in for Minecraft's shader Uniform.
package com.mojang.blaze3d.shaders;

public class Uniform {
    public void upload() {}
}
