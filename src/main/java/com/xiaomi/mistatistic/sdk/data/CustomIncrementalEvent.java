/*
 * Carries a signed increment for an app-defined category and key, stored as type incremental with
 * the amount as decimal text; an increment of -3 is stored as "-3".
 */
package com.xiaomi.mistatistic.sdk.data;

/**
 * An amount added to an app-defined counter.
 */
public class CustomIncrementalEvent extends AbstractEvent {
    private final String mCategory;
    private final String mKey;
    private final long mIncrement;

    public CustomIncrementalEvent(String category, String key, long increment) {
        mCategory = category;
        mKey = key;
        mIncrement = increment;
    }

    @Override
    public StatEventPojo toPojo() {
        return new StatEventPojo(mCategory, mKey, "incremental", String.valueOf(mIncrement), mTimestamp);
    }
}
