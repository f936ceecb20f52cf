/*
 * Gates effect draws per frame and keeps statistics on them. allow() first culls a request by
 * visibility and squared distance, then charges it against a per-kind total and a per-priority
 * lane that reset whenever the frame index changes. All state is static, so every caller in a
 * frame shares the same quota. Separate counters gather requested, drawn, dropped and culled
 * totals. roll() moves these into the LAST_ arrays, and debugLine() reports them. priority() picks
 * the lane that allow() then charges.
 */
package com.selrinia.gwo.client.render.fx;

import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;

import java.util.Arrays;
import java.util.Locale;

/**
 * Покадровый бюджет эффектов по видам и приоритетам, со статистикой за последнее окно в одну секунду.
 */
public final class FxBudget {
    private static final long WINDOW_NANOS = 1_000_000_000L;
    private static final double NEAR_DISTANCE = 32.0;
    private static final int KIND_COUNT = Kind.values().length;
    private static final int PRIORITY_COUNT = Priority.values().length;

    /**
     * These per-frame usage counts are cleared when the frame index changes. FRAME_LANES is
     * indexed as [kind ordinal][priority ordinal].
     */
    private static final int[] FRAME_TOTAL = new int[KIND_COUNT];
    private static final int[][] FRAME_LANES = new int[KIND_COUNT][PRIORITY_COUNT];
    /**
     * These counters cover the current statistics window and are indexed by kind ordinal. roll()
     * copies them into the LAST_ arrays and zeroes them.
     */
    private static final int[] REQUESTED = new int[KIND_COUNT];
    private static final int[] DRAWN = new int[KIND_COUNT];
    private static final int[] DROPPED = new int[KIND_COUNT];
    private static final int[] CULLED = new int[KIND_COUNT];
    private static final int[] LAST_REQUESTED = new int[KIND_COUNT];
    private static final int[] LAST_DRAWN = new int[KIND_COUNT];
    private static final int[] LAST_DROPPED = new int[KIND_COUNT];
    private static final int[] LAST_CULLED = new int[KIND_COUNT];

    /**
     * Long.MIN_VALUE means no frame has begun yet, so allow() starts one lazily.
     */
    private static long activeFrame = Long.MIN_VALUE;
    private static long windowStartedNanos = System.nanoTime();

    private FxBudget() {
    }

    public static void beginFrame() {
        beginFrame(RuntimeBonePoseCache.frameIndex());
    }

    static void beginFrame(long frame) {
        // A repeated call within the same frame keeps the counts, so several effect paths can each
        // call this without resetting quota already used.
        if (activeFrame == frame) return;
        activeFrame = frame;

        Arrays.fill(FRAME_TOTAL, 0);
        for (int[] lanes : FRAME_LANES) Arrays.fill(lanes, 0);
    }

    public static boolean allow(Kind kind, Priority priority, double distanceSquared, boolean visible) {
        if (kind == null) return false;
        if (activeFrame == Long.MIN_VALUE) beginFrame();

        // A null priority is charged to the far lane, which has the smallest lane limit for every
        // kind.
        Priority safePriority = priority == null ? Priority.FAR_THIRD_PERSON : priority;
        int kindIndex = kind.ordinal();
        int priorityIndex = safePriority.ordinal();

        // Every non-null request counts as requested, even one later culled or dropped. Within a
        // window, requested therefore equals drawn plus dropped plus culled.
        REQUESTED[kindIndex]++;
        if (!visible || distanceCulled(kind, safePriority, distanceSquared)) {
            CULLED[kindIndex]++;
            return false;
        }

        Limits limits = kind.limits;
        // Both the kind total and the lane must have room. For example, MUZZLE with 6 far effects
        // already allowed rejects a seventh far one, even though its total is only 6 of 24.
        if (FRAME_TOTAL[kindIndex] >= limits.total()
                || FRAME_LANES[kindIndex][priorityIndex] >= limits.lane(safePriority)) {
            DROPPED[kindIndex]++;
            return false;
        }

        FRAME_TOTAL[kindIndex]++;
        FRAME_LANES[kindIndex][priorityIndex]++;
        DRAWN[kindIndex]++;
        return true;
    }

    /**
     * A squared distance above 32² = 1024, or one that is NaN, infinite or negative, counts as
     * far. For example, 900 is near and 1100 is far.
     */
    public static Priority priority(boolean localFirstPerson, double distanceSquared) {
        if (localFirstPerson) return Priority.LOCAL_FIRST_PERSON;
        if (!Double.isFinite(distanceSquared)
                || distanceSquared < 0.0
                || distanceSquared > NEAR_DISTANCE * NEAR_DISTANCE) {
            return Priority.FAR_THIRD_PERSON;
        }
        return Priority.NEAR_THIRD_PERSON;
    }

