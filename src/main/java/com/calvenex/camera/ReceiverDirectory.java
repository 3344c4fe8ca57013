/*
 * Keeps the latest announcement per host and channel, stamped with a time the caller supplies.
 * snapshot() prunes expired entries by the caller's clock and returns a sorted copy, so callers
 * can iterate it outside the lock. Both methods share the map under this object's lock.
 */
package com.calvenex.camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receivers heard through discovery, one per host and channel. Offered on the transport thread
 * and read on the UI thread.
 */
final class ReceiverDirectory {
    /** Entries not heard for longer than this drop out. */
    private static final long EXPIRY_NANOS = 3_000_000_000L;

    private final Map<String, Entry> entries = new HashMap<>();

    /** Records an announcement; it replaces the earlier one for the same host and channel. */
    synchronized void offer(String host, String name, int channel, boolean initiator, boolean available, long nanos) {
        // nanos comes from the caller and is only compared in snapshot(), so both calls must use
        // the same clock.
        entries.put(host + " " + channel, new Entry(host, name, channel, initiator, available, nanos));
    }

    /**
     * Forgets entries older than three seconds and returns the rest ordered by name, then
     * channel (host only breaks ties), so the dialog's buttons keep their places.
     */
    synchronized List<Entry> snapshot(long nanos) {
        // Only an age strictly greater than EXPIRY_NANOS removes an entry, so one exactly three
        // seconds old stays; expired entries leave the map itself.
        entries.values().removeIf(entry -> nanos - entry.seenNanos > EXPIRY_NANOS);
        // A new list, so callers keep no view of the map once the lock is released.
        List<Entry> sorted = new ArrayList<>(entries.values());
        sorted.sort(Comparator.comparing(Entry::name).thenComparingInt(Entry::channel)
                .thenComparing(Entry::host));
        return sorted;
    }

    /**
     * One receiver channel. An initiator receiver predates phone-side connecting, so it is listed
     * but not clickable until the computer side is updated.
     */
    static final class Entry {
        private final String host;
        private final String name;
        private final int channel;
        private final boolean initiator;
        private final boolean available;
        private final long seenNanos;

        Entry(String host, String name, int channel, boolean initiator, boolean available, long seenNanos) {
            this.host = host;
            this.name = name;
            this.channel = channel;
            this.initiator = initiator;
            this.available = available;
            this.seenNanos = seenNanos;
        }

        public String host() { return host; }

        public String name() { return name; }

        public int channel() { return channel; }

        /** Another phone is already using this channel. */
        public boolean busy() { return !available; }

        /**
         * Busy channels and initiator receivers both give a listed but disabled button.
         */
        public boolean clickable() { return available && !initiator; }

        /** Button text, e.g. "书房 · 通道 2 · 已占用". */
        public String label() {
            // Busy wins over the initiator note, so a busy initiator shows only the busy suffix.
            return name + " · 通道 " + channel + (busy() ? " · 已占用" : initiator ? " · 需更新" : "");
        }

        /**
         * Compares all six fields in order, seenNanos included, so one receiver heard at two times
         * gives unequal entries.
         */
        @Override public final boolean equals(final Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            return Arrays.equals(fields(), ((Entry) o).fields());
        }
        @Override public final int hashCode() { return RecordSupport.hash(getClass(), fields()); }
        @Override public final String toString() { return RecordSupport.describe(fields(), Entry.class, "host;name;channel;initiator;available;seenNanos"); }

        /**
         * The order here must match the names string passed in toString().
         */
        private Object[] fields() {
            return new Object[]{host, name, channel, initiator, available, seenNanos};
        }
    }
}
