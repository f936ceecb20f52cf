/*
 * Keeps a stack of frames, and every add, replace, drop, query and execute works on the top frame.
 * Each frame holds accepted commands plus a per-pass count, and storing a command means owning its
 * retained lease until it is dropped, replaced or cleared. `beginFrame` pushes a pooled or new
 * frame, and `endFrame` releases and pools it, so the two calls must be paired. The root frame is
 * never popped, only cleared.
 */
package com.selrinia.gwo.client.render.command;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class RenderCommandQueue {
    private final Deque<Frame> frames = new ArrayDeque<>();
    /**
     * Pool of popped frames, already emptied by `release`, that `beginFrame` reuses.
     */
    private final Deque<Frame> availableFrames = new ArrayDeque<>();

    public RenderCommandQueue() {
        // The root frame keeps `current()` from ever returning null.
        frames.push(new Frame());
    }

    public void beginFrame() {
        Frame frame = availableFrames.pollFirst();
        frames.push(frame == null ? new Frame() : frame);
    }

    public void endFrame() {
        // With only the root left, ending a frame clears it instead of popping it.
        if (frames.size() > 1) {
            Frame released = frames.pop();
            release(released);
            availableFrames.offerFirst(released);
        } else {
            clear();
        }
    }

    public void add(RenderCommand command) {
        if (command == null) return;
        // The queue stores the accepted copy, not the caller's object. If storing fails, the
        // copy's retained lease is closed before rethrowing.
        RenderCommand accepted = command.accept();
        Frame frame = current();
        try {
            frame.commands.add(accepted);
            frame.counts.merge(accepted.pass(), 1, Integer::sum);
        } catch (Throwable failure) {
            accepted.close();
            throw failure;
        }
    }

    public void replace(int index, RenderCommand command) {
        if (command == null) {
            drop(index);
            return;
        }
        RenderCommand accepted = command.accept();
        RenderCommand replaced;
        try {
            // An out-of-range index throws here. The new copy is closed and the old command stays
            // in place.
            replaced = current().commands.set(index, accepted);
        } catch (Throwable failure) {
            accepted.close();
            throw failure;
        }
        // The old command is closed only after the set succeeds. Counts are rebuilt in full
        // because the pass may have changed.
        replaced.close();
        recount(current());
    }

    public void drop(int index) {
        RenderCommand dropped = current().commands.remove(index);
        dropped.close();
        recount(current());
    }

    public int total() {
        return current().commands.size();
    }

    public int count(RenderCommandPass pass) {
        return current().counts.getOrDefault(pass, 0);
    }

    public List<RenderCommand> commands() {
        return Collections.unmodifiableList(current().commands);
    }

    public List<RenderCommand> commands(RenderCommandPass pass) {
        List<RenderCommand> commands = current().commands;
        if (pass == null || commands.isEmpty()) return List.of();
        // Returns a new filtered list that later changes to the queue do not affect.
        return commands.stream().filter(command -> command.pass() == pass).toList();
    }

    public void execute(RenderCommandPass pass) {
        if (pass == null) return;
        try {
            // Iterates over a snapshot, so commands added or dropped during execution do not
            // disturb the loop.
            for (RenderCommand command : List.copyOf(current().commands)) {
                if (command.pass() == pass) command.execute();
            }
        } catch (Throwable failure) {
            // Any failure closes and removes every command in the current frame before the failure
            // is rethrown.
            clear();
            throw failure;
        }
    }

    public void clear() {
        release(current());
    }

    private Frame current() {
        return frames.peek();
    }

    private static void release(Frame frame) {
        for (RenderCommand command : frame.commands) {
            command.close();
        }
        frame.commands.clear();
        frame.counts.clear();
    }

    private static void recount(Frame frame) {
        frame.counts.clear();
        for (RenderCommand command : frame.commands) {
            frame.counts.merge(command.pass(), 1, Integer::sum);
        }
    }

    private static final class Frame {
        private final List<RenderCommand> commands = new ArrayList<>();
        private final Map<RenderCommandPass, Integer> counts = new EnumMap<>(RenderCommandPass.class);
    }
}
