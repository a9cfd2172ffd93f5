/*
 * Stand-in for the profiler of the common toolkit (it can't be had); a real nested timer written from this project's callers.
 */
package com.alipay.sofa.common.profile.diagnostic;

import java.util.ArrayList;
import java.util.List;

/**
 * A nested timer per thread: start opens the root step, enter opens a step inside the innermost open
 * one, release closes the innermost open step; dump prints the tree with durations.
 */
public class Profiler {

    private static final ThreadLocal<Entry> ROOT = new ThreadLocal<Entry>();

    /** Starts a new root step (dropping any old one). */
    public static void start(String message) {
        ROOT.set(new Entry(message));
    }

    /** Opens a step inside the innermost open step; starts a root step when there is none. */
    public static void enter(String message) {
        Entry current = getCurrentEntry();
        if (current == null) {
            start(message);
        } else {
            current.subEntries.add(new Entry(message));
        }
    }

    /** Closes the innermost open step. */
    public static void release() {
        Entry current = getCurrentEntry();
        if (current != null) {
            current.endTime = System.currentTimeMillis();
        }
    }

    /** Drops this thread's steps. */
    public static void reset() {
        ROOT.remove();
    }

    /** The root step, or null. */
    public static Entry getEntry() {
        return ROOT.get();
    }

    /** The root step's duration in ms (up to now while it is open), or -1 without one. */
    public static long getDuration() {
        Entry root = ROOT.get();
        return root == null ? -1 : root.getDuration();
    }

    /** The steps as an indented tree, or "" without one. */
    public static String dump() {
        Entry root = ROOT.get();
        if (root == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        root.dump(sb, "");
        return sb.toString();
    }

    private static Entry getCurrentEntry() {
        Entry entry = ROOT.get();
        if (entry == null || entry.isReleased()) {
            return null;
        }
        while (true) {
            Entry open = null;
            for (Entry sub : entry.subEntries) {
                if (!sub.isReleased()) {
                    open = sub;
                }
            }
            if (open == null) {
                return entry;
            }
            entry = open;
        }
    }

    /**
     * One timed step.
     */
    public static final class Entry {

        private final String      message;

        private final long        startTime   = System.currentTimeMillis();

        private long              endTime     = -1;

        private final List<Entry> subEntries  = new ArrayList<Entry>();

        private Entry(String message) {
            this.message = message;
        }

        public List<Entry> getSubEntries() {
            return subEntries;
        }

        public boolean isReleased() {
            return endTime >= 0;
        }

        public long getDuration() {
            return (isReleased() ? endTime : System.currentTimeMillis()) - startTime;
        }

        private void dump(StringBuilder sb, String indent) {
            sb.append(indent).append('[').append(getDuration()).append("ms] ").append(message).append('\n');
            for (Entry sub : subEntries) {
                sub.dump(sb, indent + "  ");
            }
        }
    }
}
