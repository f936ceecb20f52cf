/*
 * Holds one global switch for timing named code sections, plus the debug text built from those
 * timings. A caller opens a Section, usually in try-with-resources, and closing it records the
 * elapsed nanoseconds into a Metric for that name. Each Metric gathers samples over one-second
 * windows and publishes a window's stats only when it rolls over. lines() rolls every metric and
 * formats it, then adds lines from the other debug sources. Depending on client config, it returns
 * those lines raw or passed through RuntimeDebugChineseSummary.
 */
package com.selrinia.gwo.client.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Lightweight optional debug profiling display; disabled by default. */
public final class RuntimeDebugProfiler {
    public static final RuntimeDebugProfiler INSTANCE = new RuntimeDebugProfiler();
    private static final long WINDOW_NANOS = 1_000_000_000L;

    /**
     * Insertion order keeps metric lines in the order their names were first recorded.
     */
    private final Map<String, Metric> metrics = new LinkedHashMap<>();
    private boolean enabled;

    private RuntimeDebugProfiler() {
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Metrics and shared stats are cleared on both enable and disable, so re-enabling starts with
     * empty history.
     */
    public void toggle() {
        enabled = !enabled;
        metrics.clear();
        RuntimeDebugStats.INSTANCE.clear();
    }

    /**
     * When disabled or unnamed, callers get the shared NOOP, so they can always close the result
     * without checks.
     */
    public Section section(String name) {
        if (!enabled || name == null || name.isBlank()) {
            return Section.NOOP;
        }
        return new Section(this, name, System.nanoTime());
    }

    public Section section(String prefix, Enum<?> value) {
        if (!enabled || value == null) {
            return Section.NOOP;
        }
        // The enum name is lowercased, so a prefix "frame." with a constant BONES gives
        // "frame.bones".
        return section(prefix + value.name().toLowerCase(java.util.Locale.ROOT));
    }

    private void record(String name, long nanos) {
        metrics.computeIfAbsent(name, ignored -> new Metric()).record(nanos);
    }

    public List<String> lines(RuntimeGunClient runtime) {
        if (!enabled) {
            return List.of();
        }
        // One timestamp is shared, so all metrics roll against the same instant.
        long now = System.nanoTime();
        List<String> lines = new ArrayList<>();
        lines.add("Guns Workshop Origins Debug");
        lines.add("game.fps: " + net.minecraft.client.Minecraft.getInstance().getFps());
        metrics.forEach((name, metric) -> {
            // Rolling here also closes idle windows. A window with no samples publishes avg 0,
            // count 0, and a decayed peak.
            metric.roll(now);
            lines.add(String.format(java.util.Locale.ROOT, "%s: %.3f ms avg, %.3f ms max, %.3f ms peak, %d/s hist=%s",
                    name, metric.averageMillis(), metric.maxMillis(), metric.peakMillis(), metric.count(), metric));
        });
        lines.addAll(RuntimeDebugStats.INSTANCE.debugLines());
        lines.addAll(com.selrinia.gwo.client.render.warmup.GwoRenderWarmup.debugLines());
        // Pose state lines need a player, so they are skipped when no player exists.
        if (net.minecraft.client.Minecraft.getInstance().player != null) {
            lines.addAll(com.selrinia.gwo.client.thirdperson.ThirdPersonGunPoseStates.debugLines(
                    net.minecraft.client.Minecraft.getInstance().player.getMainHandItem()));
        }
        if (runtime != null) {
            lines.addAll(runtime.tasks().debugLines());
            lines.addAll(runtime.animations().debugLines());
            lines.addAll(runtime.lastModuleDebugLines());
            lines.addAll(runtime.lastPoseSnapshot().debugLines());
        }
        return com.selrinia.gwo.config.GwoClientConfig.DEBUG_SUMMARY_LANGUAGE.get()
                == com.selrinia.gwo.config.GwoClientConfig.DebugSummaryLanguage.RAW
                ? lines
                : RuntimeDebugChineseSummary.summarize(
                        lines,
                        com.selrinia.gwo.config.GwoClientConfig.DEBUG_SHOW_RAW_LINES.get());
    }

    public static final class Section implements AutoCloseable {
        /**
         * With a null profiler, close() returns at once and records nothing.
         */
        private static final Section NOOP = new Section(null, "", 0L);
        private final RuntimeDebugProfiler profiler;
        private final String name;
        private final long startedNanos;
        /**
         * Makes close idempotent, so a second close cannot record the duration twice.
         */
        private boolean closed;

        private Section(RuntimeDebugProfiler profiler, String name, long startedNanos) {
            this.profiler = profiler;
            this.name = name;
            this.startedNanos = startedNanos;
        }

        @Override
        public void close() {
            if (closed || profiler == null) {
                return;
            }
            closed = true;
            profiler.record(name, System.nanoTime() - startedNanos);
        }
    }

    private static final class Metric {
        /**
         * The first window starts when the metric is created, which is its first recorded sample.
         */
        private long windowStartedNanos = System.nanoTime();
        private long totalNanos;
        private long maxNanos;
        private int count;
        private double lastAverageMillis;
        private double lastMaxMillis;
        private double peakMillis;
        private int lastCount;
        private final double[] maxHistory = new double[12];
        private int historyCursor;

        private void record(long nanos) {
            long now = System.nanoTime();
            // Rolls before adding, so a sample arriving after the window ends counts toward the
            // new window, not the finished one.
            roll(now);
            totalNanos += Math.max(0L, nanos);
            maxNanos = Math.max(maxNanos, nanos);
            count++;
        }

        private void roll(long now) {
            if (now - windowStartedNanos < WINDOW_NANOS) {
                return;
            }
            // Example: 6,000,000 ns total over 4 samples gives 1.5 ms.
            lastAverageMillis = count == 0 ? 0.0D : (totalNanos / 1_000_000.0D) / count;
            lastMaxMillis = maxNanos / 1_000_000.0D;
            // The peak decays by 8% per window unless a new max exceeds it: 5.0 ms followed by an
            // idle window gives 4.6 ms.
            peakMillis = Math.max(peakMillis * 0.92D, lastMaxMillis);
            lastCount = count;
            // A ring of 12 slots in which the cursor always points at the next slot to overwrite.
            maxHistory[historyCursor++ % maxHistory.length] = lastMaxMillis;
            totalNanos = 0L;
            maxNanos = 0L;
            count = 0;
            windowStartedNanos = now;
        }

        private double averageMillis() {
            return lastAverageMillis;
        }

        private double maxMillis() {
            return lastMaxMillis;
        }

        private double peakMillis() {
            return peakMillis;
        }

        private int count() {
            return lastCount;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < maxHistory.length; i++) {
                // Starting at the cursor reads the oldest slot first, so the string runs oldest to
                // newest.
                double value = maxHistory[(historyCursor + i) % maxHistory.length];
                builder.append(historyChar(value));
            }
            return builder.toString();
        }

        private static char historyChar(double millis) {
            // Unfilled or zero slots show '_'. For example, 1.5 ms maps to '+' and 4 ms or more to
            // '#'.
            if (millis <= 0.0D) return '_';
            if (millis < 0.1D) return '.';
            if (millis < 0.5D) return '-';
            if (millis < 1.0D) return '=';
            if (millis < 2.0D) return '+';
            if (millis < 4.0D) return '*';
            return '#';
        }
    }
}
