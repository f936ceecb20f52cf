// Stand-in for Minecraft's ItemInHandRenderer: draws the first-person hands' items.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
    /** Restarts the hand's equip animation after the item was used. */
    public void itemUsed(net.minecraft.world.InteractionHand hand) {}
}
