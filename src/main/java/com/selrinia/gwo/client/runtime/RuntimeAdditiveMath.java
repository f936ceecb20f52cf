package com.selrinia.gwo.client.runtime;

final class RuntimeAdditiveMath {
    private RuntimeAdditiveMath() {
    }

    // Adds the overlay's offset from the reference pose, scaled by weight.
    static float component(float current, float reference, float overlay, float weight) {
        // With current 1, reference 2, overlay 5 and weight 0.5, the result is 2.5.
        return current + (overlay - reference) * weight;
    }
}
