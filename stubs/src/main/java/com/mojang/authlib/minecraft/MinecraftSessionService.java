// Stand-in for Mojang's session service (sign-in and profile lookup). No sign-in service is
// reachable here, so no profile is ever found.
package com.mojang.authlib.minecraft;

import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.yggdrasil.ProfileResult;

public class MinecraftSessionService {
    /**
     * Always null here; Mojang's service can return a profile.
     */
    @Nullable
    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) { return null; }
}
