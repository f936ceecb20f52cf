// Stand-in for Minecraft's ProgramManager: binding a GL program needs a GL context, which this stand-in doesn't have.
package com.mojang.blaze3d.shaders;

public class ProgramManager {
    public static void glUseProgram(int program) {}
}
