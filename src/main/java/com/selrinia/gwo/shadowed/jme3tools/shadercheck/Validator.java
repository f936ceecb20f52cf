package com.selrinia.gwo.shadowed.jme3tools.shadercheck;

import com.selrinia.gwo.shadowed.jme3.shader.Shader;

/**
 * Validation output goes into the caller's log, not a return value; check isInstalled before
 * validate.
 */
public interface Validator {
    /**
     * Returns the name of the validator tool.
     * @return the name of the validator tool.
     */
    String getName();

    /**
     * Returns if the validator tool is installed.
     * @return if the validator tool is installed.
     */
    boolean isInstalled();

    /**
     * Returns the installed version of the validator tool.
     * @return the installed version of the validator tool.
     */
    String getInstalledVersion();

    /**
     * Validates the given shader.
     * @param source the Shader to be validated
     * @param log the StringBuilder to append all information to.
     */
    void validate(Shader source, StringBuilder log);
}
