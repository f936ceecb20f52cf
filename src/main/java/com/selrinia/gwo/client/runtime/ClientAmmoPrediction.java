/*
 * Keeps predicted ammo counts on the client, keyed by gun identity id, so shots lower the ammo
 * count before any reconcile arrives. consume takes the prediction, or the stack's stored ammo if
 * there is none, as its base, decrements it and writes the result back to the stack. reapply
 * copies the prediction onto a stack whose stored value differs, and reconcile removes it for a
 * request id at least as new as the latest consumed one. Every map access is synchronized on the
 * map.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.item.GunData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public final class ClientAmmoPrediction {
    private static final Map<String, Prediction> PREDICTIONS = new HashMap<>();

    private ClientAmmoPrediction() {
    }

    public static int ammo(ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0
                : current(GunData.identityId(stack), GunData.ammo(stack));
    }

    /**
     * Returns the ammo before the shot. With 5 stored and no prediction, the prediction becomes 4,
     * the stack is set to 4 and 5 is returned; at 0 the stack is left alone.
     */
    public static int consume(ItemStack stack, long requestId) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        String identityId = GunData.identityId(stack);
        int before = consume(identityId, GunData.ammo(stack), requestId);
        if (before > 0) {
            GunData.setAmmo(stack, before - 1);
        }
        return before;
    }

    public static void reapply(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        String identityId = GunData.identityId(stack);
        int predicted = current(identityId, GunData.ammo(stack));
        if (predicted != GunData.ammo(stack)) {
            GunData.setAmmo(stack, predicted);
        }
    }

    public static void reconcile(String identityId, long requestId) {
        if (identityId == null || identityId.isBlank() || requestId <= 0L) {
            return;
        }
        synchronized (PREDICTIONS) {
            Prediction prediction = PREDICTIONS.get(identityId);
            // After shots 7 and 8 are predicted, reconcile(7) keeps the entry and reconcile(8)
            // removes it.
            if (prediction != null && requestId >= prediction.latestRequestId()) {
                PREDICTIONS.remove(identityId);
            }
        }
    }

    public static void clear() {
        synchronized (PREDICTIONS) {
            PREDICTIONS.clear();
        }
    }

    static int current(String identityId, int observedAmmo) {
        // Negative stored ammo is read as 0.
        int safeObserved = Math.max(0, observedAmmo);
        if (identityId == null || identityId.isBlank()) {
            return safeObserved;
        }
        synchronized (PREDICTIONS) {
            Prediction prediction = PREDICTIONS.get(identityId);
            return prediction == null ? safeObserved : prediction.ammo();
        }
    }

    static int consume(String identityId, int observedAmmo, long requestId) {
        int safeObserved = Math.max(0, observedAmmo);
        if (identityId == null || identityId.isBlank() || requestId <= 0L) {
            return safeObserved;
        }
        synchronized (PREDICTIONS) {
            Prediction previous = PREDICTIONS.get(identityId);
            // Once a prediction exists it replaces the stack's value as the base, so repeated
            // consumes chain 3, 2, 1.
            int before = previous == null ? safeObserved : previous.ammo();
            // At zero nothing is recorded, so an empty gun leaves the map unchanged.
            if (before <= 0) {
                return 0;
            }
            PREDICTIONS.put(identityId, new Prediction(
                    before - 1,
                    Math.max(requestId, previous == null ? 0L : previous.latestRequestId())));
            return before;
        }
    }

    static boolean hasPrediction(String identityId) {
        synchronized (PREDICTIONS) {
            return PREDICTIONS.containsKey(identityId);
        }
    }

    private record Prediction(int ammo, long latestRequestId) {
    }
}
