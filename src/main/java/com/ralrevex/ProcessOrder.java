package com.ralrevex;

import com.ralrevex.core.Filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The edits made on top of the rendered photo, in the order they were made. Each entry holds the
 * filters of one edit (e.g. one sticker) and the turn and flips applied after them.
 */
public class ProcessOrder implements Serializable {
    private final static long serialVersionUID = 1L;

    /**
     * Counts entries across all orders, so the newest edit of several orders can be found.
     */
    private static long entryCounter = 0;

    public static class Entry implements Serializable {
        private final static long serialVersionUID = 1L;
        public List<Filter> filters = new ArrayList<Filter>();
        public int angle = 0;
        public boolean flipVertical = false;
        public boolean flipHorizontal = false;
        public long number;
    }

    public List<Entry> order = new ArrayList<Entry>();

    public int size() {
        return order.size();
    }

    /**
     * Appends exactly one entry holding the filter; name and locked are not kept.
     */
    public void addFilter(Filter filter, String name, boolean locked) {
        Entry entry = new Entry();
        entry.filters.add(filter);
        synchronized (ProcessOrder.class) {
            entry.number = ++entryCounter;
        }
        order.add(entry);
    }
}
