// Stand-in for Minecraft's MultiPlayerGameMode: the client's side of the player's game mode.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
