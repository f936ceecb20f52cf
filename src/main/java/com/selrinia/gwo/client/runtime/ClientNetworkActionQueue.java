/*
 * Buffers callbacks from any thread and runs them in order on whichever thread calls drain. The
 * queue holds at most 64 actions and drops the oldest on overflow.
 */
package com.selrinia.gwo.client.runtime;

import java.util.ArrayDeque;

/** 暂存网络回调，由 drain 统一执行。 */
public final class ClientNetworkActionQueue {
    private static final int MAX_PENDING_ACTIONS = 64;
    private static final ArrayDeque<Runnable> PENDING = new ArrayDeque<>();

    private ClientNetworkActionQueue() {
    }

    public static void enqueue(Runnable action) {
        if (action == null) return;
        synchronized (PENDING) {
            if (PENDING.size() >= MAX_PENDING_ACTIONS) {
                // 队列已满时丢弃最旧的回调，保持内存有界。
                PENDING.removeFirst();
            }
            PENDING.addLast(action);
        }
    }

    /** 只执行调用开始时已经存在的任务；回调中新入队的任务留到下一次。 */
    public static void drain() {
        int actions;
        synchronized (PENDING) {
            actions = PENDING.size();
        }
        // Each action is polled under the lock but run outside it, so an action can enqueue more
        // work without blocking; if clear runs during the loop, later polls return null and are
        // skipped.
        for (int i = 0; i < actions; i++) {
            Runnable action;
            synchronized (PENDING) {
                action = PENDING.pollFirst();
            }
            if (action != null) action.run();
        }
    }

    public static void clear() {
        synchronized (PENDING) {
            PENDING.clear();
        }
    }

    public static int pendingCount() {
        synchronized (PENDING) {
            return PENDING.size();
        }
    }
}
