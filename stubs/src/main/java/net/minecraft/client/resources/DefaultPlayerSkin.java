// Stand-in for Minecraft's DefaultPlayerSkin: the default skin for a player id (wide or slim by the id's hash, as the game picks).
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    public static PlayerSkin get(UUID id) {
        boolean slim = (id.hashCode() & 1) == 1;
        String name = slim ? "alex" : "steve";
        return new PlayerSkin(ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/" + (slim ? "slim" : "wide") + "/" + name + ".png"),
                slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE);
    }
}
