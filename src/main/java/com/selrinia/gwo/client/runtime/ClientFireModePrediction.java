/*
 * Predicts a gun's fire mode on the client, keyed by identity id, until reconcile is called.
 * predict records a target mode with its request id and ignores older ids. mode and current return
 * the prediction if there is one, otherwise the stack's stored mode, or SEMI when nothing is
 * known. reconcile removes the entry when the id is at least the latest one and reports whether it
 * did. Every map access is synchronized on the map.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.item.FireMode;
import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class ClientFireModePrediction {
    private static final Map<String, Prediction> PREDICTIONS = new HashMap<>();

    private ClientFireModePrediction() {
    }

    public static FireMode mode(ItemStack stack) {
        // An empty or null stack reports SEMI.
        return stack == null || stack.isEmpty() ? FireMode.SEMI
                : current(GunData.identityId(stack), GunData.mode(stack));
    }

    public static void predict(ItemStack stack, FireMode target, long requestId) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        predict(GunData.identityId(stack), target, requestId);
    }

    static void predict(String identityId, FireMode target, long requestId) {
        if (identityId == null || identityId.isBlank() || target == null || requestId <= 0L) {
            return;
        }
        synchronized (PREDICTIONS) {
            Prediction previous = PREDICTIONS.get(identityId);
            // An equal id replaces the entry but an older one does not: predict(A, 5) then
            // predict(B, 3) keeps A.
            if (previous == null || requestId >= previous.latestRequestId()) {
                PREDICTIONS.put(identityId, new Prediction(target, requestId));
            }
        }
    }

    static FireMode current(String identityId, FireMode observed) {
        FireMode fallback = observed == null ? FireMode.SEMI : observed;
        if (identityId == null || identityId.isBlank()) {
            return fallback;
        }
        synchronized (PREDICTIONS) {
            Prediction prediction = PREDICTIONS.get(identityId);
            return prediction == null ? fallback : prediction.mode();
        }
    }

    public static boolean reconcile(String identityId, long requestId) {
        if (identityId == null || identityId.isBlank() || requestId <= 0L) {
            return false;
        }
        synchronized (PREDICTIONS) {
            Prediction prediction = PREDICTIONS.get(identityId);
            // With latest 5, reconcile(4) returns false and keeps the entry; reconcile(5) removes
            // it and returns true.
            if (prediction == null || requestId < prediction.latestRequestId()) {
                return false;
            }
            PREDICTIONS.remove(identityId);
            return true;
        }
    }

    public static void clear() {
        synchronized (PREDICTIONS) {
            PREDICTIONS.clear();
        }
    }

    static boolean hasPrediction(String identityId) {
        synchronized (PREDICTIONS) {
            return PREDICTIONS.containsKey(identityId);
        }
    }

    private record Prediction(FireMode mode, long latestRequestId) {
    }
}
