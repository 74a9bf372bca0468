/*
 * Base for all events; each subclass turns itself into a StatEventPojo that carries mTimestamp.
 */
package com.xiaomi.mistatistic.sdk.data;

/**
 * A usage event. Its time is when it was made.
 */
public abstract class AbstractEvent {
    protected final long mTimestamp = System.currentTimeMillis();

    public abstract StatEventPojo toPojo();
}
