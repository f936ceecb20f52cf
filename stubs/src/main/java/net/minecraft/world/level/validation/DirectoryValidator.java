// Stand-in for Minecraft's DirectoryValidator: decides which symbolic links a pack folder may follow.
package net.minecraft.world.level.validation;

import java.nio.file.Path;
import java.nio.file.PathMatcher;

public class DirectoryValidator {
    private final PathMatcher allowedLinks;

    public DirectoryValidator(PathMatcher allowedLinks) { this.allowedLinks = allowedLinks; }

    public boolean isAllowed(Path link) { return allowedLinks.matches(link); }
}
