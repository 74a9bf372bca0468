/*
 * Stores a session under category mistat_session and key session, with start and end joined by a
 * comma: 1000 and 5000 give "1000,5000".
 */
package com.xiaomi.mistatistic.sdk.data;

/**
 * One session of use, from its start to its end in milliseconds.
 */
public class SessionEvent extends AbstractEvent {
    private final long mStart;
    private final long mEnd;

    public SessionEvent(long start, long end) {
        mStart = start;
        mEnd = end;
    }

    @Override
    public StatEventPojo toPojo() {
        return new StatEventPojo("mistat_session", "session", "session", mStart + "," + mEnd, mTimestamp);
    }
}
