package com.selrinia.gwo.client.render.fx;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;

/**
 * GL program for the muzzle-flash light cast on the environment, built from
 * gwo:shaders/core/muzzle_flash_env.vsh and .fsh, plus the shader load, compile and link helpers
 * other standalone GWO programs share. Everything that touches GL must run on the render thread.
 */
public final class MuzzleFlashEnvShader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static int program = -1;
    /** Set after the first failed build, so retries from warm-up do not log again. */
    private static boolean warned;

    private MuzzleFlashEnvShader() {}

    /**
     * Builds the program unless it already exists. A failed build leaves isOK false and may be
     * retried by a later call, e.g. once resources have finished loading.
     */
    public static void init() {
        if (program != -1) return;
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        String vertexSource = load(resources, id("shaders/core/muzzle_flash_env.vsh"));
        String fragmentSource = load(resources, id("shaders/core/muzzle_flash_env.fsh"));
        if (vertexSource == null || fragmentSource == null) {
            warnOnce("gwo failed to load the muzzle flash environment shader sources");
            return;
        }
        int vertex = compile(GL20.GL_VERTEX_SHADER, vertexSource, "muzzle_flash_env.vsh");
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, fragmentSource, "muzzle_flash_env.fsh");
        if (vertex == -1 || fragment == -1) {
            if (vertex != -1) GL20.glDeleteShader(vertex);
            if (fragment != -1) GL20.glDeleteShader(fragment);
            warnOnce("gwo failed to compile the muzzle flash environment shader");
            return;
        }
        int linked = link(vertex, fragment, "muzzle_flash_env");
        // The linked program keeps its own reference to the shaders.
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);
        if (linked == -1) {
            warnOnce("gwo failed to link the muzzle flash environment shader");
            return;
        }
        program = linked;
        LOGGER.info("gwo muzzle flash environment shader initialized");
    }

    public static boolean isOK() {
        return program != -1;
    }

    /** Reads a resource as UTF-8 text; null when it is missing or unreadable. */
    public static String load(ResourceManager resources, ResourceLocation location) {
        if (resources == null || location == null) return null;
        Resource resource = resources.getResource(location).orElse(null);
        if (resource == null) {
            LOGGER.warn("gwo shader source {} not found", location);
            return null;
        }
        try (InputStream stream = resource.open()) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.warn("gwo failed to read shader source {}", location, exception);
            return null;
        }
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("gwo", path);
    }

    /** Compiles one shader stage; -1 on failure, with the info log written to the log. */
    public static int compile(int glShaderType, String source, String debugName) {
        if (source == null) return -1;
        int shader = GL20.glCreateShader(glShaderType);
        if (shader == 0) return -1;
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            LOGGER.warn("gwo shader {} failed to compile: {}", debugName, GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return -1;
        }
        return shader;
    }

    /**
     * Links two compiled stages into a program; -1 on failure. The caller still owns the shaders
     * and deletes them.
     */
    public static int link(int vertexShader, int fragmentShader, String debugName) {
        if (vertexShader <= 0 || fragmentShader <= 0) return -1;
        int linked = GL20.glCreateProgram();
        if (linked == 0) return -1;
        GL20.glAttachShader(linked, vertexShader);
        GL20.glAttachShader(linked, fragmentShader);
        GL20.glLinkProgram(linked);
        if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            LOGGER.warn("gwo program {} failed to link: {}", debugName, GL20.glGetProgramInfoLog(linked));
            GL20.glDeleteProgram(linked);
            return -1;
        }
        // Detached so deleting the shaders frees them right away.
        GL20.glDetachShader(linked, vertexShader);
        GL20.glDetachShader(linked, fragmentShader);
        return linked;
    }

    private static void warnOnce(String message) {
        if (warned) return;
        warned = true;
        LOGGER.warn(message);
    }
}
