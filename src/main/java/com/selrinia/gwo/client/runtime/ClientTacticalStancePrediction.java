/*
 * Tracks locally predicted tactical stance values keyed by item identity, each tagged with the
 * request id that produced it. predict records a value, enabled reads it in place of the stack's
 * stored flag, and reconcile drops it once that request or a later one is confirmed.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * 客户端对战术姿态开关的乐观预测；收到覆盖该请求号的确认后清除待定状态。
 */
public final class ClientTacticalStancePrediction {
    private static final Map<String, Prediction> PREDICTIONS = new HashMap<>();

    private ClientTacticalStancePrediction() {
    }

    public static boolean enabled(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String identityId = GunData.identityId(stack);
        synchronized (PREDICTIONS) {
            Prediction prediction = PREDICTIONS.get(identityId);
            // With no pending prediction, the stack's own stored flag is used.
            return prediction == null ? GunData.tacticalStanceEnabled(stack) : prediction.enabled();
        }
    }

    public static void predict(ItemStack stack, boolean enabled, long requestId) {
        // Request ids of 0 or below are ignored, and so are stacks whose identity is blank.
        if (stack == null || stack.isEmpty() || requestId <= 0L) return;
        String identityId = GunData.identityId(stack);
        if (identityId == null || identityId.isBlank()) return;
        synchronized (PREDICTIONS) {
            Prediction previous = PREDICTIONS.get(identityId);
            // 较旧的请求不能覆盖较新的预测。
            if (previous == null || requestId >= previous.requestId()) {
                PREDICTIONS.put(identityId, new Prediction(enabled, requestId));
            }
        }
    }

    public static void reconcile(String identityId, long requestId) {
        if (identityId == null || identityId.isBlank() || requestId <= 0L) return;
        synchronized (PREDICTIONS) {
            Prediction prediction = PREDICTIONS.get(identityId);
            // 只回收请求号覆盖范围以内的待定值，不清除后续的预测。
            if (prediction != null && requestId >= prediction.requestId()) {
                PREDICTIONS.remove(identityId);
            }
        }
    }

    public static void clear() {
        synchronized (PREDICTIONS) {
            PREDICTIONS.clear();
        }
    }

    private record Prediction(boolean enabled, long requestId) {
    }
}
