/*
 * Turns the raw "key: value" debug lines into a fixed-order list of labelled summary rows. Each
 * row looks up the first line that starts with a key prefix. Some rows reshape that line with a
 * regex. A line that fails its pattern shows its trimmed remainder instead, and a missing key
 * shows a default text. The original lines can be appended after a separator.
 */
package com.selrinia.gwo.client.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds compact user-facing summary lines from raw runtime debug records. */
public final class RuntimeDebugChineseSummary {
    /**
     * Groups are done, total, failed and pending, and the output puts pending before failed:
     * "warmup.tasks: 3/5 failed=1 pending=2" becomes "3/5，等待 2，失败 1".
     */
    private static final Pattern WARMUP_TASKS = Pattern.compile("warmup\\.tasks: (\\d+)/(\\d+) failed=(\\d+) pending=(\\d+)");
    /**
     * Group 1 is the name between "anim." and the colon, group 2 is the state token and group 3 is
     * the percentage; the t= value is matched but dropped, so "anim.main: fire t=0.2 p=40.0%"
     * yields "main=fire 40.0%".
     */
    private static final Pattern ANIMATION = Pattern.compile("anim\\.([^:]+): ([^ ]+) t=[^ ]+ p=([0-9.]+)%");
    private static final Pattern POSE_LAYERS = Pattern.compile("pose\\.layers: (\\d+)");
    private static final Pattern MODULES = Pattern.compile("module\\.graph: (\\d+) installed");
    private static final Pattern BONE_SAMPLES = Pattern.compile("sample\\.bones: (\\d+) avg=([0-9.]+) ms");
    /**
     * Matches lines in the shape RuntimeDebugProfiler.lines writes for each metric; only avg and
     * max are captured, and the trailing ".*" lets peak, rate and history vary freely.
     */
    private static final Pattern PROFILER_TIMING = Pattern.compile("[^:]+: ([0-9.]+) ms avg, ([0-9.]+) ms max,.*");

    private RuntimeDebugChineseSummary() {
    }

    /**
     * Delegates with raw lines appended, so callers that pass no flag still see the original data.
     */
    public static List<String> summarize(List<String> rawLines) {
        return summarize(rawLines, true);
    }

    public static List<String> summarize(List<String> rawLines, boolean showRawLines) {
        // A null input is treated as empty, so every row falls back to its default text instead of
        // failing.
        List<String> raw = rawLines == null ? List.of() : rawLines;
        List<String> summary = new ArrayList<>();
        summary.add("Guns Workshop Origins 调试摘要");
        // For each key only the first matching line counts; later duplicates are ignored.
        summary.add("游戏帧率：" + value(raw, "game.fps: ", "未记录") + " FPS");
        summary.add("当前预热：" + value(raw, "warmup.gun: ", "无"));
        summary.add("预热状态：" + warmupStatus(value(raw, "warmup: ", "idle")));
        summary.add("预热任务：" + warmupTasks(raw));
        summary.add("当前任务：" + value(raw, "task: ", "无"));
        summary.add("动画状态：" + animationSummary(raw));
        // Unlike the other counts, a missing layer line reports "0" rather than a not-recorded
        // text.
        summary.add("姿态图：基础 " + value(raw, "pose.base: ", "未知") + "，层数 " + poseLayers(raw));
        summary.add("模块数量：" + moduleCount(raw));
        summary.add("骨骼采样：" + boneSamples(raw));
        addUpdateTiming(summary, raw);
        addPrefixed(summary, raw, "render.gpu:", "GPU 渲染");
        addPrefixed(summary, raw, "render.draw_sources:", "Draw 来源");
        addPrefixed(summary, raw, "render.draw_details:", "Draw 明细");
        addPrefixed(summary, raw, "render.modules:", "模块渲染");
        addPrefixed(summary, raw, "render.graph:", "渲染图");
        addPrefixed(summary, raw, "render.status:", "骨骼状态");
        addPrefixed(summary, raw, "render.rebuild:", "渲染重建");
        addPrefixed(summary, raw, "render.binds:", "渲染绑定");
        addPrefixed(summary, raw, "render.fx:", "FX 任务");
        addBatching(summary, raw);
        // The empty fallback means an absent key and a blank value are both skipped.
        String failed = value(raw, "warmup.failed.detail: ", "");
        if (!failed.isBlank()) {
            summary.add("失败详情：" + failed);
        }
        if (showRawLines) {
            summary.add("--- 原始数据 ---");
            summary.addAll(raw);
        }
        // The returned list is unmodifiable, so callers cannot append to the summary.
        return List.copyOf(summary);
    }

