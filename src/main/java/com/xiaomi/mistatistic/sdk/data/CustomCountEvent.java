/*
 * Records a single hit of an app-defined category and key as a StatEventPojo of type count, whose
 * value is always "1".
 */
package com.xiaomi.mistatistic.sdk.data;

/**
 * One occurrence of an app-defined event.
 */
public class CustomCountEvent extends AbstractEvent {
    private final String mCategory;
    private final String mKey;

    public CustomCountEvent(String category, String key) {
        mCategory = category;
        mKey = key;
    }

    @Override
    public StatEventPojo toPojo() {
        return new StatEventPojo(mCategory, mKey, "count", "1", mTimestamp);
    }
}
