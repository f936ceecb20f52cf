// Stand-in for Minecraft's SkinManager. Skins come from the sign-in service, which isn't here,
// so every profile gets its default skin.
package net.minecraft.client.resources;

import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

public class SkinManager {
    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(DefaultPlayerSkin.get(profile.getId()));
    }
}
