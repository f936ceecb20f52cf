// Stand-in for NeoForge's InputEvent: input the client received.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** Posted when the attack, use or pick-block key starts an interaction; cancelling it stops the vanilla one. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        public boolean isAttack() { return button == 0; }

        public boolean isUseItem() { return button == 1; }

        public boolean isPickBlock() { return button == 2; }

        public InteractionHand getHand() { return hand; }

        public KeyMapping getKeyMapping() { return keyMapping; }

        public boolean shouldSwingHand() { return swingHand; }

        public void setSwingHand(boolean swing) { swingHand = swing; }
    }
}
