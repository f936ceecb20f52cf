package com.selrinia.gwo.compat;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/** Logs failures of the optional Iris integration once per key, so a broken hook cannot flood the log. */
public final class IrisCompatLog {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private IrisCompatLog() {
    }

    public static void warnOnce(String what, Throwable error) {
        // A null name and "" share one key, so they are logged only once between them.
        String key = what == null ? "" : what;
        // add() is atomic on a concurrent key set, so two threads failing together still log once.
        if (WARNED.add(key)) {
            // The throwable comes after the placeholder's argument, so SLF4J logs its stack trace.
            LOGGER.warn("gwo Iris compatibility: {} failed", key, error);
        }
    }
}
