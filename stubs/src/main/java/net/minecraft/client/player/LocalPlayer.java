// Stand-in for Minecraft's LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.level.Level;

public class LocalPlayer extends AbstractClientPlayer {
    public float bob;
    public float oBob;

    public LocalPlayer(Level level, GameProfile profile) {
        super(level, profile);
    }
}
