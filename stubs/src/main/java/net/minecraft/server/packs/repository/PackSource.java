// Stand-in for Minecraft's PackSource: where a pack was found.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> "default";
    PackSource BUILT_IN = () -> "built-in";

    String name();
}