    /**
     * Resets the frame quotas, the live and last statistics, and restarts the window from now.
     */
    public static void clear() {
        activeFrame = Long.MIN_VALUE;
        windowStartedNanos = System.nanoTime();
        Arrays.fill(FRAME_TOTAL, 0);
        for (int[] lanes : FRAME_LANES) Arrays.fill(lanes, 0);
        Arrays.fill(REQUESTED, 0);
        Arrays.fill(DRAWN, 0);
        Arrays.fill(DROPPED, 0);
        Arrays.fill(CULLED, 0);
        Arrays.fill(LAST_REQUESTED, 0);
        Arrays.fill(LAST_DRAWN, 0);
        Arrays.fill(LAST_DROPPED, 0);
        Arrays.fill(LAST_CULLED, 0);
    }

    public static String debugLine() {
        // The window only advances here, so the reported counts cover the span between the two
        // most recent rolls, at least one second long.
        roll(System.nanoTime());

        int requested = sum(LAST_REQUESTED);
        // An empty string means no effect was requested in the last window.
        if (requested == 0) return "";

        return String.format(
                Locale.ROOT,
                "render.fx_budget: request=%d draw=%d drop=%d cull=%d %s",
                requested,
                sum(LAST_DRAWN),
                sum(LAST_DROPPED),
                sum(LAST_CULLED),
                detailLine()
        );
    }

    /**
     * Returns the count allowed so far in the current frame, read from the frame total rather than
     * the window counter.
     */
    static int frameDrawn(Kind kind) {
        return kind == null ? 0 : FRAME_TOTAL[kind.ordinal()];
    }

    private static boolean distanceCulled(Kind kind, Priority priority, double distanceSquared) {
        // The local first-person lane is never distance-culled, whatever distance is passed.
        if (priority == Priority.LOCAL_FIRST_PERSON) return false;

        // For every other priority, a NaN, infinite or negative distance culls the request.
        if (!Double.isFinite(distanceSquared) || distanceSquared < 0.0) return true;

        double maxDistance = kind.limits.maxDistance();
        // Squared values are compared, so no square root is taken. For example, TRACER's 256
        // becomes 65536.
        return distanceSquared > maxDistance * maxDistance;
    }

    private static void roll(long nowNanos) {
        // Subtracting nanoTime values keeps the comparison correct even if the counter wraps.
        if (nowNanos - windowStartedNanos < WINDOW_NANOS) return;

        System.arraycopy(REQUESTED, 0, LAST_REQUESTED, 0, KIND_COUNT);
        System.arraycopy(DRAWN, 0, LAST_DRAWN, 0, KIND_COUNT);
        System.arraycopy(DROPPED, 0, LAST_DROPPED, 0, KIND_COUNT);
        System.arraycopy(CULLED, 0, LAST_CULLED, 0, KIND_COUNT);

        Arrays.fill(REQUESTED, 0);
        Arrays.fill(DRAWN, 0);
        Arrays.fill(DROPPED, 0);
        Arrays.fill(CULLED, 0);
        windowStartedNanos = nowNanos;
    }

    private static String detailLine() {
        StringBuilder result = new StringBuilder(96);
        for (Kind kind : Kind.values()) {
            int index = kind.ordinal();
            if (LAST_REQUESTED[index] == 0) continue;

            if (!result.isEmpty()) result.append(' ');
            result.append(kind.name().toLowerCase(Locale.ROOT))
                    .append('=').append(LAST_DRAWN[index]).append('/').append(LAST_REQUESTED[index]);

            // Each kind appears as name=drawn/requested, with (-n) added for dropped plus culled.
            // For example, 40 drawn, 6 dropped and 4 culled out of 50 requested gives
            // tracer=40/50(-10).
            int rejected = LAST_DROPPED[index] + LAST_CULLED[index];
            if (rejected > 0) result.append("(-").append(rejected).append(')');
        }
        return result.toString();
    }

    private static int sum(int[] values) {
        int result = 0;
        for (int value : values) result += value;
        return result;
    }

    /**
     * total caps a kind per frame across all lanes, and local, near and far cap each lane.
     * maxDistance is the cull radius as a plain, unsquared distance.
     */
    private record Limits(int total, int local, int near, int far, double maxDistance) {
        private int lane(Priority priority) {
            return switch (priority) {
                case LOCAL_FIRST_PERSON -> local;
                case NEAR_THIRD_PERSON -> near;
                case FAR_THIRD_PERSON -> far;
            };
        }
    }

    public enum Kind {
        /**
         * The lane limits add up to more than the total (MUZZLE has 12+16+6 = 34 against 24), so
         * the total can bind before every lane fills.
         */
        MUZZLE(new Limits(24, 12, 16, 6, 128.0)),
        SMOKE(new Limits(12, 8, 8, 3, 96.0)),
        TRACER(new Limits(128, 48, 80, 40, 256.0)),
        SHELL(new Limits(32, 24, 16, 8, 96.0));

        private final Limits limits;

        Kind(Limits limits) {
            this.limits = limits;
        }
    }

    public enum Priority {
        LOCAL_FIRST_PERSON,
        NEAR_THIRD_PERSON,
        FAR_THIRD_PERSON
    }
}