    /**
     * The prefix carries no trailing space, so trim() strips the space after the colon; nothing is
     * added when no line has the prefix.
     */
    private static void addPrefixed(List<String> summary, List<String> raw, String prefix, String title) {
        String line = firstStartsWith(raw, prefix);
        if (line != null) {
            summary.add(title + "：" + line.substring(prefix.length()).trim());
        }
    }

    private static void addUpdateTiming(List<String> summary, List<String> raw) {
        String animation = timing(raw, "frame.animation:");
        String bones = timing(raw, "frame.bones:");
        // A row is added when at least one timing exists, and a missing side shows the placeholder
        // text.
        if (animation != null || bones != null) {
            summary.add("更新耗时：animation " + (animation == null ? "未记录" : animation)
                    + "；bones " + (bones == null ? "未记录" : bones));
        }
    }

    /**
     * Returns null when absent so the caller can tell missing from present; "frame.bones: 0.120 ms
     * avg, 0.400 ms max, …" becomes "avg=0.120 ms max=0.400 ms".
     */
    private static String timing(List<String> raw, String prefix) {
        String line = firstStartsWith(raw, prefix);
        if (line == null) {
            return null;
        }
        Matcher matcher = PROFILER_TIMING.matcher(line);
        return matcher.matches()
                ? String.format(Locale.ROOT, "avg=%s ms max=%s ms", matcher.group(1), matcher.group(2))
                : line.substring(prefix.length()).trim();
    }

    private static void addBatching(List<String> summary, List<String> raw) {
        String batch = value(raw, "render.batch: ", "");
        String rejected = value(raw, "render.batch_reject: ", "");
        // The batch row appears if either key is present, and the rejection suffix is added only
        // when a rejection value exists.
        if (!batch.isBlank() || !rejected.isBlank()) {
            summary.add("批处理：" + (batch.isBlank() ? "未记录" : batch)
                    + (rejected.isBlank() ? "" : "；拒绝原因 " + rejected));
        }
    }

    private static String warmupStatus(String status) {
        // The three known states get fixed labels, and any other status is shown verbatim.
        return switch (status) {
            case "idle" -> "未运行";
            case "running" -> "进行中";
            case "complete" -> "完成";
            default -> status;
        };
    }

    private static String warmupTasks(List<String> raw) {
        String line = firstStartsWith(raw, "warmup.tasks:");
        if (line == null) {
            return "未记录";
        }
        Matcher matcher = WARMUP_TASKS.matcher(line);
        if (!matcher.matches()) {
            return line.substring("warmup.tasks:".length()).trim();
        }
        return String.format(Locale.ROOT, "%s/%s，等待 %s，失败 %s",
                matcher.group(1), matcher.group(2), matcher.group(4), matcher.group(3));
    }

    private static String animationSummary(List<String> raw) {
        List<String> animations = new ArrayList<>();
        // Unlike the other rows, this collects every matching line in input order, not just the
        // first.
        for (String line : raw) {
            Matcher matcher = ANIMATION.matcher(line);
            if (matcher.matches()) {
                animations.add(String.format(Locale.ROOT, "%s=%s %s%%", matcher.group(1), matcher.group(2), matcher.group(3)));
            }
        }
        return animations.isEmpty() ? "无" : String.join(", ", animations);
    }

    private static String poseLayers(List<String> raw) {
        String line = firstStartsWith(raw, "pose.layers:");
        if (line == null) {
            return "0";
        }
        Matcher matcher = POSE_LAYERS.matcher(line);
        return matcher.matches() ? matcher.group(1) : line.substring("pose.layers:".length()).trim();
    }

    private static String moduleCount(List<String> raw) {
        String line = firstStartsWith(raw, "module.graph:");
        if (line == null) {
            return "未记录";
        }
        // The literal "none" form is checked before the regex and reported as a count of 0.
        if (line.equals("module.graph: none")) {
            return "0";
        }
        Matcher matcher = MODULES.matcher(line);
        return matcher.matches() ? matcher.group(1) : line.substring("module.graph:".length()).trim();
    }

    private static String boneSamples(List<String> raw) {
        String line = firstStartsWith(raw, "sample.bones:");
        if (line == null) {
            return "未记录";
        }
        Matcher matcher = BONE_SAMPLES.matcher(line);
        if (!matcher.matches()) {
            return line.substring("sample.bones:".length()).trim();
        }
        return String.format(Locale.ROOT, "%s 次，平均 %s ms", matcher.group(1), matcher.group(2));
    }

    private static String value(List<String> raw, String prefix, String fallback) {
        String line = firstStartsWith(raw, prefix);
        // Callers pass prefixes that end in a space, so a line like "game.fps:60" with no space
        // after the colon is not found.
        return line == null ? fallback : line.substring(prefix.length()).trim();
    }

    private static String firstStartsWith(List<String> raw, String prefix) {
        for (String line : raw) {
            // Null entries are skipped, and the first match in list order wins.
            if (line != null && line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }
}
