/*
 * Render passes a command is filed under. The queue counts and executes commands per pass.
 */
package com.selrinia.gwo.client.render.command;

public enum RenderCommandPass {
    OPAQUE,
    TRANSPARENT,
    FX
}
