/*
 * Records a bullet's path as nodes spaced every 1.5 distance units, each stamped with an
 * interpolated time and its cumulative distance. A trail can then be sampled at an earlier time
 * and faded by age. append resamples each movement into nodes and moves the head to the latest
 * point. sample interpolates across the nodes and the head, prune and expired act on the 24-unit
 * lifetime, and alpha and width give opacity and thickness by age.
 */
package com.selrinia.gwo.client.render.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** One bullet's retained world-space trail. */
final class SmokeRibbonTrail {
    /**
     * Only the newest 80 nodes are kept; the oldest is removed before each add at the cap.
     */
    static final int MAX_NODES = 80;
    static final double LIFETIME = 24.0;
    static final double SPACING = 1.5;

    record Node(Vec3 position, double born, double distance) {}

    final List<Node> nodes = new ArrayList<>(MAX_NODES);
    private Vec3 previous;
    private double previousTime;
    /**
     * Distance still to cover before the next node, carried over between appends.
     */
    private double remaining = SPACING;
    private double distance;
    private Node head;

    SmokeRibbonTrail(Vec3 origin, double time) {
        previous = origin;
        previousTime = time;
        // The origin is both the first node and the head, at distance 0.
        head = new Node(origin, time, 0);
        nodes.add(head);
    }

    void append(Vec3 point, double time) {
        // Times that do not move forward, and moves shorter than 1e-8, are ignored without
        // updating the previous point.
        if (time <= previousTime) return;
        double length = previous.distanceTo(point);
        if (length < 1.0e-8) return;
        double cursor = remaining;
        int work = 0;
        // Places a node at every SPACING along the segment. With remaining 1.5 and a segment of
        // length 4, nodes fall at 1.5 and 3.0, the cursor ends at 4.5, and remaining becomes 0.5.
        // The work counter caps this at 80 nodes per append.
        while (cursor <= length && work++ < MAX_NODES) {
            double t = cursor / length;
            if (nodes.size() == MAX_NODES) nodes.removeFirst();
            nodes.add(new Node(previous.lerp(point, t),
                    previousTime + (time - previousTime) * t,
                    distance + cursor));
            cursor += SPACING;
        }
        // If the loop stopped on the work cap rather than passing the end, spacing restarts at a
        // full 1.5.
        remaining = cursor > length ? cursor - length : SPACING;
        distance += length;
        previous = point;
        previousTime = time;
        // The head moves to the newest point even when no node was added.
        head = new Node(point, time, distance);
    }

    /**
     * A time at or before the first node returns that node's position. Otherwise it walks the
     * nodes and then the head, interpolating linearly by birth time, and a time after the head
     * returns the head.
     */
    Vec3 sample(double time) {
        Node left = nodes.isEmpty() ? head : nodes.getFirst();
        if (time <= left.born()) return left.position();
        for (int i = 1; i <= nodes.size(); i++) {
            Node right = i < nodes.size() ? nodes.get(i) : head;
            if (time <= right.born()) {
                // The 1e-9 floor avoids dividing by zero when two neighbours share a birth time.
                double t = (time - left.born()) / Math.max(1.0e-9, right.born() - left.born());
                return left.position().lerp(right.position(), t);
            }
            left = right;
        }
        return head.position();
    }

    void prune(double now) {
        // The head is not in this removal, so sample still works after every node has expired.
        nodes.removeIf(n -> now - n.born() > LIFETIME);
    }

    Node head() {
        return head;
    }

    boolean expired(double now) {
        // Measured from the head's time, which means from the last accepted append.
        return now - head.born() > LIFETIME;
    }

    /**
     * Opacity is zero outside ages 0 to 24. It ramps linearly up to the 0.62 peak over the first
     * 0.6, and then falls along a smoothstep curve; at age 14 late is 0.5, easeOut is 0.5 and
     * alpha is 0.31.
     */
    static float alpha(double age) {
        if (age <= 0 || age >= LIFETIME) return 0;
        // Fade starts at age 4 and reaches zero at LIFETIME.
        double late = Math.max(0, (age - 4.0) / 20.0);
        double easeOut = 1.0 - late * late * (3.0 - 2.0 * late);
        return (float) (0.62 * Math.min(1.0, age / 0.6) * easeOut);
    }

    static float width(double age) {
        // Width grows linearly from 0.06 to 0.18 over the lifetime and is clamped at both ends;
        // age 12 gives 0.12.
        double t = Math.max(0, Math.min(1, age / LIFETIME));
        return (float) (0.06 + 0.12 * t);
    }
}
