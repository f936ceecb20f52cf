/*
 * Turns a gun's string states and its predicted fire mode into a read-only view that pose
 * conditions can query. from reads an item stack through GunStateViewer and
 * ClientFireModePrediction, then passes the results to of. of copies the map, replaces null with
 * empty values and returns an anonymous implementation. Every factory call reports to
 * RuntimePoseGraph.conditionViewBuilt.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.client.animation.GunStateViewer;
import com.selrinia.gwo.content.GunDefinition;

import java.util.Map;

import net.minecraft.world.item.ItemStack;

public interface PoseConditionStateView {
    Map<String, String> gunStates();
    String fireModeState();

    static PoseConditionStateView from(ItemStack stack, GunDefinition gun) {
        RuntimePoseGraph.conditionViewBuilt();
        // A null or empty stack, or a missing gun, gives an empty state map and an empty fire-mode
        // label without querying the viewer.
        if (stack == null || stack.isEmpty() || gun == null) return PoseConditionStateView.of(Map.of(), "");
        Map<String, String> states = Map.copyOf(GunStateViewer.view(stack, gun).asMap());
        // The switch expression has no default, so it must list every constant of the prediction's
        // mode type to compile.
        String fire = switch (ClientFireModePrediction.mode(stack)) {
            case SEMI -> "firemode_semi_static";
            case BURST -> "firemode_burst_static";
            case AUTO -> "firemode_auto_static";
            case CHARGE -> "firemode_charge_static";
        };
        return of(states, fire);
    }

    static PoseConditionStateView of(Map<String, String> states, String fireMode) {
        RuntimePoseGraph.conditionViewBuilt();
        Map<String, String> safe = states == null ? Map.of() : Map.copyOf(states);
        String fire = fireMode == null ? "" : fireMode;
        return new PoseConditionStateView() {
            @Override public Map<String, String> gunStates() { return safe; }
            @Override public String fireModeState() { return fire; }
        };
    }
}
